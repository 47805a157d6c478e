/*
 * Base frame view for ads: loadAd validates the zone id on an AdRequest, has it build an
 * impression URL, and sends that URL to BELVOVIK_BASEURL through BelvovikAdRequest. Results return
 * through mRequestStatusListener, which stores the ad data, clears isLoading, notifies the
 * AdListener, then calls the onRequestReadyActions or onRequestFailedActions hook. isLoading
 * blocks overlapping requests, and together with mLoadHasBeenStarted and mLastLoadFailed it
 * decides isReady. Subclasses supply openAd, isLoadAllowed, destroy, pause and resume.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public abstract class BelvovikView extends FrameLayout {


    static String BELVOVIK_BASEURL = "https://mob.belvovik.com/";

    /**
     * Identifies this instance; the interstitial subclass appends it to its broadcast action
     * names.
     */
    int mCurrentHashCode = hashCode();
    AdListener mAdListener;
    boolean mLoadHasBeenStarted = false;
    boolean isLoading = false;
    boolean mLastLoadFailed = false;
    boolean mInitialCall = false;
    Context mContext;
    String mHtmlData;
    boolean mIsVideo;
    AdRequest mLastAdRequest;
    String mRefreshRateData;
    String mUrlData;
    String mZoneId;

    /**
     * Each generated URL starts a new request against BELVOVIK_BASEURL, and results come back
     * through mRequestStatusListener.
     */
    AdRequest.RequestUrlListener mUrlListener = new AdRequest.RequestUrlListener() {
        @Override
        public void onUrlGeneratedListener(String formattedUrl) {

            BelvovikLog.logD(null, "URL generated, will make request");

            new BelvovikAdRequest(mContext, BELVOVIK_BASEURL, formattedUrl, mRequestStatusListener);

        }
    };

    BelvovikRequestStatusListener mRequestStatusListener = new BelvovikRequestStatusListener() {
        @Override
        public void onRequestFailedListener(int code) {

            // A failure sets mLastLoadFailed, so isReady stays false until a later load succeeds.
            mLastLoadFailed = true;

            isLoading = false;

            BelvovikLog.logD(null, "The request failed");

            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(code);
            }

            onRequestFailedActions();

        }

        @Override
        public void onRequestReadyListener(String urlData, String htmlData, String refreshRateData, boolean isVideo) {

            mLastLoadFailed = false;

            isLoading = false;

            BelvovikLog.logD(null, "The request returned success");


            // The data is stored before the listener and the hook run, so openAd called from the
            // hook sees the new HTML.
            mUrlData = urlData;
            mHtmlData = htmlData;
            mRefreshRateData = refreshRateData;

            mIsVideo = isVideo;

            BelvovikLog.logD(null, "Returned url:  " + urlData);
            BelvovikLog.logD(null, "Returned html: " + htmlData);
            BelvovikLog.logD(null, "Returned refresh rate: " + refreshRateData);
            BelvovikLog.logD(null, "Returned is video? : " + isVideo);

            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }

            onRequestReadyActions();

        }
    };

    public BelvovikView(Context context) {

        super(context);
        mContext = context;
        init();

    }

    public BelvovikView(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;
        init();

    }

    public BelvovikView(String zoneId, Context context) {

        super(context);

        mZoneId = zoneId;
        mContext = context;

        init();

    }

    private void init() {

        mLoadHasBeenStarted = false;

        mCurrentHashCode = hashCode();

        // Enables WebView debugging, a process-wide setting, only on API 21 and later and only
        // when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mContext != null
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

            WebView.setWebContentsDebuggingEnabled(true);

        }


    }

    public abstract void destroy();

    AdRequest getLastAdRequest() {
        return mLastAdRequest;
    }

    public String getZoneId() {
        return this.mZoneId;
    }

    abstract boolean isLoadAllowed();

    public boolean isReady() {

        // Ready means a load was started, none is in flight and the last one succeeded; after a
        // failure, a new load in flight still gives false until it succeeds.
        return mLoadHasBeenStarted && !isLoading && !mLastLoadFailed;
    }

    public void loadAd() {

        mLoadHasBeenStarted = true;

        // One AdRequest is reused across loads, and the zone id is copied in each time, so
        // setZoneId takes effect on the next load.
        if (mLastAdRequest == null) {
            mLastAdRequest = new AdRequest(mContext);
        }

        mLastAdRequest.setZoneId(mZoneId);

        loadAd(mLastAdRequest);

    }

    void loadAd(AdRequest belvovikAdRequest) {

        // The started flag is set even when the checks below reject the load.
        mLoadHasBeenStarted = true;

        // Order matters: an in-flight load is ignored silently, an invisible view or a null
        // request is only logged, and a bad zone id throws.
        if (isLoading) {
            // Already loading, nothing to do.

        } else if (getVisibility() != View.VISIBLE) {
            BelvovikLog.logE(null, "Trying to load an ad on an invisible view.");

        } else if (belvovikAdRequest == null) {
            BelvovikLog.logE(null, "Trying to load with null AdRequest.");

        } else if (belvovikAdRequest.getZoneId() == null) {
            throw new IllegalArgumentException("Invalid Zone ID : null.");

        } else if (belvovikAdRequest.getZoneId().isEmpty()) {
            throw new IllegalArgumentException("Invalid Zone ID : empty.");

        } else {
            try {
                // The zone id must parse as a long, so "123" passes while "12a" throws
                // IllegalArgumentException.
                Long.parseLong(belvovikAdRequest.getZoneId());
            } catch (java.lang.NumberFormatException e) {
                throw new IllegalArgumentException("Invalid Zone ID : not a number.");
            }

            if (belvovikAdRequest.shouldSetListener()) {
                belvovikAdRequest.setUrlListener(mUrlListener);
            }

            BelvovikLog.logD(null, "Start loading ad...");

            // Set before the URL is prepared, so any loadAd during the request is ignored until a
            // status callback clears it.
            isLoading = true;

            mLastAdRequest = belvovikAdRequest;

            mLastAdRequest.prepareImpressionURL();

            onLoadActions();

        }
    }

    void onLoadActions() {

        BelvovikLog.logD(null, "...on load actions");

    }

    /**
     * No-op by default; subclasses can react to a failed load here.
     */
    void onRequestFailedActions() {
    }

    void onRequestReadyActions() {

        // By default a successful load shows the ad at once; BelvovikInterstitial overrides this
        // to wait for showAd.
        openAd();

    }

    abstract void openAd();

    public abstract void pause();

    public abstract void resume();

    public void setAdListener(AdListener belvovikAdListener) {

        mAdListener = belvovikAdListener;
    }

    public void setZoneId(String zoneId) {

        mZoneId = zoneId;
    }

    public interface AdListener {

        void onAdClosed();

        void onAdFailedToLoad(int errorCode);

        void onAdLeftApplication();

        void onAdLoaded();

        void onAdOpened();
    }
}
