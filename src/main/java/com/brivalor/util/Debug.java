package com.brivalor.util;

/**
 * Whether the app runs as a debug build, as the app sets it at start.
 */
public final class Debug {

    /**
     * False until setDebugMode is called. It is a plain static field, not volatile.
     */
    private static boolean sDebugMode;


    private Debug() {
    }


    public static boolean isDebugMode() {
        return sDebugMode;
    }


    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }
}
