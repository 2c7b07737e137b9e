package com.brivalor.tritonapp.app;

import android.os.Bundle;

/**
 * App config bundle rules.
 */
public final class AppConfigBundle {

    private static final String IMAGE = "Image";
    private static final String DEFAULT_STATION = "DefaultStation";


    private AppConfigBundle() {
    }


    /**
     * An app config without an image takes the default station's one.
     */
    public static void normalize(Bundle appConfig) {
        Bundle defaultStation = appConfig.getBundle(DEFAULT_STATION);
        // An image the config already has is kept, even when the default station has one as well.
        if (!appConfig.containsKey(IMAGE) && (defaultStation != null) && defaultStation.containsKey(IMAGE)) {
            appConfig.putParcelable(IMAGE, defaultStation.getParcelable(IMAGE));
        }
    }
}
