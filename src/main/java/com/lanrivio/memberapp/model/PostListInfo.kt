/*
 * Holds one city name with its districts, each a code-and-name pair.
 */
package com.lanrivio.memberapp.model

data class PostListInfo(
        var city: String,
        var districts: List<Data>
) {
    data class Data(
            var code : String,
            var name : String
    )
}
