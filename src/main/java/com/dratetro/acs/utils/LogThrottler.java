/*
 * Decides whether a repeated log message may be written, thinning output the longer a condition
 * lasts after start(). doLog allows every call in the first minute, then at most one per minute up
 * to an hour, one per hour up to a day, and one per day after that. After each doLog,
 * getThrottlingPeriod gives the time since start as text. Before start() or after stop(), doLog
 * always returns false.
 */
package com.dratetro.acs.utils;

import java.util.Date;

/**
 * Aids for logs throttling and size reduction
 *
 */
public class LogThrottler {

    private static final long ONE_MIN_IN_MSEC  = 60L * 1000L;
    private static final long ONE_HOUR_IN_MSEC = 60L * ONE_MIN_IN_MSEC;
    private static final long ONE_DAY_IN_MSEC  = 24L * ONE_HOUR_IN_MSEC;

    private Date   startTime;
    private Date   lastLogTime;
    private String throttlingPeriod;

    /**
     * @return True if allowed to log this time around
     */
    public boolean doLog() {
        if ((startTime == null) || (lastLogTime == null)) {
            // Returning here skips the reset below, so getThrottlingPeriod keeps its last value.
            return false;
        }
        Date nowTs = new Date();
        long recoveringTime = (nowTs.getTime() - startTime.getTime());
        long elapsedFromLastLog = (nowTs.getTime() - lastLogTime.getTime());

        boolean doLog = false;
        // Cleared so that within the first minute getThrottlingPeriod returns null.
        throttlingPeriod = null;

        if (recoveringTime <= ONE_MIN_IN_MSEC) {
            doLog = true;
        } else if (recoveringTime <= ONE_HOUR_IN_MSEC) {
            doLog = elapsedFromLastLog > ONE_MIN_IN_MSEC;
            // Example: 150 s after start gives "2 min(s)", and the call logs only if more than 60
            // s have passed since the last allowed log.
            throttlingPeriod = String.format("%d min(s)", (int) (recoveringTime / ONE_MIN_IN_MSEC));
        } else if (recoveringTime <= ONE_DAY_IN_MSEC) {
            doLog = elapsedFromLastLog > ONE_HOUR_IN_MSEC;
            throttlingPeriod = String.format("%d hour(s)",
                                             (int) (recoveringTime / ONE_HOUR_IN_MSEC));
        } else {
            doLog = elapsedFromLastLog > ONE_DAY_IN_MSEC;
            throttlingPeriod = String.format("%d day(s)", (int) (recoveringTime / ONE_DAY_IN_MSEC));
        }

        if (doLog) {
            // Only allowed calls move the window; denied calls leave lastLogTime unchanged.
            lastLogTime = nowTs;
        }

        return doLog;
    }

    public String getThrottlingPeriod() {
        return throttlingPeriod;
    }

    public boolean isActive() {
        return (startTime != null) && (lastLogTime != null);
    }

    public void stop() {
        startTime = null;
        lastLogTime = null;
    }

    public void start() {
        startTime = new Date();
        lastLogTime = new Date();
    }

}
