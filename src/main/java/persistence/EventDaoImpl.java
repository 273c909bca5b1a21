/*
 * Implements EventDao over the Event table in the form Room generates. Each suspend method hands a
 * Callable to CoroutinesRoom.execute, which runs it off the caller's thread and resumes the
 * continuation with its result. Writes pass true for Room's transaction executor, and reads pass
 * false with a cancellation signal. Inserts go through EventInsertAdapter, which shares the
 * converter that getEvents uses to turn stored names back into event keys.
 */
package persistence;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.stats.dao.EventInsertAdapter;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.storage.StatsDatabase;

import dao.EventDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EventDaoImpl implements EventDao {
    public final RoomDatabase roomDatabase;
    /**
     * One converter serves both directions: the insert adapter gets this instance, and getEvents
     * uses it to read names back.
     */
    public final EventKeyConverter eventKeyConverter = new EventKeyConverter();
    public final EventInsertAdapter eventInsertAdapter;

    public EventDaoImpl(StatsDatabase roomDatabase) {
        this.roomDatabase = roomDatabase;
        this.eventInsertAdapter = new EventInsertAdapter(eventKeyConverter, roomDatabase);
    }

    @Override
    public Object insertEvents(final Event[] events, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(roomDatabase, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Wrapping the insert in a transaction stores a vararg batch entirely or not at
                // all.
                roomDatabase.beginTransaction();
                try {
                    eventInsertAdapter.insert(events);
                    roomDatabase.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getEvents(int limit, Continuation<? super List<Event>> continuation) {
        // Rows come oldest first by the autoincrement id. The query is taken from Room's pool and
        // must be released in finally.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Event ORDER BY id ASC LIMIT ?", 1);
        // limit fills the single placeholder. In SQLite a negative limit means no limit, and 0
        // gives an empty list.
        query.bindLong(1, limit);
        // The read runs with a cancellation signal, so a cancelled coroutine can abort the query.
        return CoroutinesRoom.execute(roomDatabase, false, DBUtil.createCancellationSignal(), new Callable<List<Event>>() {
            @Override
            public List<Event> call() {
                Cursor cursor = DBUtil.query(roomDatabase, query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_name");
                    int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_id");
                    int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
                    int cgidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cgid");
                    int paramsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "optional_params");
                    // getCount sizes the list up front. It is 0 when no rows match, which gives an
                    // empty list rather than null.
                    List<Event> result = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // optional_params is the only nullable column read, so it alone is checked
                        // with isNull; the others are NOT NULL in the schema.
                        result.add(new Event(
                                cursor.getInt(idIndex),
                                eventKeyConverter.toEventKey(cursor.getString(nameIndex)),
                                cursor.getString(eventIdIndex),
                                cursor.getLong(timeIndex),
                                cursor.getString(cgidIndex),
                                cursor.isNull(paramsIndex) ? null : cursor.getString(paramsIndex)
                        ));
                    }
                    return result;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteEvents(final List<String> eventIds, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(roomDatabase, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The IN list gets one placeholder per id, so three ids give DELETE FROM Event
                // WHERE event_id IN (?,?,?).
                StringBuilder sql = StringUtil.newStringBuilder();
                sql.append("DELETE FROM Event WHERE event_id IN (");
                StringUtil.appendPlaceholders(sql, eventIds.size());
                sql.append(")");
                SupportSQLiteStatement statement = roomDatabase.compileStatement(sql.toString());
                // Placeholders are numbered from 1 and bound in list order, and duplicate ids just
                // match the same rows.
                int index = 1;
                for (String eventId : eventIds) {
                    statement.bindString(index++, eventId);
                }
                // The statement is compiled and bound before the transaction begins, so only the
                // delete itself runs inside it.
                roomDatabase.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    roomDatabase.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object isDbEmpty(Continuation<? super Boolean> continuation) {
        // NOT EXISTS yields 1 for an empty table and 0 otherwise, and there is nothing to bind.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT NOT EXISTS (SELECT 1 FROM Event)", 0);
        return CoroutinesRoom.execute(roomDatabase, false, DBUtil.createCancellationSignal(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = DBUtil.query(roomDatabase, query, false, null);
                try {
                    // A value of 1 gives true, meaning no events are stored, and a missing row
                    // gives false.
                    return cursor.moveToFirst() && cursor.getInt(0) != 0;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }
}
