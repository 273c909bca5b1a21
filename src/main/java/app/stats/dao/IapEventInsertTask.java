package app.stats.dao;

import com.pelririx.android.stats.events.IapEvent;

import persistence.IapEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class IapEventInsertTask implements Callable<Unit> {
    public final IapEventDaoImpl database;
    public final IapEvent event;

    public IapEventInsertTask(IapEventDaoImpl database, IapEvent event) {
        this.database = database;
        this.event = event;
    }

    @Override
    public final Unit call() {
        database.roomDatabase.beginTransaction();
        try {
            database.iapEventInsertAdapter.insert(event);
            database.roomDatabase.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            database.roomDatabase.endTransaction();
        }
    }
}
