package app.stats.dao;

import com.pelririx.android.stats.events.IapEvent;

import persistence.IapEventDaoImpl;

import java.util.concurrent.Callable;

import common.UnitResult;

public final class IapEventInsertTask implements Callable<UnitResult> {
    public final IapEventDaoImpl database;
    public final IapEvent event;

    public IapEventInsertTask(IapEventDaoImpl database, IapEvent event) {
        this.database = database;
        this.event = event;
    }

    @Override
    public final UnitResult call() {
        database.roomDatabase.beginTransaction();
        try {
            database.iapEventInsertAdapter.j(event);
            database.roomDatabase.setTransactionSuccessful();
            return UnitResult.INSTANCE;
        } finally {
            database.roomDatabase.endTransaction();
        }
    }
}
