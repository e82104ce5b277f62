/*
 * Models a meal order as lists of foods and combos, each food carrying quantity, prices, flavors
 * and ingredients. Ingredients are held twice, as full records in ingredientsData and as bare
 * codes in ingredients, and the setter keeps the two in step.
 */
package com.lanrivio.memberapp.model

data class MealInfo(
    var foods: List<Food>? = null,
    var combos: List<Combo>? = null
) {

    data class Combo(
        var code: String
    )

    data class Food(
        var code: String,
        var qty: Int,
        var name: String,
        var comment: String,
        var unitPrice: Int,
        var amount: Int,
        var flavors: List<Flavor>? = null,
        var ingredients: List<String>? = null
    ) {

        data class Flavor(
            var id: Int,
            var itemId: Int,
            var name: String
        )

        data class Ingredient(
            var code: String,
            var amount: Int,
            var name: String
        )

        // Setting the ingredient details also refreshes the list of ingredient codes
        var ingredientsData: List<Ingredient>? = null
            set(value) {
                field = value
                val ings = arrayListOf<String>()
                value?.forEach { ing -> ings.add(ing.code) }
                // A null detail list leaves ingredients empty rather than null; records with codes
                // A and B give [A, B].
                this.ingredients = ings
            }
    }

}
