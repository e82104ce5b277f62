package com.lanrivio.memberapp.model

/**
 * The constants carry no explicit values, so reordering them changes their ordinals.
 */
enum class OrderStatus {
    /**
     * A first-time order
     */
    FIRST,

    /**
     * Order by "Again"
     */
    AGAIN;
}
