/*
 * Holds one cached menu row per store, keyed by storeId, with a save-time string and the menu as
 * raw JSON text.
 */
package com.lanrivio.memberapp.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = MenuTB.TABLE_NAME)
data class Menu(
    @PrimaryKey
    @ColumnInfo(name = MenuTB.StoreId)
    var storeId: String,
    @ColumnInfo(name = MenuTB.FinalStorageTime)
    var finalStorageTime: String,
    @ColumnInfo(name = MenuTB.JsonData)
    var dataJson: String
)
