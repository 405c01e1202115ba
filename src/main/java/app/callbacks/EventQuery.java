/*
 * Runs one of two read queries against the event store for a transport context, picked by the type
 * field. Type 0 answers whether any stored event belongs to the context. Every other type hands
 * the work to a QueryTask run inside the store's own transaction and returns its Iterable.
 */
package app.callbacks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import persistence.EventStore;
import sync.TaskRunner;
import transport.TransportContext;

public final class EventQuery implements TaskRunner {

    public final int type;

    public final RuntimeContext runtimeContext;

    public final TransportContext transportContext;

    public EventQuery(RuntimeContext runtimeContext, TransportContext transportContext, int type) {
        this.type = type;
        this.runtimeContext = runtimeContext;
        this.transportContext = transportContext;
    }

    @Override
    public final Object execute() {
        switch (this.type) {
            case 0:
                {
                    TransportContext transportContext = this.transportContext;
                    EventStore eventStore = (EventStore) this.runtimeContext.store;
                    SQLiteDatabase database = eventStore.getDatabase();
                    // The context id lookup and the event probe share one transaction.
                    // endTransaction in the finally block rolls back if anything throws before
                    // setTransactionSuccessful.
                    database.beginTransaction();
                    Boolean hasEvents;
                    try {
                        Long contextId = EventStore.getContextId(database, transportContext);
                        // A context with no stored id cannot own events, so the probe is skipped
                        // and false is returned.
                        if (contextId == null) {
                            hasEvents = Boolean.FALSE;
                        } else {
                            Cursor cursor = eventStore.getDatabase()
                                    .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                                    new String[]{contextId.toString()});
                            try {
                                // LIMIT 1 lets the probe stop at the first match. moveToNext is
                                // true exactly when such a row exists.
                                hasEvents = cursor.moveToNext();
                            } finally {
                                cursor.close();
                            }
                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return hasEvents;
                }
            default:
                {
                    EventStore eventStore = (EventStore) this.runtimeContext.store;
                    return (Iterable) eventStore.inTransaction(new QueryTask(15, eventStore, this.transportContext));
                }
        }
    }
}
