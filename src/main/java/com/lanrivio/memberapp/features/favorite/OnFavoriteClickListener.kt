/*
 * Callback for a tap on a favourite product's heart icon.
 */
package com.lanrivio.memberapp.features.favorite

import com.lanrivio.memberapp.api.FavoriteProduct

interface OnFavoriteClickListener {

    fun onFavoriteClick(data: FavoriteProduct.Data)
}
