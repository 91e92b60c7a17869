/*
 * Stand-in for JACOB's com.jacob.com.ComThread: COM apartments do not exist
 * here, so there is nothing to initialise or release.
 */
package com.jacob.com;

public final class ComThread {

    private ComThread() {
    }

    /**
     * Empty here, unlike JACOB, which sets up a COM apartment for the calling thread.
     */
    public static void InitSTA() {
        // no COM apartment on this platform
    }

    public static void Release() {
        // no COM apartment on this platform
    }
}
