/*
 * Runs the one-column Room query it is given on the database of the given SubEventDaoImpl, and
 * reads the first row as a Boolean.
 */
package app.stats.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import androidx.room.util.DBUtil;

public final class SubEventExistsQuery implements Callable<Boolean> {
    public final SubEventDaoImpl dao;
    public final RoomSQLiteQuery query;

    public SubEventExistsQuery(SubEventDaoImpl dao, RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Boolean call() {
        Cursor cursor = DBUtil.query(dao.roomDatabase, query, false, null);
        try {
            // Any non-zero value is true and 0 is false, while no row or a NULL value gives null
            // rather than false.
            return cursor.moveToFirst()
                    ? cursor.isNull(0) ? null : cursor.getInt(0) != 0
                    : null;
        } finally {
            cursor.close();
            // The query goes back to Room's pool here, so the same query must not be run again
            // after call().
            query.release();
        }
    }
}
