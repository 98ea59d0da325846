package com.allabex.util;

public class Clock {

    /**
     * The current time in milliseconds.
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }

}
