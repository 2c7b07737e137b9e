/*
 * Turns the app configuration JSON into an Android Bundle on a background task built by
 * createParserAsyncTask, then receives the result through syncTaskData into mAppConfig, which
 * getAppConfig returns. Inside the task, parseApplication reads application flags, images and
 * URLs, writes the Parse credentials to preferences through ParseUtil, and adds Nielsen arguments
 * and custom data. It then builds a shared "StationsDefaultValues" bundle that seeds both the
 * default station and every entry of "Stations", so per-station keys override the shared ones. A
 * missing or disabled root gives a null config.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;

import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigParser extends JsonParser {
    /**
     * Computed in int arithmetic: 60*60*1000*24*7 = 604,800,000 ms, below the int limit of about
     * 2.147 billion, so it does not overflow before being widened to long.
     */
    private static final long IMAGES_HTTP_CACHE_MAX_AGE = 60 * 60 * 1000 * 24 * 7; // 1 week
    /**
     * Null until syncTaskData runs, and stays null when the root object was disabled.
     */
    private Bundle mAppConfig;


    public AppConfigParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new AppConfigParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle parsedData) {
        // The value is whatever doInBackgroundJsonParse returned, which may be null.
        mAppConfig = parsedData;
    }


    @Override
    protected long getHttpCacheMaxAge() {
        // Zero max age in debug mode; otherwise 1000*60*60 = 3,600,000 ms, one hour, much shorter
        // than the one-week image cache.
        return Debug.isDebugMode() ? 0 : 1000 * 60 * 60;
    }


    public Bundle getAppConfig() {
        return mAppConfig;
    }


    /**
     * Task that asynchronously parse the JSON file.
     */
    protected static class AppConfigParserTask extends JsonParserTask {

        public AppConfigParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag("AppConfigParserTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // The root object itself is the application object, so its "Enabled" key gates the
            // whole config.
            return parseApplication(rootJsonObj);
        }


        /**
         * Retrieves the "Enabled" state on an optional "Enabled" key.
         *
         * @param jsonObj
         * @return
         * @throws org.json.JSONException
         */
        private boolean isEnabled(JSONObject jsonObj) throws JSONException {
            // A null object counts as disabled, a missing key counts as enabled, and a present key
            // uses its value: {} gives true and {"Enabled":false} gives false. getBoolean throws
            // JSONException if the value cannot be read as a boolean.
            return (jsonObj != null && (!jsonObj.has("Enabled") || jsonObj.getBoolean("Enabled") == true));
        }


        private Bundle parseApplication(JSONObject appJsonObj) throws JSONException {

            Bundle appConfig = null;
            if ((appJsonObj != null) && isEnabled(appJsonObj)) {

                appConfig = new Bundle();

                // Several JSON keys are stored under different bundle names, for example
                // "UninstallApp" becomes "ForceAppUninstall".
                putBooleanInBundle(appJsonObj, "UninstallApp", appConfig, "ForceAppUninstall");
                putImageFromUrlInBundle(appJsonObj, "ImageUrl", appConfig, "Image", IMAGES_HTTP_CACHE_MAX_AGE);
                putIntInBundle(appJsonObj, "AndroidMinVersionCode", appConfig, "MinVersionCode");
                putStringInBundle(appJsonObj, "AndroidAppReplaced", appConfig, "AppReplaced");
                putStringInBundle(appJsonObj, "PrivacyPolicyVersion", appConfig, "PrivacyPolicyVersion");
                putStringInBundle(appJsonObj, "SupportEmail", appConfig, "SupportEmail");
                putStringInBundle(appJsonObj, "GoogleAnalyticsID", appConfig, "GoogleAnalyticsID");
                putUrlInBundle(appJsonObj, "PrivacyPolicyUrl", appConfig, "PrivacyPolicyUrl");

                // Parse- specific
                {
                    String parseAppId = getString(appJsonObj, "ParseAppId");
                    String parseClientKey = getString(appJsonObj, "ParseClientKey");
                    // The credentials go to shared preferences rather than into the bundle.
                    // ParseUtil stores them only when both are non-empty, and otherwise removes
                    // both stored values.
                    ParseUtil.saveParseInfo(getContext(), parseAppId, parseClientKey);
                }

                // Nielsen SDK arguments
                JSONObject nielsenObj = getJsonObject(appJsonObj, "Nielsen");
                // Null when the "Nielsen" object is null or disabled, and then no "Nielsen" key is
                // written.
                Bundle nielsen = parseNielsen(nielsenObj);
                if (nielsen != null) {
                    appConfig.putBundle("Nielsen", nielsen);
                }

                // Custom data (json list of key / values )
                parseCustomData(appJsonObj, appConfig);

                // Stations default values
                JSONObject defaultStationValuesObj = getJsonObject(appJsonObj, "StationsDefaultValues");
                // Parsed without defaults of its own. Null when the object is null or disabled, in
                // which case stations start from empty bundles.
                Bundle defaultStationValues = parseStation(defaultStationValuesObj);

                // Default station values
                JSONObject defaultStationJsonObj = getJsonObject(appJsonObj, "DefaultStation");
                // Never null: parseDefaultStation falls back to a copy of the defaults or to an
                // empty bundle.
                Bundle initialStation = parseDefaultStation(defaultStationJsonObj, defaultStationValues);
                appConfig.putBundle("DefaultStation", initialStation);

                // Stations list
                JSONArray jsonArray = appJsonObj.getJSONArray("Stations");
                // "Stations" is required, because getJSONArray on the previous line throws
                // JSONException when the key is absent and aborts the whole parse. Disabled
                // stations are dropped from the list.
                ArrayList<Bundle> stationList = parseStationList(jsonArray, defaultStationValues);
                appConfig.putParcelableArrayList("Stations", stationList);

                // Normalize the whole app config
                AppConfigBundle.normalize(appConfig);
            }

            // Null when the root object is null or disabled.
            return appConfig;
        }


        private Bundle parseNielsen(JSONObject jsonObj) throws JSONException {

            Bundle nielsenArgs = null;
            if (isEnabled(jsonObj)) {
                nielsenArgs = new Bundle();

                putStringInBundle(jsonObj, "DebugAppId", nielsenArgs, "DebugAppId");
                putStringInBundle(jsonObj, "DebugSfCode", nielsenArgs, "DebugSfCode");
                putStringInBundle(jsonObj, "ReleaseAppId", nielsenArgs, "ReleaseAppId");
                putStringInBundle(jsonObj, "ReleaseSfCode", nielsenArgs, "ReleaseSfCode");
            }

            return nielsenArgs;
        }


        /**
         * Each element must be a JSON object, or getJSONObject throws. Every station is built from
         * its own copy of defaultValues, normalized, and kept only if enabled, so the result can
         * be shorter than the array.
         */
        private ArrayList<Bundle> parseStationList(JSONArray stationJsonArray, Bundle defaultValues) throws JSONException {

            ArrayList<Bundle> stationList = null;

            if (stationJsonArray != null) {

                stationList = new ArrayList<Bundle>();

                for (int i = 0, STATION_COUNT = stationJsonArray.length(); i < STATION_COUNT; i++) {

                    JSONObject stationObj = stationJsonArray.getJSONObject(i);

                    Bundle station = parseStation(stationObj, defaultValues);
                    if (station != null) {

                        // Normalize
                        StationBundle.normalize(station);

                        // Add to list
                        stationList.add(station);
                    }
                }
            }

            return stationList;
        }


        /**
         * Put a list of valid urls in the specified bundle.
         */
        public void putUrlArrayListInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

            if (hasKey(parentObj, jsonKey)) {
                JSONArray jsonArray = parentObj.getJSONArray(jsonKey);
                int LENGTH = jsonArray.length();
                if (LENGTH != 0) {
                    ArrayList<String> urls = new ArrayList<String>();
                    for (int i = 0; i < LENGTH; i++) {
                        String urlString = jsonArray.getString(i);
                        if (Patterns.WEB_URL.matcher(urlString).matches()) {
                            urls.add(urlString);
                        }
                    }
                    bundle.putStringArrayList(bundleKey, urls);
                }
            }
        }


        /**
         * Put a value into a one item urls list. If the url is not referencing a valid http address, do not put in bundle.
         */
        public void putUrlToUrlArrayInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            // The single URL is wrapped in a one-element list so it shares the bundle type used
            // for URL arrays. An invalid value leaves any earlier or default value in place.
            if (hasKey(parentObj, jsonKey)) {
                String urlString = parentObj.getString(jsonKey);
                if (Patterns.WEB_URL.matcher(urlString).matches()) {
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(urlString);
                    bundle.putStringArrayList(bundleKey, urls);
                }
            }
        }


        private Bundle parseDefaultStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException {

            // The station itself is reused when it is present and enabled. Otherwise it falls back
            // to the shared defaults.
            Bundle station = parseStation(stationJsonObj, defaultValues);
            if (station == null) {
                if (defaultValues == null) {
                    station = new Bundle();
                } else {
                    // A copy is made because defaultValues is also the seed for every station in
                    // the list and must not pick up the removals below.
                    station = new Bundle(defaultValues);
                }
            }

            // ID and Mount are excluded for default station: those fields are specifics from app stations.
            station.remove("Mount");
            station.remove("Id");

            // Normalization runs only after "Id" and "Mount" are removed, so it sees the bundle
            // without them.
            StationBundle.normalize(station);

            return station;
        }


        private Bundle parseStation(JSONObject jsonObj) throws JSONException {
            return parseStation(jsonObj, null);
        }


        /**
         * Returns null for a null or disabled object. Otherwise each put call overwrites the
         * seeded default only when its JSON key is present, so the later calls win where two keys
         * target the same bundle key.
         */
        private Bundle parseStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException {

            Bundle bundle = null;

            if ((stationJsonObj != null) && isEnabled(stationJsonObj)) {

                if (defaultValues == null) {
                    bundle = new Bundle();
                } else {
                    // A fresh copy per station keeps one station's values from leaking into the
                    // shared defaults or into other stations.
                    bundle = new Bundle(defaultValues);
                }

                // Talk radio and feeds
                putBooleanInBundle(stationJsonObj, "IsTalkRadio", bundle, "IsTalkRadio");
                // "NewsUrls" and "PodcastUrls" are written again further down from the array keys
                // of the same names. When both forms are present with valid URLs, the array form
                // replaces the single feed URL.
                putUrlToUrlArrayInBundle(stationJsonObj, "NewsFeedUrl", bundle, "NewsUrls");
                putUrlToUrlArrayInBundle(stationJsonObj, "PodcastFeedUrl", bundle, "PodcastUrls");

                // Theme colors
                putBooleanInBundle(stationJsonObj, "isTalkRadio", bundle, "IsTalkRadio");
                putColorInBundle(stationJsonObj, "ColorPrimary", bundle, "PrimaryColor");
                putColorInBundle(stationJsonObj, "ColorPrimaryForeground", bundle, "PrimaryForegroundColor");
                putColorInBundle(stationJsonObj, "ColorSecondary", bundle, "SecondaryColor");
                putColorInBundle(stationJsonObj, "ColorSecondaryForeground", bundle, "SecondaryForegroundColor");

                // Coordinates
                putDoubleCoordInBundle(stationJsonObj, "Coordinates", bundle, "Coordinates");

                // Images
                putImageFromUrlInBundle(stationJsonObj, "DefaultCoverArtUrl", bundle, "DefaultCoverArt", IMAGES_HTTP_CACHE_MAX_AGE);
                putImageFromUrlInBundle(stationJsonObj, "LogoUrl", bundle, "Image", IMAGES_HTTP_CACHE_MAX_AGE);

                // Other numerics
                putIntInBundle(stationJsonObj, "NielsenType", bundle, "NielsenType");
                putIntInBundle(stationJsonObj, "StreamId", bundle, "StreamId");
                putIntInBundle(stationJsonObj, "TapCsegid", bundle, "TapCsegid");

                // Strings
                putStringInBundle(stationJsonObj, "Broadcaster", bundle, "Broadcaster");
                putStringInBundle(stationJsonObj, "City", bundle, "City");
                putStringInBundle(stationJsonObj, "Country", bundle, "Country");
                putStringInBundle(stationJsonObj, "Description", bundle, "Description");
                putStringInBundle(stationJsonObj, "DfpId", bundle, "DfpId");
                putStringInBundle(stationJsonObj, "DisplayName", bundle, "DisplayName");
                putStringInBundle(stationJsonObj, "Genre", bundle, "Genre");
                putStringInBundle(stationJsonObj, "Id", bundle, "Id");
                putStringInBundle(stationJsonObj, "Language", bundle, "Language");
                putStringInBundle(stationJsonObj, "Mount", bundle, "Mount");
                putStringInBundle(stationJsonObj, "TapBanners", bundle, "TapBanners");
                putStringInBundle(stationJsonObj, "Transport", bundle, "Transport");

                // Urls
                putUrlInBundle(stationJsonObj, "AdBannerUrl", bundle, "AdBannerUrl");
                putUrlInBundle(stationJsonObj, "OnDemandAdsUrl", bundle, "OnDemandAdsUrl");
                // Runs after the single-URL feed keys, so a non-empty array here overrides them.
                putUrlArrayListInBundle(stationJsonObj, "NewsUrls", bundle, "NewsUrls");
                putUrlArrayListInBundle(stationJsonObj, "PodcastUrls", bundle, "PodcastUrls");

                // Custom data (json list of key / values )
                parseCustomData(stationJsonObj, bundle);
            }

            return bundle;
        }


        private void parseCustomData(JSONObject jsonObj, Bundle outputBundle) throws JSONException {

            // Custom data runs last in both callers, so a custom key with the same name as a
            // parsed key overwrites it in the output bundle. Callers only pass non-null objects
            // here.
            if (jsonObj.has("CustomData")) {
                JSONObject configJsonObj = jsonObj.getJSONObject("CustomData");
                Assert.assertNotNull(getTag(), configJsonObj);
                JSONArray configKeys = configJsonObj.names();

                // JSONObject.names() returns null for an empty object, which is why the count
                // defaults to zero.
                int configKeyCount = 0;
                if (configKeys != null) {
                    configKeyCount = configKeys.length();
                }

                for (int i = 0; i < configKeyCount; ++i) {
                    String configKey = (String) configKeys.get(i);
                    Object configValue = configJsonObj.get(configKey);
                    // Keeps the parsed Java type. For {"a":1,"b":1.5,"c":[1]}, "a" becomes an int
                    // 1, "b" a double 1.5, and "c" falls to the last branch as the string "[1]".
                    // Nested objects and JSON null are also stored as their toString text.
                    if (configValue instanceof String) {
                        outputBundle.putString(configKey, (String) configValue);
                    } else if (configValue instanceof Boolean) {
                        outputBundle.putBoolean(configKey, (Boolean) configValue);
                    } else if (configValue instanceof Integer) {
                        outputBundle.putInt(configKey, (Integer) configValue);
                    } else if (configValue instanceof Double) {
                        outputBundle.putDouble(configKey, (Double) configValue);
                    } else if (configValue instanceof Long) {
                        outputBundle.putLong(configKey, (Long) configValue);
                    } else {
                        outputBundle.putString(configKey, configValue.toString());
                    }
                }
            }
        }
    }


}
