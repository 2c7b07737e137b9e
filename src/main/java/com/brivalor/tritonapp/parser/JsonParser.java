package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser of JSON documents.
 */
public abstract class JsonParser extends Parser {


    public JsonParser(Context context) {
        super(context);
    }


    /**
     * Task that turns the fetched text into a JSON object, with helpers to copy its values into
     * bundles. A "put" helper leaves the bundle as it is when the key is missing or null.
     */
    protected static abstract class JsonParserTask extends ParserTask {

        public JsonParserTask(Parser parser) {
            super(parser);
        }


        protected abstract Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException;


        @Override
        protected Bundle doInBackgroundParse(String document) throws JSONException {
            // Text that is not a JSON object throws JSONException here, and the task reports that
            // as a failed load.
            return doInBackgroundJsonParse(new JSONObject(document));
        }


        /**
         * Whether the key is there with a value other than JSON null.
         */
        protected boolean hasKey(JSONObject jsonObj, String key) {
            // isNull is true both for a missing key and for JSON null, so the getters and put
            // helpers below treat the two alike.
            return !jsonObj.isNull(key);
        }


        protected String getString(JSONObject jsonObj, String key) throws JSONException {
            return hasKey(jsonObj, key) ? jsonObj.getString(key) : null;
        }


        protected JSONObject getJsonObject(JSONObject jsonObj, String key) throws JSONException {
            // Throws JSONException when the value is there but is not an object.
            return hasKey(jsonObj, key) ? jsonObj.getJSONObject(key) : null;
        }


        protected void putStringInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                bundle.putString(bundleKey, jsonObj.getString(jsonKey));
            }
        }


        protected void putIntInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                // A value that can't be read as an int throws JSONException instead of being left
                // out, which fails the whole parse.
                bundle.putInt(bundleKey, jsonObj.getInt(jsonKey));
            }
        }


        protected void putBooleanInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                bundle.putBoolean(bundleKey, jsonObj.getBoolean(jsonKey));
            }
        }


        /**
         * Puts the string only when it is a valid web URL.
         */
        protected void putUrlInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            String url = getString(jsonObj, jsonKey);
            // A string that isn't a web URL is dropped, so any value already under bundleKey
            // stays, as a default would.
            if (url != null && Patterns.WEB_URL.matcher(url).matches()) {
                bundle.putString(bundleKey, url);
            }
        }


        /**
         * Puts a color such as "#FF8800" or "#80FF8800" as an int; one that does not parse is left out.
         */
        protected void putColorInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            String color = getString(jsonObj, jsonKey);
            if (color != null) {
                try {
                    // Unknown color text throws IllegalArgumentException. It is caught so that one
                    // bad color doesn't fail the parse and any earlier value stays.
                    bundle.putInt(bundleKey, Color.parseColor(color));
                } catch (IllegalArgumentException e) {
                    Log.w(getTag(), "Invalid color " + jsonKey + ": " + color);
                }
            }
        }


        /**
         * Puts an array of two numbers, latitude then longitude, as a double[].
         */
        protected void putDoubleCoordInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            // The opt methods don't throw, so a malformed coordinate is simply left out.
            JSONArray coord = jsonObj.optJSONArray(jsonKey);
            if (coord != null && coord.length() == 2
                    && coord.opt(0) instanceof Number && coord.opt(1) instanceof Number) {
                bundle.putDoubleArray(bundleKey, new double[]{coord.optDouble(0), coord.optDouble(1)});
            }
        }


        /**
         * Fetches the image at the URL and puts it as a Bitmap; one that can't be loaded is left out.
         *
         * @param maxAge how long, in milliseconds, an HTTP cache may keep the image
         */
        protected void putImageFromUrlInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey, long maxAge) throws JSONException {
            String url = getString(jsonObj, jsonKey);
            if (url != null && Patterns.WEB_URL.matcher(url).matches()) {
                // An HTTP error status or network failure ends in the IOException catch and leaves
                // the key out. The stream is closed either way.
                try (InputStream in = openUrl(url, maxAge)) {
                    // decodeStream gives null for data that is not a decodable image.
                    Bitmap image = BitmapFactory.decodeStream(in);
                    if (image != null) {
                        bundle.putParcelable(bundleKey, image);
                    } else {
                        Log.w(getTag(), "Image not decoded: " + url);
                    }
                } catch (IOException e) {
                    Log.w(getTag(), "Image not loaded: " + url, e);
                }
            }
        }
    }
}
