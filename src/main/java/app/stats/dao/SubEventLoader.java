/*
 * Runs a prepared Room query on the DAO's database and maps every cursor row to a SubEvent built
 * from id, the nullable order_id and renew_count.
 */
package app.stats.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import com.pelririx.android.stats.events.SubEvent;

import persistence.SubEventDaoImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

public final class SubEventLoader implements Callable<List<SubEvent>> {
    public final SubEventDaoImpl dao;

    public final RoomSQLiteQuery query;

    public SubEventLoader(SubEventDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final List<SubEvent> call() {
        Cursor cursor = DBUtil.query(dao.roomDatabase, query, false, null);
        try {
            // All three column positions are resolved by name once, before iterating, so each row
            // only does indexed reads.
            int idIndex = CursorUtil.getColumnIndex(cursor, "id");
            int orderIdIndex = CursorUtil.getColumnIndex(cursor, "order_id");
            int renewCountIndex = CursorUtil.getColumnIndex(cursor, "renew_count");
            // The list is presized to the row count. No matching rows gives an empty list, never
            // null.
            List<SubEvent> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                SubEvent element = new SubEvent(
                        cursor.getInt(idIndex),
                        cursor.isNull(orderIdIndex) ? null : cursor.getString(orderIdIndex),
                        cursor.getInt(renewCountIndex)
                );
                result.add(element);
            }
            return result;
        } finally {
            // Both cleanup steps run on every exit. Releasing returns the query to Room, so this
            // loader must not call it again.
            cursor.close();
            query.release();
        }
    }
}
