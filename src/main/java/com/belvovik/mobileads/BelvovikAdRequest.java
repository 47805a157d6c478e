/*
 * Performs one ad fetch on an AsyncTask that the constructor starts. doInBackground runs on a
 * worker thread: it opens an HTTP connection to the joined URL, keeps the status in mStatus and
 * parses the body as JSON. onPostExecute then runs on the main thread and tells the listener
 * either the failure code or the ad's four fields. mStatus is written in the background and read
 * afterwards, so it carries the status across the two threads.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one ad as soon as it is constructed: a GET of the base URL followed by the query, on a
 * background task. A 200 answer is a JSON object {"url","html","refresh","video"}.
 */
class BelvovikAdRequest extends AsyncTask<String, Void, JSONObject> {

    /**
     * The failure code when no answer could be had or read.
     */
    static final int CONNECTION_FAILED = -1;

    final BelvovikRequestStatusListener mListener;
    /**
     * Ends as the HTTP status when a non-200 code was read (for example 404), or CONNECTION_FAILED
     * after any read or parse error.
     */
    int mStatus = CONNECTION_FAILED;

    BelvovikAdRequest(Context context, String baseUrl, String query, BelvovikRequestStatusListener listener) {

        mListener = listener;
        // No separator is added, so the query must already begin the way the URL expects.
        execute(baseUrl + query);
    }

    @Override
    protected JSONObject doInBackground(String... url) {

        HttpURLConnection urlConnection = null;

        try {

            urlConnection = (HttpURLConnection) new URL(url[0]).openConnection();
            mStatus = urlConnection.getResponseCode();

            // Any code other than 200 yields null with mStatus kept as that code; this includes
            // other 2xx codes.
            if (mStatus != 200) {
                BelvovikLog.logE(null, "Ad request failed with status " + mStatus);
                return null;
            }

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                body.append(line).append('\n');
            }
            reader.close();

            return new JSONObject(body.toString());

        } catch (IOException | JSONException e) {

            BelvovikLog.logE(null, "Ad request failed, error: " + e.toString());
            // Also overrides a 200 already stored, so a failed body read or bad JSON never reaches
            // the listener as status 200.
            mStatus = CONNECTION_FAILED;
            return null;

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject ad) {

        if (ad == null) {
            mListener.onRequestFailedListener(mStatus);
        } else {
            // Missing keys do not throw, because the opt getters fall back to their defaults.
            mListener.onRequestReadyListener(ad.optString("url"), ad.optString("html"), ad.optString("refresh"), ad.optBoolean("video"));
        }
    }
}
