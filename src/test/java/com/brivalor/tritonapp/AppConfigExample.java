/*
 * Loads the config at the URL in the system property "config.url" and prints the outcome. The
 * parse runs on a background task and reports through the listener on the main looper, which
 * Robolectric only advances when asked, so the test keeps idling that looper until a callback has
 * set mSucceeded. On success it prints every top-level value in key order, then each station on
 * its own line, then the Parse credentials. A successful load that leaves no config is reported as
 * a disabled application.
 */
package com.brivalor.tritonapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brivalor.tritonapp.app.AppConfigParser;
import com.brivalor.tritonapp.app.ParseUtil;
import com.brivalor.tritonapp.parser.Parser;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: loads the config at -Dconfig.url through AppConfigParser, with Robolectric as the app's
 * host, and prints what came of it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigExample {

    /**
     * Null until the listener is called, then true or false; the wait loop below relies on this
     * third state.
     */
    private Boolean mSucceeded;
    private Exception mError;


    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AppConfigParser parser = new AppConfigParser(context);
        parser.setOnParseListener(new Parser.OnParseListener() {
            @Override
            public void onParseSuccess(Parser p) {
                mSucceeded = true;
            }

            @Override
            public void onParseFailure(Parser p, Exception error) {
                mSucceeded = false;
                mError = error;
            }
        });
        parser.parse(System.getProperty("config.url"));
        // Each pass lets the background task run for a moment, then runs pending main-looper work,
        // where onPostExecute calls the listener. There is no limit on the number of passes.
        while (mSucceeded == null) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }

        if (!mSucceeded) {
            System.out.println("Load failed: " + mError);
            return;
        }
        System.out.println("Load succeeded");
        Bundle config = parser.getAppConfig();
        if (config == null) {
            System.out.println("The application is disabled: no config");
            return;
        }
        Map<String, String> values = describe(config);
        // Stations are left out here because the loop below prints them one per line.
        values.remove("Stations");
        values.forEach((key, value) -> System.out.println(key + ": " + value));
        for (Bundle station : config.<Bundle>getParcelableArrayList("Stations")) {
            System.out.println("Station: " + describe(station));
        }
        System.out.println("Parse app id: " + ParseUtil.getAppId(context)
                + ", client key: " + ParseUtil.getClientKey(context));
    }


    /**
     * Builds a key-sorted map of readable values, recursing into nested bundles.
     */
    private static Map<String, String> describe(Bundle bundle) {
        Map<String, String> values = new TreeMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Any key ending in "Color" is taken to hold an Integer and printed as eight hex
            // digits, alpha first, so Color.WHITE (-1) prints as #FFFFFFFF.
            if (key.endsWith("Color")) {
                values.put(key, String.format("#%08X", (Integer) value));
            } else if (value instanceof Bundle) {
                values.put(key, describe((Bundle) value).toString());
            } else if (value instanceof Bitmap) {
                values.put(key, ((Bitmap) value).getWidth() + "x" + ((Bitmap) value).getHeight() + " image");
            } else if (value instanceof double[]) {
                values.put(key, Arrays.toString((double[]) value));
            } else {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }
}
