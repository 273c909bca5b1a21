/*
 * Returns a suspend block that checks the Room stats database for an IAP event with the given
 * order id and inserts one only when none exists. It gets the DAO through StatsUtils.getDb and
 * casts it to IapEventDaoImpl, so any other DAO type makes the cast throw. Both the existence
 * query and the insert run through CoroutinesRoom.execute on that implementation's roomDatabase,
 * the query first and outside a transaction.
 */
package app.stats.tasks

import android.content.Context
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.createCancellationSignal
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.storage.StatsDatabase
import dao.IapEventDao
import persistence.IapEventDaoImpl
import kotlinx.coroutines.CoroutineScope
import app.stats.dao.IapEventExistsQuery
import app.stats.dao.IapEventInsertTask

// Stores an IAP event for the order id unless one is already stored
fun checkIapEventExistsCoroutine(context: Context, orderId: String?): suspend CoroutineScope.() -> Unit = {
    val database: StatsDatabase = StatsUtils.getDb(context)
    val dao: IapEventDao = database.iapEventDao()
    val daoImpl = dao as IapEventDaoImpl
    val query = RoomSQLiteQuery.acquire("SELECT EXISTS (SELECT 1 FROM iapevent WHERE order_id = ? LIMIT 1)", 1)
    if (orderId == null) {
        // A null id binds SQL NULL, and order_id = NULL matches no row, so the query reports false
        // and the insert runs.
        query.bindNull(1)
    } else {
        query.bindString(1, orderId)
    }
    val signal: CancellationSignal? = createCancellationSignal()
    val exists: Boolean = CoroutinesRoom.execute(daoImpl.roomDatabase, false, signal, IapEventExistsQuery(daoImpl, query))
    if (!exists) {
        // A null order id is stored as an empty string.
        val event = IapEvent(orderId = orderId.orEmpty())
        // Passing true runs the insert inside a transaction.
        CoroutinesRoom.execute(daoImpl.roomDatabase, true, IapEventInsertTask(daoImpl, event))
    }
}
