package com.brivalor.tritonapp.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Utility class to manage save and retrieve Parse information from preferences.
 */
public final class ParseUtil {


    // Also used as the preferences file name
    private static final String TAG = "ParseUtil";

    // Preferences keys
    private static final String PREFS_APP_ID = "appId";
    private static final String PREFS_CLIENT_KEY = "clientKey";


    /**
     * No direct instantiable class.
     */
    private ParseUtil() {
    }


    /**
     * The two values are stored or cleared together, so readers never see only one of them.
     */
    public static void saveParseInfo(Context context, String parseAppId, String parseClientKey) {

        // Get an editable shared preferences object
        SharedPreferences.Editor prefEditor = getSharedPreferences(context).edit();


        // Both values must be non-empty; if either is null or empty, both stored keys are removed.
        if (!TextUtils.isEmpty(parseAppId)&& !TextUtils.isEmpty(parseClientKey)) {
            prefEditor.putString(PREFS_APP_ID, parseAppId);
            prefEditor.putString(PREFS_CLIENT_KEY, parseClientKey);
        } else {
            prefEditor.remove(PREFS_APP_ID);
            prefEditor.remove(PREFS_CLIENT_KEY);

        }

        // Apply the changes
        prefEditor.apply();
    }


    private static SharedPreferences getSharedPreferences(Context context) {
        // Use the application context so the preferences are shared by all activities
        return context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }


    public static String getAppId(Context context) {
        // Returns null when no credentials are stored, including after they were cleared.
        return getSharedPreferences(context).getString(PREFS_APP_ID, null);
    }

    public static String getClientKey(Context context) {
        return getSharedPreferences(context).getString(PREFS_CLIENT_KEY, null);
    }


}
