package app.stats.dao;

import com.pelririx.android.stats.events.SubEvent;

import persistence.SubEventDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class SubEventInsertTask implements Callable<Unit> {
    public final SubEventDaoImpl database;
    public final SubEvent event;

    public SubEventInsertTask(SubEventDaoImpl database, SubEvent event) {
        this.database = database;
        this.event = event;
    }

    @Override
    public final Unit call() {
        database.roomDatabase.beginTransaction();
        try {
            database.subEventInsertAdapter.insert(event);
            database.roomDatabase.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            database.roomDatabase.endTransaction();
        }
    }
}
