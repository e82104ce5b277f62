/*
 * Callback for a tap on a favourite product's row.
 */
package com.lanrivio.memberapp.features.favorite

import com.lanrivio.memberapp.api.FavoriteProduct

interface OnItemClickListener {

    fun onItemClick(data: FavoriteProduct.Data)
}
