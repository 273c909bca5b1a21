/*
 * Runs the SubEvent delete-by-order as a Callable. It takes the DAO's shared statement, binds the
 * order id, runs the delete inside a transaction and then returns the statement.
 */
package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class SubEventDeleteCall implements Callable<Unit> {
    public final SubEventDaoImpl dao;
    public final String orderId;

    public SubEventDeleteCall(SubEventDaoImpl dao, String orderId) {
        this.dao = dao;
        this.orderId = orderId;
    }

    @Override
    public final Unit call() {
        SupportSQLiteStatement statement = dao.subEventDeleteByOrder.acquire();
        if (orderId == null) {
            // A null order id binds NULL. Because order_id = NULL never matches in SQL, no rows
            // are deleted.
            statement.bindNull(1);
        } else {
            statement.bindString(1, orderId);
        }
        // The outer finally returns the shared statement even when beginTransaction or the delete
        // throws.
        try {
            dao.roomDatabase.beginTransaction();
            try {
                statement.executeUpdateDelete();
                dao.roomDatabase.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                dao.roomDatabase.endTransaction();
            }
        } finally {
            dao.subEventDeleteByOrder.release(statement);
        }
    }
}
