/*
 * Holds the reusable Room statement that deletes every SubEvent row whose order_id equals the
 * single bound parameter.
 */
package app.stats.dao;

import androidx.room.SharedSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase;

public final class SubEventDeleteByOrder extends SharedSQLiteStatement {
    public SubEventDeleteByOrder(StatsDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM subevent WHERE order_id = ?";
    }
}
