/*
 * Holds the reusable Room statement that sets renew_count on every SubEvent row matching the bound
 * order_id. The count is bound first and the order id second.
 */
package app.stats.dao;

import androidx.room.SharedSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase;

public final class SubEventRenewUpdate extends SharedSQLiteStatement {
    public SubEventRenewUpdate(StatsDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "UPDATE subevent SET renew_count = ? WHERE order_id = ?";
    }
}
