/*
 * Inserts one IapEvent through the DAO's insertion adapter inside a transaction. It returns Unit
 * so it can run wherever a Callable of Unit is expected.
 */
package app.stats.dao;

import com.pelririx.android.stats.events.IapEvent;

import persistence.IapEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class IapEventInsertTask implements Callable<Unit> {
    public final IapEventDaoImpl dao;
    public final IapEvent event;

    public IapEventInsertTask(IapEventDaoImpl dao, IapEvent event) {
        this.dao = dao;
        this.event = event;
    }

    @Override
    public final Unit call() {
        dao.roomDatabase.beginTransaction();
        try {
            dao.iapEventInsertAdapter.insert(event);
            // If insert throws, this line is skipped, and endTransaction then rolls the insert
            // back instead of committing it.
            dao.roomDatabase.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            dao.roomDatabase.endTransaction();
        }
    }
}
