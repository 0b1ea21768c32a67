package com.apptimize;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Combines wall-clock and SystemClock.elapsedRealtime() into a base time.
 *
 */
public class MonotonicClock {

    // make sure baseTime is set only once by using AtomicLong because it can be set from multiple threads
    private static final AtomicLong baseTime = new AtomicLong(0L);

    private long wallClockCounter = 0L;
    private long elapsedCounter   = 0L;

    /**
     * Returns {@code getBaseTime() + monotonicTime()}.
     */
    public long currentTime() {
        return getBaseTime() + monotonicTime();
    }

    /**
     * Returns the wall-clock time, or an increasing counter when wallClockCounter is non-zero.
     */
    public long wallTime() {
        return wallClockCounter != 0 ? wallClockCounter++ : System.currentTimeMillis();
    }

    /**
     * Returning a monotonic time in milliseconds since system startup
     *
     * If you want to use static time instead, assign something != 0 to elapsedCounter.
     * the return value then increases with each call by 1ms
     */
    public long monotonicTime() {
        return elapsedCounter != 0 ? elapsedCounter++ : SystemClock.elapsedRealtime();
    }

    public long uptime() {
        return monotonicTime();
    }

    public long elapsedSince(long startTime) {
        return monotonicTime() - startTime;
    }

    /**
     * Returns the base time (wall time minus monotonic time), computed once.
     *
     * @return current base time
     *
     * @see #baseTime
     */
    public long getBaseTime() {
        long t = baseTime.get();
        if (t == 0) {
            long computedTime = wallTime() - monotonicTime();
            // let the first caller set the baseTime
            baseTime.compareAndSet(0, computedTime);
            t = baseTime.get();
        }
        return t;
    }

    /**
     * Prevents {@code t - getBaseTime()} from exceeding the current monotonic time.
     *
     * @param t the time to clamp to the base time
     * @return {@code min(t - getBaseTime(), monotonicTime())}
     *
     * @see #getBaseTime()
     */
    public long clampToBase(long t) {
        return Math.min(t - getBaseTime(), monotonicTime());
    }

    /**
     * Returning baseTime - 1 hour
     */
    public long getBaseTimeHourAgo() {
        return getBaseTime() - 3600000L;
    }


    /**
     * Gets the Apptimize timestamp (milliseconds since Epoch)
     * associated with actual-time {@code targetTime} by assuming that its time
     * difference from {@code referencePoint} is the apptimize-time
     * difference.
     * @param targetTime the time to get the Apptimize timestamp for
     * @param referencePoint a timestamp both in actual- and Apptimize-time, so Apptimize-time can be derived from actual-time
     * @return the Apptimize timestamp for {@code targetTime}
    */
    public long adjustTime(long targetTime, long referencePoint) {
        long base   = getBaseTime();
        long offset = currentTime() - base;

        long dt = targetTime - referencePoint;
        long du = Math.min(dt, 600000);
        if (dt <= offset && referencePoint >= base - du && referencePoint <= base + du) {
            return base + dt;
        }
        else {
            // the reference point is inconsistent; fall back to a base time one hour ago
            return getBaseTimeHourAgo();
        }
    }
}
