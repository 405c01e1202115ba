/*
 * Does two unrelated jobs, chosen by constructor. The five-argument form builds a FutureScheduler
 * that wraps a Runnable or Callable and schedules it on a DelayedExecutor. The four-argument form
 * builds a TaskRunner that records one more failed attempt for a batch of events and sets the
 * context's next retry time. The Object fields change meaning with the mode, so each path casts
 * them back to the types its constructor stored.
 */
package app.callbacks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import executors.DelayedCallable;
import executors.DelayedExecutor;
import executors.DelayedRunnable;
import executors.FutureScheduler;
import logging.LogReason;
import messaging.NotificationParams;
import persistence.EventStore;
import sync.TaskRunner;
import transport.TransportContext;

public final class RetryEventsTask implements TaskRunner, FutureScheduler {
    public final int mode;
    public final Object owner;
    public final Object eventIds;
    public final Object context;
    public final long delayMillis;

    public RetryEventsTask(RuntimeContext runtimeContext, Iterable eventIds, TransportContext transportContext, long delayMillis) {
        this.mode = 0;
        this.owner = runtimeContext;
        this.eventIds = eventIds;
        this.context = transportContext;
        this.delayMillis = delayMillis;
    }

    @Override
    public ScheduledFuture schedule(NotificationParams mainThreadExecutor) {
        // Mode 1 expects a Runnable in eventIds, and every other mode expects a Callable. In both
        // cases delayMillis is read in the TimeUnit stored in context, which need not be
        // milliseconds.
        switch (this.mode) {
            case 1:
                {
                    DelayedExecutor delayedExecutor = (DelayedExecutor) this.owner;
                    Runnable runnable = (Runnable) this.eventIds;
                    TimeUnit timeUnit = (TimeUnit) this.context;
                    return delayedExecutor.scheduledExecutor.schedule(new DelayedRunnable(delayedExecutor, runnable, mainThreadExecutor, 1), this.delayMillis, timeUnit);
                }
            default:
                {
                    DelayedExecutor delayedExecutor = (DelayedExecutor) this.owner;
                    Callable callable = (Callable) this.eventIds;
                    TimeUnit timeUnit = (TimeUnit) this.context;
                    return delayedExecutor.scheduledExecutor.schedule(new DelayedCallable(delayedExecutor, callable, mainThreadExecutor), this.delayMillis, timeUnit);
                }
        }
    }

    // Counts one more attempt for the given events, drops those that reached the retry limit
    // and records the next time the transport context may be retried.
    @Override
    public Object execute() {
        RuntimeContext runtimeContext = (RuntimeContext) this.owner;
        Iterable eventIds = (Iterable) this.eventIds;
        TransportContext transportContext = (TransportContext) this.context;
        EventStore eventStore = (EventStore) runtimeContext.store;
        // An empty batch skips the database work, but the next retry time is still recorded below.
        if (eventIds.iterator().hasNext()) {
            // formatIdList must turn the ids into a list that the IN clause accepts.
            String statement = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + EventStore.formatIdList(eventIds);
            SQLiteDatabase database = eventStore.getDatabase();
            database.beginTransaction();
            try {
                database.compileStatement(statement).execute();
                // Counting happens before the delete so that each transport's dropped events can
                // be reported under MAX_RETRIES_REACHED. The count covers every event at 16 or
                // more attempts, not only this batch. Example: an event at 15 attempts reaches 16
                // here, is counted, then deleted.
                Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                try {
                    while (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        String transportName = cursor.getString(1);
                        eventStore.recordDropped(count, LogReason.MAX_RETRIES_REACHED, transportName);
                    }
                } finally {
                    cursor.close();
                }
                // This runs in the same transaction as the count, so the deleted rows are the ones
                // just reported.
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // Example: a clock reading of 1000 and a delay of 500 give a next time of 1500.
        long nextTime = runtimeContext.clock.getTime() + this.delayMillis;
        eventStore.inTransaction(new androidx.media3.exoplayer.upstream.experimental.a_2(nextTime, transportContext));
        return null;
    }

    public RetryEventsTask(DelayedExecutor delayedExecutor, Object task, long delayMillis, TimeUnit timeUnit, int mode) {
        this.mode = mode;
        this.owner = delayedExecutor;
        this.eventIds = task;
        this.delayMillis = delayMillis;
        this.context = timeUnit;
    }
}
