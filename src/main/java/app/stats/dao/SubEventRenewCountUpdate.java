/*
 * Sets renew_count for the SubEvent rows with a given order id. It acquires the DAO's shared
 * update statement, binds the new count and the order id, runs the update in a transaction and
 * releases the statement.
 */
package app.stats.dao;

import androidx.sqlite.db.SupportSQLiteStatement;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class SubEventRenewCountUpdate implements Callable<Unit> {
    public final SubEventDaoImpl dao;
    public final int renewCount;
    public final String orderId;

    public SubEventRenewCountUpdate(SubEventDaoImpl dao, int renewCount, String orderId) {
        this.dao = dao;
        this.renewCount = renewCount;
        this.orderId = orderId;
    }

    @Override
    public final Unit call() {
        SupportSQLiteStatement statement = dao.subEventRenewUpdate.acquire();
        // Parameter 1 is the SET value and parameter 2 the WHERE key, matching their order in the
        // UPDATE text.
        statement.bindLong(1, renewCount);
        if (orderId == null) {
            // A null order id binds NULL, which order_id = ? never matches, so no row is updated.
            statement.bindNull(2);
        } else {
            statement.bindString(2, orderId);
        }
        // The outer finally always hands the shared statement back, even if the transaction or the
        // update throws.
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
            dao.subEventRenewUpdate.release(statement);
        }
    }
}
