/*
 * Holds a clock and a per-key map of delay settings, and turns a retry attempt into a wait time.
 * Equality and hashing use both fields, so two configs match only when both clock and map are
 * equal.
 */
package app.callbacks;

import java.util.HashMap;

import scheduling.TransportKey;
import time.Clock;

public final class SchedulerConfig {

    public final Clock clock;

    public final HashMap values;

    public SchedulerConfig(Clock clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    // Backoff grows by a factor of three per attempt. The result is at least the time left
    // until minTimestamp and at most the key's maximum delay.
    public final long getScheduleDelay(TransportKey transportKey, long minTimestamp, int attemptNumber) {
        long timeLeft = minTimestamp - this.clock.getTime();
        // transportKey must have an entry in values, or reading baseDelay fails.
        AntennaPowerHelper config = (AntennaPowerHelper) this.values.get(transportKey);
        long baseDelay = config.baseDelay;
        int previousAttempts = attemptNumber - 1;
        long logBase = baseDelay > 1L ? baseDelay : 2L;
        // The factor only boosts small base delays. With baseDelay 1 and attempt 2, ln 10000 / ln
        // 2 is about 13.3, giving 3 × 1 × 13.3 = 39. With baseDelay 30000 the ratio is below 1 and
        // the factor stays 1. On attempt 1 the log of 0 makes the ratio -0.0, so the factor is 1.
        double factor = Math.max(1.0, Math.log(10000.0) / Math.log(logBase * previousAttempts));
        return Math.min(Math.max((long) (Math.pow(3.0, previousAttempts) * baseDelay * factor), timeLeft), config.maxDelay);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SchedulerConfig) {
            SchedulerConfig other = (SchedulerConfig) obj;
            if (this.clock.equals(other.clock) && this.values.equals(other.values)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    @Override
    public String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
