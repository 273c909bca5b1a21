/*
 * Binds one SubEvent into the Room insert statement for the SubEvent table: id, nullable order id
 * and renew count, in that column order.
 */
package app.stats.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.SubEvent;
import com.pelririx.android.stats.storage.StatsDatabase;

public final class SubEventInsertAdapter extends EntityInsertionAdapter {
    public SubEventInsertAdapter(StatsDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL so the database picks the key. OR ABORT makes a
        // duplicate key or other constraint conflict fail the insert.
        return "INSERT OR ABORT INTO `SubEvent` (`id`,`order_id`,`renew_count`) VALUES (nullif(?, 0),?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        SubEvent model = (SubEvent) entity;
        statement.bindLong(1, model.getId());
        if (model.getOrderId() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, model.getOrderId());
        }
        // The int renew count is widened to long for bindLong, so any int value is stored
        // unchanged.
        statement.bindLong(3, model.getRenewCount());
    }
}
