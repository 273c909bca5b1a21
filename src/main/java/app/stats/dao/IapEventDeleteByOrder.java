/*
 * Holds the reusable Room statement that deletes every IapEvent row whose order_id equals the
 * single bound parameter.
 */
package app.stats.dao;

import androidx.room.SharedSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase;

public final class IapEventDeleteByOrder extends SharedSQLiteStatement {
    public IapEventDeleteByOrder(StatsDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM iapevent WHERE order_id = ?";
    }
}
