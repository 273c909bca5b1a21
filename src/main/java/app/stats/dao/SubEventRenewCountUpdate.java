package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class SubEventRenewCountUpdate implements Callable<Unit> {
    public final SubEventDaoImpl database;
    public final int renewCount;
    public final String orderId;

    public SubEventRenewCountUpdate(SubEventDaoImpl database, int renewCount, String orderId) {
        this.database = database;
        this.renewCount = renewCount;
        this.orderId = orderId;
    }

    @Override
    public final Unit call() {
        SupportSQLiteStatement statement = database.subEventRenewUpdate.acquire();
        statement.bindLong(1, renewCount);
        if (orderId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, orderId);
        }
        try {
            database.roomDatabase.beginTransaction();
            try {
                statement.executeUpdateDelete();
                database.roomDatabase.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.roomDatabase.endTransaction();
            }
        } finally {
            database.subEventRenewUpdate.release(statement);
        }
    }
}
