package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import common.UnitResult;

public final class SubEventDeleteCall implements Callable<UnitResult> {
    public final SubEventDaoImpl database;
    public final String orderId;

    public SubEventDeleteCall(SubEventDaoImpl database, String orderId) {
        this.database = database;
        this.orderId = orderId;
    }

    @Override
    public final UnitResult call() {
        SupportSQLiteStatement statement = database.subEventDeleteByOrder.b();
        if (orderId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, orderId);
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
            database.subEventDeleteByOrder.release(statement);
        }
    }
}
