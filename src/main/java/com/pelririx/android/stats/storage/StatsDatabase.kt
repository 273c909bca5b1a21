package com.pelririx.android.stats.storage

import androidx.room.RoomDatabase
import dao.EventDao
import dao.IapEventDao
import dao.SubEventDao

/**
 * The SDK's event store; Room builds its StatsDatabase_Impl.
 */
abstract class StatsDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    abstract fun subEventDao(): SubEventDao

    abstract fun iapEventDao(): IapEventDao
}
