/*
 * Stand-in for the MRAID renderer's view (a renderer, not rebuilt): a plain WebView showing the
 * ad's HTML with the HTMLTemplate script. The ad's navigation to mraid://open?url=... reaches the
 * native feature listener, mraid://close the view listener.
 */
package org.nexage.sourcekit.mraid;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MRAIDView extends WebView {

    private final MRAIDViewListener viewListener;
    private final MRAIDNativeFeatureListener nativeFeatureListener;

    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
                     MRAIDViewListener viewListener, MRAIDNativeFeatureListener nativeFeatureListener,
                     boolean isInterstitial, boolean isVideo) {
        super(context);
        this.viewListener = viewListener;
        this.nativeFeatureListener = nativeFeatureListener;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(!isVideo);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleMraidUrl(url);
            }
        });
        loadDataWithBaseURL(baseUrl, "<script>" + TextUtils.join("", HTMLTemplate.javascript_parts) + "</script>" + data,
                "text/html", "UTF-8", null);
        // The HTML is local: the view counts as loaded once it has it
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MRAIDView.this.viewListener.mraidViewLoaded(MRAIDView.this);
            }
        });
    }

    private boolean handleMraidUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"mraid".equals(uri.getScheme())) {
            return false;
        }
        if ("open".equals(uri.getHost())) {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(uri.getQueryParameter("url"));
        } else if ("close".equals(uri.getHost())) {
            viewListener.mraidViewClose(this);
        }
        return true;
    }
}
