package com.brivalor.util;

/**
 * Checks that hold whatever the build.
 */
public final class Assert {

    private Assert() {
    }


    /**
     * It throws AssertionError itself, so unlike the assert keyword it still runs when assertions
     * are disabled.
     */
    public static void assertNotNull(String tag, Object object) {
        if (object == null) {
            throw new AssertionError(tag + ": unexpected null");
        }
    }
}
