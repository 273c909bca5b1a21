/*
 * Inserts one SubEvent through the DAO's insertion adapter inside a transaction. It returns Unit
 * so it can serve as a Callable of Unit.
 */
package app.stats.dao;

import com.pelririx.android.stats.events.SubEvent;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class SubEventInsertTask implements Callable<Unit> {
    public final SubEventDaoImpl dao;
    public final SubEvent event;

    public SubEventInsertTask(SubEventDaoImpl dao, SubEvent event) {
        this.dao = dao;
        this.event = event;
    }

    @Override
    public final Unit call() {
        dao.roomDatabase.beginTransaction();
        try {
            dao.subEventInsertAdapter.insert(event);
            // When insert throws, this commit mark is never set, and endTransaction rolls back the
            // partial work.
            dao.roomDatabase.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            dao.roomDatabase.endTransaction();
        }
    }
}
