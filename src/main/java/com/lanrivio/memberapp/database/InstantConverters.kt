/*
 * Lets Room keep an Instant column as epoch milliseconds and read it back; null maps to null in
 * both directions.
 */
package com.lanrivio.memberapp.database

import androidx.room.TypeConverter
import java.time.Instant

class InstantConverters {
    @TypeConverter
    fun fromEpochMilli(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }

    @TypeConverter
    fun toEpochMilli(instant: Instant?): Long? = instant?.toEpochMilli()
}
