package app.stats.dao;

import com.pelririx.android.stats.events.SubEvent;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import common.UnitResult;

public final class SubEventInsertTask implements Callable<UnitResult> {
    public final SubEventDaoImpl database;
    public final SubEvent event;

    public SubEventInsertTask(SubEventDaoImpl database, SubEvent event) {
        this.database = database;
        this.event = event;
    }

    @Override
    public final UnitResult call() {
        database.roomDatabase.beginTransaction();
        try {
            database.subEventInsertAdapter.j(event);
            database.roomDatabase.setTransactionSuccessful();
            return UnitResult.INSTANCE;
        } finally {
            database.roomDatabase.endTransaction();
        }
    }
}
