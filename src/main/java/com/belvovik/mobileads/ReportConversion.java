/*
 * Sends a single request to the first URL argument on an AsyncTask background thread and logs
 * whether the response status was 200. An IOException is logged instead of thrown, and the
 * connection is disconnected in the finally block whenever it was opened.
 */
package com.belvovik.mobileads;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class ReportConversion extends AsyncTask<String, Void, Void> {

    BelvovikConversionTracker tracker;

    ReportConversion(BelvovikConversionTracker tracker){

        this.tracker = tracker;

    }

    @Override
    protected Void doInBackground(String... url) {

        HttpURLConnection urlConnection=null;

        try {

            // Keep-alive is turned off on old API levels before the connection opens.
            BelvovikConversionTracker.disableConnectionReuseIfNecessary();

            BelvovikLog.logD(null, "Result: " + url[0]);

            URL urlForConnection = new URL(url[0]);
            urlConnection = (HttpURLConnection) urlForConnection.openConnection();

            // Reading the response message sends the request; the status code below comes from
            // that same response.
            BelvovikLog.logD(null, "Install tracker: " + urlConnection.getResponseMessage());

            // Any status other than 200, such as 204, is logged as a failure.
            if (urlConnection.getResponseCode()==200){
                BelvovikLog.logD(null, "Conversion tracked");
            } else {
                BelvovikLog.logE(null, "Conversion tracking failed: bad response");

            }
        } catch (IOException e) {

            BelvovikLog.logE(null, "Install tracker: Conversion tracking failed, error: " + e.toString() );

        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }
}
