/*
 * Tests the config parser end to end against a local HTTP server that serves files from an
 * in-memory map and records the Cache-Control header of the last request for each path. Each test
 * starts a load with load(), which idles the main looper until the listener reports, and then
 * checks the resulting bundles, the Parse credentials or the recorded headers. The sample config
 * comes from examples/ and has its base URL rewritten so that its nested image URLs reach this
 * server.
 */
package com.brivalor.tritonapp.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Debug;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Loads configs served by a local HTTP server, the sample of examples/ among them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest {

    /**
     * Response bodies keyed by request path, such as "/logo.png"; paths that are not present get a
     * 404.
     */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /**
     * Cache-Control request header by path; a later request to the same path overwrites the
     * earlier one.
     */
    private final Map<String, String> mCacheControls = new HashMap<>();
    private HttpServer mServer;
    private String mBaseUrl;
    private Context mContext;
    private AppConfigParser mParser;
    private Boolean mSucceeded;


    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back for mBaseUrl.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mCacheControls.put(path, exchange.getRequestHeaders().getFirst("Cache-Control"));
            byte[] body = mFiles.get(path);
            // A length of -1 sends a 404 with no body, which makes getInputStream throw in
            // openUrl, so the parse fails.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";

        String sample = new String(Files.readAllBytes(Paths.get("examples/app_config.json")), StandardCharsets.UTF_8);
        // Points the sample's URLs at this server instead of the fixed address they are written
        // with.
        serve("app_config.json", sample.replace("http://127.0.0.1:8000/", mBaseUrl));
        mFiles.put("/logo.png", Files.readAllBytes(Paths.get("examples/logo.png")));

        mContext = RuntimeEnvironment.getApplication();
        mParser = new AppConfigParser(mContext);
        mParser.setOnParseListener(new Parser.OnParseListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                mSucceeded = true;
            }

            @Override
            public void onParseFailure(Parser parser, Exception error) {
                mSucceeded = false;
            }
        });
    }


    @After
    public void tearDown() {
        mServer.stop(0);
        // The debug flag is static, so it is reset here to keep one test's setting out of the
        // next.
        Debug.setDebugMode(false);
    }


    private void serve(String name, String content) {
        mFiles.put("/" + name, content.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Loads the named file and tells whether the listener heard of a success.
     */
    private boolean load(String name) throws InterruptedException {
        // Cleared first so that the result from a previous load is not read as the answer to this
        // one.
        mSucceeded = null;
        mParser.parse(mBaseUrl + name);
        // Waits at most 1000 passes of 10 ms, about ten seconds, before giving up.
        for (int i = 0; mSucceeded == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull("listener not told", mSucceeded);
        return mSucceeded;
    }


    @Test
    public void loadsTheSampleAppConfig() throws Exception {
        assertTrue(load("app_config.json"));

        Bundle config = mParser.getAppConfig();
        assertFalse(config.getBoolean("ForceAppUninstall", true));
        assertEquals(12, config.getInt("MinVersionCode"));
        assertEquals("support@example.com", config.getString("SupportEmail"));
        assertEquals(mBaseUrl + "privacy.html", config.getString("PrivacyPolicyUrl"));
        assertEquals(48, ((Bitmap) config.getParcelable("Image")).getWidth());
        assertEquals("dcr", config.getBundle("Nielsen").getString("ReleaseSfCode"));
        assertTrue(config.getBoolean("ShowSleepTimer"));

        Bundle defaultStation = config.getBundle("DefaultStation");
        assertEquals("Brivalor Radio", defaultStation.getString("DisplayName"));
        assertFalse(defaultStation.containsKey("Mount"));
        assertFalse(defaultStation.containsKey("Id"));
        assertEquals(Color.WHITE, defaultStation.getInt("PrimaryForegroundColor"));
        // The app image and the default station's image are expected to be separate objects.
        assertNotSame(defaultStation.getParcelable("Image"), config.getParcelable("Image"));

        ArrayList<Bundle> stations = config.getParcelableArrayList("Stations");
        assertEquals(2, stations.size());

        Bundle rock = stations.get(0);
        assertEquals("ROCKFM", rock.getString("Mount"));
        assertEquals("Brivalor Radio", rock.getString("Broadcaster"));
        assertEquals(98.5, rock.getDouble("Frequency"), 0);
        // No foreground colors are given for this station, so the black-or-white pick against its
        // colors is expected here.
        assertEquals(Color.BLACK, rock.getInt("PrimaryForegroundColor"));
        assertEquals(Color.WHITE, rock.getInt("SecondaryForegroundColor"));
        assertArrayEquals(new double[]{45.5, -73.56}, rock.getDoubleArray("Coordinates"), 0);
        assertEquals(48, ((Bitmap) rock.getParcelable("Image")).getHeight());
        assertEquals(1, rock.getStringArrayList("NewsUrls").size());

        Bundle talk = stations.get(1);
        assertTrue(talk.getBoolean("IsTalkRadio"));
        assertEquals(Color.parseColor("#1A237E"), talk.getInt("SecondaryColor"));
        // An explicitly given foreground color is kept rather than replaced by the black-or-white
        // pick.
        assertEquals(Color.parseColor("#FFC107"), talk.getInt("PrimaryForegroundColor"));
        assertArrayEquals(new double[]{46.81, -71.21}, talk.getDoubleArray("Coordinates"), 0);
        assertEquals(2, talk.getStringArrayList("NewsUrls").size());

        // openUrl divides the maximum age in milliseconds by 1000, so 3600 seconds means 3,600,000
        // ms (one hour) for the config, and 604800 means seven days for images.
        assertEquals("max-age=3600", mCacheControls.get("/app_config.json"));
        assertEquals("max-age=604800", mCacheControls.get("/logo.png"));
    }


    @Test
    public void keepsTheParseCredentialsAndClearsThemWhenMissing() throws Exception {
        assertTrue(load("app_config.json"));
        assertEquals("sample-app-id", ParseUtil.getAppId(mContext));
        assertEquals("sample-client-key", ParseUtil.getClientKey(mContext));

        // ParseAppId is present but ParseClientKey is not; the assertions below expect both stored
        // values to be cleared anyway.
        serve("no_parse.json", "{\"ParseAppId\": \"other-app-id\", \"Stations\": []}");
        assertTrue(load("no_parse.json"));
        assertNull(ParseUtil.getAppId(mContext));
        assertNull(ParseUtil.getClientKey(mContext));
    }


    @Test
    public void failedLoadsReportFailureAndKeepTheLastConfig() throws Exception {
        // A 404 reaches onParseFailure, and syncTaskData is never called, so there is still no
        // config.
        assertFalse(load("missing.json"));
        assertNull(mParser.getAppConfig());

        assertTrue(load("app_config.json"));
        Bundle config = mParser.getAppConfig();

        serve("no_stations.json", "{\"SupportEmail\": \"other@example.com\"}");
        // A config without Stations is expected to fail, and because a failure skips syncTaskData,
        // the previous bundle stays the same object.
        assertFalse(load("no_stations.json"));
        assertSame(config, mParser.getAppConfig());
    }


    @Test
    public void disabledApplicationGivesNoConfig() throws Exception {
        serve("disabled.json", "{\"Enabled\": false, \"Stations\": []}");
        // The load counts as a success, yet a disabled config leaves getAppConfig() returning
        // null.
        assertTrue(load("disabled.json"));
        assertNull(mParser.getAppConfig());
    }


    @Test
    public void invalidStationValuesKeepTheDefaults() throws Exception {
        // Each station value is invalid in a different way: a URL that does not match WEB_URL, a
        // color that parseColor rejects, a coordinate that is not a Number, and an image URL that
        // returns 404. Each put helper skips such a value, so the defaults from
        // StationsDefaultValues remain. A JSON null for Nielsen fails hasKey and is skipped as
        // well.
        serve("invalid.json", "{\"Nielsen\": null, \"StationsDefaultValues\": {\"AdBannerUrl\": \"" + mBaseUrl + "banner\","
                + " \"ColorPrimary\": \"#FF0000\", \"Coordinates\": [1, 2], \"LogoUrl\": \"" + mBaseUrl + "logo.png\"},"
                + " \"Stations\": [{\"AdBannerUrl\": \"not a url\", \"ColorPrimary\": \"reddish\","
                + " \"Coordinates\": [\"north\", 2], \"LogoUrl\": \"" + mBaseUrl + "missing.png\"}]}");
        assertTrue(load("invalid.json"));

        Bundle station = mParser.getAppConfig().<Bundle>getParcelableArrayList("Stations").get(0);
        assertEquals(mBaseUrl + "banner", station.getString("AdBannerUrl"));
        assertEquals(Color.RED, station.getInt("PrimaryColor"));
        assertArrayEquals(new double[]{1, 2}, station.getDoubleArray("Coordinates"), 0);
        assertNotNull(station.getParcelable("Image"));
        // With no image of its own, the app takes the default station's logo
        assertNotNull(mParser.getAppConfig().getParcelable("Image"));
    }


    @Test
    public void debugModeAsksForAFreshConfig() throws Exception {
        Debug.setDebugMode(true);
        assertTrue(load("app_config.json"));
        // In debug mode the config request is expected to ask caches for a copy no older than zero
        // seconds.
        assertEquals("max-age=0", mCacheControls.get("/app_config.json"));
    }
}
