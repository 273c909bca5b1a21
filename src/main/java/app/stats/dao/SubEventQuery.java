/*
 * Runs a prepared Room query on the DAO's database and maps at most one row to a SubEvent. It
 * returns null when the query yields no rows.
 */
package app.stats.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import com.pelririx.android.stats.events.SubEvent;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

public final class SubEventQuery implements Callable<SubEvent> {
    public final SubEventDaoImpl dao;
    public final RoomSQLiteQuery query;

    public SubEventQuery(SubEventDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final SubEvent call() {
        Cursor cursor = DBUtil.query(dao.roomDatabase, query, false, null);
        try {
            // Column positions are found by name before the cursor is moved.
            int idIndex = CursorUtil.getColumnIndex(cursor, "id");
            int orderIdIndex = CursorUtil.getColumnIndex(cursor, "order_id");
            int renewCountIndex = CursorUtil.getColumnIndex(cursor, "renew_count");
            // Only the first row is mapped and any later rows are ignored. For an empty result
            // moveToFirst is false and the method returns null, so callers must handle a missing
            // SubEvent.
            return cursor.moveToFirst()
                    ? new SubEvent(
                        cursor.getInt(idIndex),
                        cursor.isNull(orderIdIndex) ? null : cursor.getString(orderIdIndex),
                        cursor.getInt(renewCountIndex)
                    )
                    : null;
        } finally {
            // The cursor is closed and the query released whether mapping succeeds or throws.
            cursor.close();
            query.release();
        }
    }
}
