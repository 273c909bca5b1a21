/*
 * Gives suspending access to stored in-app purchase events: one read of every row and one delete
 * by order id. Each call goes through CoroutinesRoom.execute, so the caller suspends until Room
 * has run the work. The read acquires its query here and hands it, with this instance, to
 * IapEventLoader. The delete hands this instance and the order id to IapEventDeleteCall. The
 * adapter fields are built once, against the same database, when the object is constructed.
 */
package persistence;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import app.stats.dao.IapEventDeleteByOrder;
import app.stats.dao.IapEventDeleteCall;
import app.stats.dao.IapEventInsertAdapter;
import app.stats.dao.IapEventLoader;

import com.pelririx.android.stats.events.IapEvent;
import com.pelririx.android.stats.storage.StatsDatabase;

import dao.IapEventDao;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class IapEventDaoImpl implements IapEventDao {
    public final RoomDatabase roomDatabase;
    public final IapEventInsertAdapter iapEventInsertAdapter;
    public final IapEventDeleteByOrder iapEventDeleteByOrder;

    public IapEventDaoImpl(StatsDatabase roomDatabase) {
        this.roomDatabase = roomDatabase;
        this.iapEventInsertAdapter = new IapEventInsertAdapter(roomDatabase);
        this.iapEventDeleteByOrder = new IapEventDeleteByOrder(roomDatabase);
    }

    @Override
    public Object getAllIapEvents(Continuation<? super List<IapEvent>> continuation) {
        // The 0 is the count of bind arguments, matching a query with no placeholders.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM iapevent", 0);
        // false runs the read outside a transaction, and the cancellation signal lets a cancelled
        // coroutine stop the query.
        return CoroutinesRoom.execute(roomDatabase, false, DBUtil.createCancellationSignal(), new IapEventLoader(this, query), continuation);
    }

    @Override
    public Object deleteIapEvent(String orderId, Continuation<? super Unit> continuation) {
        // true wraps the delete in a transaction; this overload takes no cancellation signal.
        return CoroutinesRoom.execute(roomDatabase, true, new IapEventDeleteCall(this, orderId), continuation);
    }
}
