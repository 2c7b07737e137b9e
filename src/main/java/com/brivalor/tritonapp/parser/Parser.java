package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a document from a URL in the background and hands the parsed data to the subclass.
 */
public abstract class Parser {

    /**
     * Told on the main thread how a load ended.
     */
    public interface OnParseListener {
        void onParseSuccess(Parser parser);

        void onParseFailure(Parser parser, Exception error);
    }


    private final Context mContext;
    private OnParseListener mListener;


    public Parser(Context context) {
        mContext = context;
    }


    public Context getContext() {
        return mContext;
    }


    public void setOnParseListener(OnParseListener listener) {
        mListener = listener;
    }


    /**
     * Starts loading the document at the given URL.
     */
    public void parse(String url) {
        // Each call starts its own task, and each task reports to syncTaskData and the listener on
        // its own.
        createParserAsyncTask().execute(url);
    }


    /**
     * Creates the task that parses the fetched document.
     */
    protected abstract ParserTask createParserAsyncTask();


    /**
     * Receives, on the main thread, the data that a successful load parsed.
     */
    protected abstract void syncTaskData(Bundle parsedData);


    /**
     * How long, in milliseconds, an HTTP cache may keep the document.
     */
    protected abstract long getHttpCacheMaxAge();


    /**
     * Task that fetches the document and parses it in the background.
     */
    protected static abstract class ParserTask extends AsyncTask<String, Void, Bundle> {

        private final Parser mParser;
        /**
         * Set in the background and read in onPostExecute. When it is non-null the load failed,
         * whatever doInBackground returned.
         */
        private Exception mError;


        public ParserTask(Parser parser) {
            mParser = parser;
        }


        protected abstract String getTag();


        /**
         * Parses the fetched document; runs in the background.
         */
        protected abstract Bundle doInBackgroundParse(String document) throws Exception;


        protected Context getContext() {
            return mParser.getContext();
        }


        /**
         * Opens the URL, asking caches for a copy no older than maxAge milliseconds.
         */
        protected InputStream openUrl(String url, long maxAge) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // maxAge is in milliseconds and the header takes seconds. For example, 3600000 becomes
            // max-age=3600, and 999 becomes max-age=0.
            connection.setRequestProperty("Cache-Control", "max-age=" + maxAge / 1000);
            // Throws on an HTTP error status
            return connection.getInputStream();
        }


        @Override
        protected Bundle doInBackground(String... urls) {
            // Only the first URL is fetched; parse always passes exactly one.
            try (InputStream in = openUrl(urls[0], mParser.getHttpCacheMaxAge())) {
                ByteArrayOutputStream document = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    document.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return doInBackgroundParse(document.toString("UTF-8"));
            } catch (Exception e) {
                // Every exception, parse errors included, is kept for onPostExecute instead of
                // escaping the background thread.
                mError = e;
                return null;
            }
        }


        @Override
        protected void onPostExecute(Bundle parsedData) {
            if (mError == null) {
                // This runs before the success callback, so the listener already sees the new
                // data. On failure it isn't called, and the subclass keeps its last data.
                // parsedData is null when doInBackgroundParse returned null.
                mParser.syncTaskData(parsedData);
                if (mParser.mListener != null) {
                    mParser.mListener.onParseSuccess(mParser);
                }
            } else if (mParser.mListener != null) {
                mParser.mListener.onParseFailure(mParser, mError);
            }
        }
    }
}
