/*
 * Enumerates three button states, GONE, LEFT and RIGHT, with no extra data.
 */
package com.lanrivio.memberapp.components

enum class ButtonState {
    GONE,
    LEFT,
    RIGHT
}
