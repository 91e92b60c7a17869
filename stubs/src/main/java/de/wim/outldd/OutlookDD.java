/*
 * Stand-in for the licensed Windows library for Outlook drag and drop.
 * No Outlook runs here, so Outlook drag data is never available. It makes no
 * licence key and accepts none.
 */
package de.wim.outldd;

public final class OutlookDD {

    public static final int MODE_TEMP_FILES = 1;

    private OutlookDD() {
    }

    public static void init(String licenceKey, int mode) {
        // no Outlook drag source on this platform: nothing is registered
    }

    public static boolean isDataAvail() {
        return false;
    }
}
