/*
 * Builds the open helper for the stats database and hands out its three DAOs. createOpenHelper
 * wires a RoomOpenHelper delegate that creates the Event, SubEvent and IapEvent tables at schema
 * version 1 and records the identity hash in Room's master table. The DAO getters each create
 * their implementation once, on first use, and reuse it after that.
 */
package com.pelririx.android.stats.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.EventDao;
import dao.IapEventDao;
import dao.SubEventDao;

import java.util.HashMap;
import java.util.Set;

import persistence.EventDaoImpl;
import persistence.IapEventDaoImpl;
import persistence.SubEventDaoImpl;

/**
 * The implementation Room.databaseBuilder looks up by name, written as Room generates it.
 */
public final class StatsDatabase_Impl extends StatsDatabase {
    /**
     * This is written into room_master_table when the tables are created and passed to
     * RoomOpenHelper as both identity hashes, which it compares with the stored hash on open.
     */
    private static final String IDENTITY_HASH = "b6f3c1e0a7d24b1c9f0e5a3d8c2b7e41";

    /**
     * These fields are volatile so that the double-checked creation in the getters shows other
     * threads a fully built DAO.
     */
    private volatile EventDao eventDao;
    private volatile SubEventDao subEventDao;
    private volatile IapEventDao iapEventDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 1 passed to the delegate is the schema version that the open helper checks and
        // records.
        SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // deleteEvents matches on event_id, and the AUTOINCREMENT id gives the insertion
                // order that getEvents sorts by.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT NOT NULL, `time` INTEGER NOT NULL, `cgid` TEXT NOT NULL, `optional_params` TEXT)");
                // order_id may be NULL in both purchase tables, while renew_count is required for
                // SubEvent.
                db.execSQL("CREATE TABLE IF NOT EXISTS `SubEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT, `renew_count` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `IapEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT)");
                // Creates room_master_table and stores IDENTITY_HASH in it, where the check on
                // open reads it back.
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `Event`");
                db.execSQL("DROP TABLE IF EXISTS `SubEvent`");
                db.execSQL("DROP TABLE IF EXISTS `IapEvent`");
            }

            // Nothing beyond the tables is needed when the database is first created.
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the open connection for RoomDatabase and starts change tracking on it.
                // This runs on every open, not only the first.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Validation reports success without inspecting the tables, so only the identity
                // hash is compared.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // Uses the file name from the builder's configuration and the callback above, and the
        // builder's factory creates the actual helper.
        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(openCallback)
                .build();
        return config.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The view and shadow-table maps are empty, and the three named tables are the ones
        // watched for changes.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0),
                "Event", "SubEvent", "IapEvent");
    }

    @Override
    public void clearAllTables() {
        // This throws if called on the main thread, because the deletes and the VACUUM block.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes share one transaction, so either every table is emptied or none
            // is.
            super.beginTransaction();
            db.execSQL("DELETE FROM `Event`");
            db.execSQL("DELETE FROM `SubEvent`");
            db.execSQL("DELETE FROM `IapEvent`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction, the checkpoint flushes the write-ahead log. VACUUM, which
            // SQLite rejects inside a transaction, runs only when no outer transaction is still
            // open.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EventDao eventDao() {
        // Double-checked locking on this: the first caller builds the DAO under the lock, and
        // later calls return it without locking. The other two getters work the same way.
        if (eventDao == null) {
            synchronized (this) {
                if (eventDao == null) {
                    eventDao = new EventDaoImpl(this);
                }
            }
        }
        return eventDao;
    }

    @Override
    public SubEventDao subEventDao() {
        if (subEventDao == null) {
            synchronized (this) {
                if (subEventDao == null) {
                    subEventDao = new SubEventDaoImpl(this);
                }
            }
        }
        return subEventDao;
    }

    @Override
    public IapEventDao iapEventDao() {
        if (iapEventDao == null) {
            synchronized (this) {
                if (iapEventDao == null) {
                    iapEventDao = new IapEventDaoImpl(this);
                }
            }
        }
        return iapEventDao;
    }
}
