package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.IapEventDaoImpl;

import java.util.concurrent.Callable;

import common.UnitResult;

public final class IapEventDeleteCall implements Callable<UnitResult> {
    public final IapEventDaoImpl database;
    public final String orderId;

    public IapEventDeleteCall(IapEventDaoImpl database, String orderId) {
        this.database = database;
        this.orderId = orderId;
    }

    @Override
    public final UnitResult call() {
        SupportSQLiteStatement statement = database.iapEventDeleteByOrder.b();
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
            database.iapEventDeleteByOrder.release(statement);
        }
    }
}
