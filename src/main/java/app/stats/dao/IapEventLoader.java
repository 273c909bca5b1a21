/*
 * Runs a prepared Room query on the DAO's database and turns each cursor row into an IapEvent. It
 * reads the id and the nullable order_id column by name and returns all rows as a list.
 */
package app.stats.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import com.pelririx.android.stats.events.IapEvent;

import persistence.IapEventDaoImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

public final class IapEventLoader implements Callable<List<IapEvent>> {
    public final IapEventDaoImpl dao;
    public final RoomSQLiteQuery query;

    public IapEventLoader(IapEventDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final List<IapEvent> call() {
        Cursor cursor = DBUtil.query(dao.roomDatabase, query, false, null);
        try {
            // Column positions are looked up by name once, before the loop, rather than on every
            // row.
            int idIndex = CursorUtil.getColumnIndex(cursor, "id");
            int orderIdIndex = CursorUtil.getColumnIndex(cursor, "order_id");
            // The list is presized to the row count. A query with no rows returns an empty list,
            // not null.
            List<IapEvent> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                IapEvent element = new IapEvent(
                        cursor.getInt(idIndex),
                        cursor.isNull(orderIdIndex) ? null : cursor.getString(orderIdIndex)
                );
                result.add(element);
            }
            return result;
        } finally {
            // The cursor is closed and the query released on every exit, including exceptions.
            // After call returns, the query object is back with Room and must not be reused.
            cursor.close();
            query.release();
        }
    }
}
