/*
 * Binds one IapEvent into the Room insert statement for the IapEvent table: the id goes to the
 * first placeholder and the order id, possibly null, to the second.
 */
package app.stats.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;
import com.pelririx.android.stats.storage.StatsDatabase;

public final class IapEventInsertAdapter extends EntityInsertionAdapter {
    public IapEventInsertAdapter(StatsDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL so the database picks the key. OR ABORT fails the
        // insert on a constraint conflict.
        return "INSERT OR ABORT INTO `IapEvent` (`id`,`order_id`) VALUES (nullif(?, 0),?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        IapEvent model = (IapEvent) entity;
        statement.bindLong(1, model.getId());
        if (model.getOrderId() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, model.getOrderId());
        }
    }
}
