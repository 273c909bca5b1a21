package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class SubEventDeleteCall implements Callable<Unit> {
    public final SubEventDaoImpl database;
    public final String orderId;

    public SubEventDeleteCall(SubEventDaoImpl database, String orderId) {
        this.database = database;
        this.orderId = orderId;
    }

    @Override
    public final Unit call() {
        SupportSQLiteStatement statement = database.subEventDeleteByOrder.acquire();
        if (orderId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, orderId);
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
            database.subEventDeleteByOrder.release(statement);
        }
    }
}
