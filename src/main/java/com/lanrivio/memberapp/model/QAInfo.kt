/*
 * Groups questions under one group label; every Question field has a default, and isOpen starts
 * false.
 */
package com.lanrivio.memberapp.model

data class QAInfo(
        var group: String,
        var questions: List<Question>
) {
    data class Question(
            var question: String = "",
            var answer: String = "",
            var isOpen: Boolean = false
    )
}
