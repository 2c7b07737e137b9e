package com.brivalor.util;

/**
 * Logging helpers.
 */
public final class Log {

    // android.util.Log refuses longer tags before API 26
    private static final int MAX_TAG_LENGTH = 23;


    private Log() {
    }


    public static String makeTag(String name) {
        // Longer names keep their first 23 characters, so a 30-character name loses its last 7.
        return (name.length() > MAX_TAG_LENGTH) ? name.substring(0, MAX_TAG_LENGTH) : name;
    }
}
