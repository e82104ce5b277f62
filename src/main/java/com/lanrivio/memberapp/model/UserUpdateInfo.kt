/*
 * Wraps one mutable updatedAt string, which must be supplied because it has no default.
 */
package com.lanrivio.memberapp.model

data class UserUpdateInfo(
    var updatedAt: String
)
