/*
 * Binds one Event into the Room insert statement for the Event table, writing each field to the
 * placeholder that matches its column. The enum name is stored as its constant's text, and null
 * strings are written as SQL NULL.
 */
package app.stats.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase;

import persistence.EventKeyConverter;

public final class EventInsertAdapter extends EntityInsertionAdapter {
    public final EventKeyConverter converter;

    public EventInsertAdapter(EventKeyConverter converter, StatsDatabase database) {
        super(database);
        this.converter = converter;
    }

    @Override
    public final String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL, so the database is left to pick the key, while a
        // nonzero id is inserted as given. OR ABORT makes a constraint conflict, such as a
        // duplicate key, fail this statement.
        return "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        Event model = (Event) entity;
        // Placeholder indexes start at 1 and follow the column list in createQuery, so reordering
        // either the list or these calls stores values in the wrong columns.
        statement.bindLong(1, model.getId());
        InternalEventKey name = model.getName();
        String tmp;
        // Each constant is stored under its own name; for example, DAU becomes the text "DAU". A
        // constant with no case here reaches default, and the insert fails with
        // IllegalArgumentException. A null name throws NullPointerException at the switch itself.
        switch (name) {
            case AD_VIEWED:
                tmp = "AD_VIEWED";
                break;
            case PURCHASE_UPDATE:
                tmp = "PURCHASE_UPDATE";
                break;
            case PURCHASE_CURRENT:
                tmp = "PURCHASE_CURRENT";
                break;
            case PURCHASE_HISTORY:
                tmp = "PURCHASE_HISTORY";
                break;
            case PRODUCTS:
                tmp = "PRODUCTS";
                break;
            case CUSTOM_REVENUE:
                tmp = "CUSTOM_REVENUE";
                break;
            case DAU:
                tmp = "DAU";
                break;
            case AD_CLICKED:
                tmp = "AD_CLICKED";
                break;
            case AD_IMPRESSION:
                tmp = "AD_IMPRESSION";
                break;
            case AD_IMPRESSION_ERROR:
                tmp = "AD_IMPRESSION_ERROR";
                break;
            case AD_PURCHASE:
                tmp = "AD_PURCHASE";
                break;
            case AD_PURCHASE_ERROR:
                tmp = "AD_PURCHASE_ERROR";
                break;
            case AD_SUBSCRIPTION:
                tmp = "AD_SUBSCRIPTION";
                break;
            case AD_SUBSCRIPTION_ERROR:
                tmp = "AD_SUBSCRIPTION_ERROR";
                break;
            default:
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + name);
        }
        // The stored text must match what the read side converts back to the enum, so renaming a
        // constant changes what is written.
        statement.bindString(2, tmp);
        // Nullable string columns are bound explicitly: NULL when the getter returns null,
        // otherwise the text. The same pattern repeats for cgid and optional params.
        if (model.getEventId() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, model.getEventId());
        }
        // time has no null branch and is always bound as a long.
        statement.bindLong(4, model.getTime());
        if (model.getCgid() == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, model.getCgid());
        }
        if (model.getOptionalParams() == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, model.getOptionalParams());
        }
    }
}
