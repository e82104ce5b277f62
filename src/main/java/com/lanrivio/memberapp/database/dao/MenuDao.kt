/*
 * Room access to cached menus: get returns one store's row or null if none, replaceMenu overwrites
 * any row with the same store id, and clear empties the table.
 */
package com.lanrivio.memberapp.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.lanrivio.memberapp.database.entity.Menu

@Dao
interface MenuDao {

    @Query("SELECT * FROM table_menu where `storeId`=:storeId")
    fun get(storeId: String): Menu?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceMenu(menu: Menu)

    @Query("DELETE FROM table_menu")
    fun clear()
}
