package com.lanrivio.memberapp.data

/**
 * Immutable pair of string lists for flavors and ingredients.
 */
data class SelectionResult(
    val flavors: List<String>,
    val ingredients: List<String>
)
