/*
 * Routes both dispatch and dispatchYield to the static Scheduler.enqueue on the scheduler field,
 * differing only in the integer flag passed. Subclasses assign the field, as DefaultDispatcher
 * does in its static initializer.
 */
package app.dispatch;

import coroutines.CloseableDispatcher;

import kotlin.coroutines.CoroutineContext;

/** Base for dispatchers that hand their tasks to a [Scheduler]. */
public abstract class SchedulerDispatcher extends CloseableDispatcher {
    public Scheduler scheduler;

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        Scheduler.enqueue(scheduler, runnable, 6);
    }

    @Override
    public final void dispatchYield(CoroutineContext coroutineContext, Runnable runnable) {
        Scheduler.enqueue(scheduler, runnable, 2);
    }
}
