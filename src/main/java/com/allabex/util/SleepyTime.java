package com.allabex.util;

public class SleepyTime {

    /**
     * Sleeps for ms milliseconds; an interrupt only ends the sleep early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

}
