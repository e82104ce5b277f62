package com.lanrivio.memberapp.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A table of the app's database; nothing reads or writes it yet.
 */
@Entity
data class Cart(@PrimaryKey(autoGenerate = true) val id: Long = 0)

/**
 * Like the other entities here, Room names this table after the class, CategorySelection, because
 * no tableName is given.
 */
@Entity
data class CategorySelection(@PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity
data class FavoriteOrder(@PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity
data class MenuCategory(@PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity
data class MenuImage(@PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity
data class MenuPackage(@PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity
data class MenuTag(@PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity
data class OrderInProgress(@PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity
data class RecentOrder(@PrimaryKey(autoGenerate = true) val id: Long = 0)

/**
 * Data class equality compares only the id, so two unsaved rows that both still have id 0 are
 * equal.
 */
@Entity
data class Selection(@PrimaryKey(autoGenerate = true) val id: Long = 0)
