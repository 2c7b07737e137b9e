package com.brivalor.tritonapp.station;

import android.graphics.Color;
import android.os.Bundle;

/**
 * Station bundle rules.
 */
public final class StationBundle {

    private static final String PRIMARY_COLOR = "PrimaryColor";
    private static final String PRIMARY_FOREGROUND_COLOR = "PrimaryForegroundColor";
    private static final String SECONDARY_COLOR = "SecondaryColor";
    private static final String SECONDARY_FOREGROUND_COLOR = "SecondaryForegroundColor";


    private StationBundle() {
    }


    /**
     * Completes the theme colors that the station left out from its primary color: the secondary
     * color takes the primary one, and each foreground takes black or white, whichever reads best
     * on its background. A station without a primary color is left as it is.
     */
    public static void normalize(Bundle station) {
        if (!station.containsKey(PRIMARY_COLOR)) {
            return;
        }

        if (!station.containsKey(SECONDARY_COLOR)) {
            // The secondary color is filled first, so the secondary foreground below is worked out
            // from the filled value.
            station.putInt(SECONDARY_COLOR, station.getInt(PRIMARY_COLOR));
        }
        if (!station.containsKey(PRIMARY_FOREGROUND_COLOR)) {
            station.putInt(PRIMARY_FOREGROUND_COLOR, getReadableColorOn(station.getInt(PRIMARY_COLOR)));
        }
        if (!station.containsKey(SECONDARY_FOREGROUND_COLOR)) {
            station.putInt(SECONDARY_FOREGROUND_COLOR, getReadableColorOn(station.getInt(SECONDARY_COLOR)));
        }
    }


    /**
     * Black or white, whichever has the higher contrast ratio with the background.
     */
    private static int getReadableColorOn(int background) {
        double luminance = Color.luminance(background);
        // Contrast ratio with black (luminance 0) and white (luminance 1). For luminance 0.18,
        // black gives 4.6 and white 4.57, so black wins. A tie goes to white.
        double blackContrast = (luminance + 0.05) / 0.05;
        double whiteContrast = 1.05 / (luminance + 0.05);
        return (blackContrast > whiteContrast) ? Color.BLACK : Color.WHITE;
    }
}
