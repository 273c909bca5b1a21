/*
 * Builds the Room delete statement that removes one Event row, binding the entity's id as the only
 * parameter of the WHERE clause.
 */
package app.stats.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.storage.StatsDatabase;

public final class EventDeleteAdapter extends EntityDeletionOrUpdateAdapter {
    public EventDeleteAdapter(StatsDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `Event` WHERE `id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        // The cast assumes only Event instances reach this adapter; any other entity type throws
        // ClassCastException before anything is bound.
        statement.bindLong(1, ((Event) entity).getId());
    }
}
