/*
 * Gives suspending access to subscription events keyed by order id: an existence check, an insert,
 * a renew-count update, a read of one row, a read of all rows, and a delete. Each read builds a
 * RoomSQLiteQuery here, binds the order id where the SQL needs one, and passes it with this
 * instance to a loader class. Each write passes this instance and its arguments to a callable that
 * CoroutinesRoom runs in a transaction. The three statement helpers are created once per instance
 * against the same database.
 */
package persistence;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import app.stats.dao.SubEventExistsQuery;
import app.stats.dao.SubEventDeleteByOrder;
import app.stats.dao.SubEventDeleteCall;
import app.stats.dao.SubEventInsertAdapter;
import app.stats.dao.SubEventInsertTask;
import app.stats.dao.SubEventLoader;
import app.stats.dao.SubEventQuery;
import app.stats.dao.SubEventRenewCountUpdate;
import app.stats.dao.SubEventRenewUpdate;

import com.pelririx.android.stats.events.SubEvent;
import com.pelririx.android.stats.storage.StatsDatabase;

import dao.SubEventDao;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SubEventDaoImpl implements SubEventDao {
    public final RoomDatabase roomDatabase;
    public final SubEventInsertAdapter subEventInsertAdapter;
    public final SubEventRenewUpdate subEventRenewUpdate;
    public final SubEventDeleteByOrder subEventDeleteByOrder;

    public SubEventDaoImpl(StatsDatabase roomDatabase) {
        this.roomDatabase = roomDatabase;
        this.subEventInsertAdapter = new SubEventInsertAdapter(roomDatabase);
        this.subEventRenewUpdate = new SubEventRenewUpdate(roomDatabase);
        this.subEventDeleteByOrder = new SubEventDeleteByOrder(roomDatabase);
    }

    @Override
    public Object subEventExists(String orderId, Continuation<? super Boolean> continuation) {
        // EXISTS always yields one row holding 1 or 0, however many rows match, and LIMIT 1 stops
        // the inner scan at the first match.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS (SELECT 1 FROM subevent WHERE order_id = ? LIMIT 1)", 1);
        // Index 1 is the single placeholder that the 1 passed to acquire declares.
        query.bindString(1, orderId);
        return CoroutinesRoom.execute(roomDatabase, false, DBUtil.createCancellationSignal(), new SubEventExistsQuery(this, query), continuation);
    }

    @Override
    public Object insertSubEvent(SubEvent event, Continuation<? super Unit> continuation) {
        // true puts the insert inside a transaction; like the other writes, it takes no
        // cancellation signal.
        return CoroutinesRoom.execute(roomDatabase, true, new SubEventInsertTask(this, event), continuation);
    }

    @Override
    public Object updateSubEvent(String orderId, int renewCount, Continuation<? super Unit> continuation) {
        // The callable takes renewCount before orderId, the reverse of this method's parameter
        // order.
        return CoroutinesRoom.execute(roomDatabase, true, new SubEventRenewCountUpdate(this, renewCount, orderId), continuation);
    }

    @Override
    public Object getSubEvent(String orderId, Continuation<? super SubEvent> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM subevent WHERE order_id = ? LIMIT 1", 1);
        // A null id is bound as SQL NULL, and since order_id = NULL is never true in SQL, the
        // query then matches no row.
        if (orderId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, orderId);
        }
        return CoroutinesRoom.execute(roomDatabase, false, DBUtil.createCancellationSignal(), new SubEventQuery(this, query), continuation);
    }

    @Override
    public Object getAllSubEvents(Continuation<? super List<SubEvent>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM subevent", 0);
        return CoroutinesRoom.execute(roomDatabase, false, DBUtil.createCancellationSignal(), new SubEventLoader(this, query), continuation);
    }

    @Override
    public Object deleteSubEvent(String orderId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(roomDatabase, true, new SubEventDeleteCall(this, orderId), continuation);
    }
}
