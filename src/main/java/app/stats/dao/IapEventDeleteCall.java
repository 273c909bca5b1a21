package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.IapEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class IapEventDeleteCall implements Callable<Unit> {
    public final IapEventDaoImpl database;
    public final String orderId;

    public IapEventDeleteCall(IapEventDaoImpl database, String orderId) {
        this.database = database;
        this.orderId = orderId;
    }

    @Override
    public final Unit call() {
        SupportSQLiteStatement statement = database.iapEventDeleteByOrder.acquire();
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
            database.iapEventDeleteByOrder.release(statement);
        }
    }
}
