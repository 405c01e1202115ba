/*
 * Provides the single shared default dispatcher. A static initializer reads the pool sizes,
 * keep-alive time and name from SchedulerSettings, builds one Scheduler and stores it on the new
 * dispatcher before publishing it as instance. Closing is refused.
 */
package app.dispatch;

import coroutines.CoroutineDispatcher;

import dispatching.NamedDispatcher;
import dispatching.Parallelism;

/** Dispatchers.Default, backed by the [scheduler] created in the static initializer. */
public final class DefaultDispatcher extends SchedulerDispatcher {
    public static final DefaultDispatcher instance;

    static {
        int corePoolSize = SchedulerSettings.corePoolSize;
        int maxPoolSize = SchedulerSettings.maxPoolSize;
        long keepAliveTime = SchedulerSettings.keepAliveTime;
        String schedulerName = SchedulerSettings.schedulerName;
        DefaultDispatcher dispatcher = new DefaultDispatcher();
        // The scheduler is assigned before instance is set, so it is already populated when class
        // initialization finishes.
        dispatcher.scheduler = new Scheduler(corePoolSize, maxPoolSize, keepAliveTime, schedulerName);
        instance = dispatcher;
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
        Parallelism.check(parallelism);
        // Example: with a core pool size of 8, a request for 8 or more returns this dispatcher, or
        // a named wrapper of it. A request for 4 goes to the base class.
        return parallelism >= SchedulerSettings.corePoolSize ? (name != null ? new NamedDispatcher(this, name) : this) : super.limitedParallelism(parallelism, name);
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}
