package com.sun.media.jmcimpl.plugins.javapeer;

/**
 * The media clock of a player, in nanoseconds. It runs with the system's monotonic time from the
 * media time it was last reset to, and stands still while paused.
 */
class SimplerClock {

    private long baseTime = 0;
    /**
     * The System.nanoTime at which the clock stood at baseTime.
     */
    private long baseNanos = System.nanoTime();
    private boolean isPaused = false;
    private boolean isWokenUp = false;

    synchronized void reset() {
        reset(0);
    }

    /**
     * Sets the media time and lets the clock run from there.
     */
    synchronized void reset(long time) {
        baseTime = time;
        baseNanos = System.nanoTime();
        isPaused = false;
        notifyAll();
    }

    synchronized long getCurrentTime() {
        // Example: reset(5000000000) followed by 2 s of running gives 7000000000.
        return isPaused ? baseTime : baseTime + (System.nanoTime() - baseNanos);
    }

    synchronized void pause() {
        baseTime = getCurrentTime();
        // Only reset(time) makes a paused clock run again.
        isPaused = true;
    }

    /**
     * Blocks until the clock reaches the time or wakeUp is called.
     */
    synchronized void waitUntil(long time) {
        // A wakeUp made before this call does not end the wait.
        isWokenUp = false;
        long remaining;
        while (!isWokenUp && (remaining = time - getCurrentTime()) > 0) {
            try {
                // At least 1 ms, since wait(0) waits until notified: 0.5 ms left rounds to 0 and
                // becomes 1. The notifyAll in reset makes waiters recompute against the new base.
                wait(Math.max(1, remaining / 1000000), 0);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    synchronized void wakeUp() {
        isWokenUp = true;
        notifyAll();
    }
}
