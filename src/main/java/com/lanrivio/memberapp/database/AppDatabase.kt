/*
 * Defines the app's Room database over eleven entity tables at schema version 1, with
 * InstantConverters applied to column types. It hands out one shared instance through getInstance;
 * menu() is its only DAO accessor.
 */
package com.lanrivio.memberapp.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lanrivio.memberapp.database.dao.MenuDao
import com.lanrivio.memberapp.database.entity.*

@Database(entities =
[Cart::class,
    CategorySelection::class,
    FavoriteOrder::class,
    Menu::class,
    MenuCategory::class,
    MenuImage::class,
    MenuPackage::class,
    MenuTag::class,
    OrderInProgress::class,
    RecentOrder::class,
    Selection::class], version = 1)
@TypeConverters(InstantConverters::class)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        private var instance: AppDatabase? = null
        private const val DB_NAME = "database.sqlite"

        @JvmStatic
        @Synchronized
        fun getInstance(
            app: Application,
            path: String = DB_NAME
        ): AppDatabase {
            // The method is synchronized, so concurrent first calls build the database only once.
            // The path is used only on that first call; later calls return the existing instance
            // whatever path they pass.
            if (instance == null) {
                instance =
                    Room.databaseBuilder(app, AppDatabase::class.java, path)
                        .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                        .build()
            }
            return instance!!
        }
    }

    abstract fun menu(): MenuDao
}
