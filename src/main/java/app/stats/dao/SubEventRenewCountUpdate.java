package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import common.UnitResult;

public final class SubEventRenewCountUpdate implements Callable<UnitResult> {
    public final SubEventDaoImpl database;
    public final int renewCount;
    public final String orderId;

    public SubEventRenewCountUpdate(SubEventDaoImpl database, int renewCount, String orderId) {
        this.database = database;
        this.renewCount = renewCount;
        this.orderId = orderId;
    }

    @Override
    public final UnitResult call() {
        SupportSQLiteStatement statement = database.subEventRenewUpdate.b();
        statement.q0(1, renewCount);
        if (orderId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, orderId);
        }
        try {
            database.roomDatabase.beginTransaction();
            try {
                statement.r();
                database.roomDatabase.setTransactionSuccessful();
                return UnitResult.INSTANCE;
            } finally {
                database.roomDatabase.endTransaction();
            }
        } finally {
            database.subEventRenewUpdate.release(statement);
        }
    }
}
