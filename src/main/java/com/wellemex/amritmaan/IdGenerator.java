package com.wellemex.amritmaan;

/**
 * Request codes seeded from the clock, so codes from an earlier run of the app are not handed
 * out again.
 */
public class IdGenerator {
    private static int lastId = (int) (System.currentTimeMillis() & 0x7FFFFFFF);

    public static synchronized int nextId() {
        return ++lastId;
    }
}
