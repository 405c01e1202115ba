/*
 * Pairs a Runnable with the submission time and blocking flag kept by Task. run delegates to the
 * wrapped runnable. toString shows the runnable's class, identity hex, time and blocking status
 * for debugging.
 */
package app.dispatch;

import coroutines.DebugStrings;

/**
 * Wraps a [Runnable] together with its submission time and blocking flag.
 */
public final class SchedulerTask extends Task {
    public final Runnable block;

    public SchedulerTask(Runnable runnable, long time, boolean isBlocking) {
        super(time, isBlocking);
        this.block = runnable;
    }

    @Override
    public void run() {
        this.block.run();
    }

    @Override
    public String toString() {
        return "Task[" + this.block.getClass().getSimpleName() + '@' + DebugStrings.hexAddress(this.block) + ", " + submissionTime + ", " +
                (blocking ? "Blocking" : "Non-blocking") + ']';
    }
}
