package com.tordavo.calltracker.model;

import java.util.Arrays;

public final class Durations {

    public static final Durations INSTANCE = new Durations();

    private Durations() {
    }

    /**
     * Each field is zero-padded to two digits, but hours are not wrapped, so 90061 gives
     * "25:01:01".
     */
    public final String hms(long seconds) {
        long h = seconds / 3600L;
        long m = (seconds % 3600L) / 60L;
        long s = seconds % 60L;
        return String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{h, m, s}, 3));
    }

    /**
     * Zero or negative input gives "0s". Seconds are dropped once there is an hour, so 3725 gives
     * "1h 2m".
     */
    public final String short_(long seconds) {
        if (seconds <= 0L) return "0s";
        long h = seconds / 3600L;
        long m = (seconds % 3600L) / 60L;
        long s = seconds % 60L;
        if (h > 0L) return h + "h " + m + "m";
        if (m > 0L) return m + "m " + s + "s";
        return s + "s";
    }
}
