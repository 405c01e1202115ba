/*
 * Provides the shared IO dispatcher, which owns no threads. Both dispatch paths submit the task to
 * the scheduler held by DefaultDispatcher.instance and mark it as blocking. The third flag
 * separates a yield from a normal dispatch.
 */
package app.dispatch;

import coroutines.CoroutineDispatcher;

import dispatching.NamedDispatcher;
import dispatching.Parallelism;

import kotlin.coroutines.CoroutineContext;

/**
 * Dispatchers.IO; forwards every task to the scheduler of [DefaultDispatcher].
 */
public final class IoDispatcher extends CoroutineDispatcher {
    public static final IoDispatcher instance = new IoDispatcher();

    @Override
    public void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        // Reading DefaultDispatcher.instance runs that class's static initializer if it has not
        // run yet, so the scheduler exists here.
        DefaultDispatcher.instance.scheduler.submit(runnable, true, false);
    }

    @Override
    public void dispatchYield(CoroutineContext coroutineContext, Runnable runnable) {
        DefaultDispatcher.instance.scheduler.submit(runnable, true, true);
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
        Parallelism.check(parallelism);
        // Compares against the maximum pool size, not the core size used by the default
        // dispatcher.
        return parallelism >= SchedulerSettings.maxPoolSize ? (name != null ? new NamedDispatcher(this, name) : this) : super.limitedParallelism(parallelism, name);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }
}
