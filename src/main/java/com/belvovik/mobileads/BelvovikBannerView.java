/*
 * Shows a banner ad inside a frame layout and keeps reloading it on a timer. The public loadAd
 * only records the request until the first resume. Resume registers a local broadcast receiver for
 * browser close and leave-app events and then replays that deferred load; later loads must pass
 * isLoadAllowed. When the server response is ready, openAd replaces the child views with an MRAID
 * view sized by the size provider, and the refresh timer is usually started, its finish calling
 * loadAd again. Visibility changes, the enable flag, pause and resume drive the timer, and saved
 * state carries the ad data and timer values across view recreation.
 */
package com.belvovik.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.nexage.sourcekit.mraid.MRAIDView;
import org.nexage.sourcekit.mraid.MRAIDViewListener;
import org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class BelvovikBannerView extends BelvovikView {

    /**
     * Sentinel compared with the timer's publisher-set rate; when the publisher chose it and the
     * server sends no positive rate, onRequestReadyActions does not start the timer.
     */
    public static final int AUTO_REFRESH_RATE_FROM_SERVER = -1;
    public static final int DEFAULT_REFRESH_RATE = 60;
    public static final int MINIMUM_REFRESH_RATE = 30;

    /**
     * Static, so shared by every banner instance; init resets both to the public constants each
     * time any banner is constructed.
     */
    static int MINIMUM_REFRESH_RATE_TO_USE = MINIMUM_REFRESH_RATE;
    static int DEFAULT_REFRESH_RATE_TO_USE = DEFAULT_REFRESH_RATE;

    /**
     * Feature names handed to the native feature manager when a browser is opened; the static
     * block puts its single entry in.
     */
    static final ArrayList mSupportedNativeFeaturesList = new ArrayList();

    static {
        mSupportedNativeFeaturesList.add("inlineVideo");
    }

    /**
     * The ad currently on screen; openAd replaces it with a new instance each time it renders.
     */
    MRAIDView mraidView;
    /**
     * Held here rather than set on the frame; openAd attaches it to each new MRAID view, so a
     * listener set before the ad renders still applies.
     */
    View.OnClickListener mClickListener;
    AutoRefreshTimer mAutoRefreshTimer;
    AutoRefreshTimer.TimerListener mTimeOutListener;
    BelvovikBannerViewSizeProvider mBelvovikBannerViewSizeProvider = new BelvovikBannerViewSizeProvider();

    public BelvovikBannerView(Context context) {
        super(context);
        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");
        init();
    }

    /**
     * Takes the value of the first XML attribute named zone_id; if there is none, mZoneId keeps
     * whatever value the superclass left.
     */
    public BelvovikBannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");

        if(attributeSet != null) {
            for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
                String name = attributeSet.getAttributeName(i);
                if (name.equals("zone_id")) {
                    mZoneId = attributeSet.getAttributeValue(i);
                    break;
                }
            }
        }

        init();
    }

    public BelvovikBannerView(String mAdUnitId, Context context) {
        super(mAdUnitId, context);
        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");
        mZoneId = mAdUnitId;
        init();
    }

    /**
     * Sets mInitialCall so loadAd only records intent until resume, creates the timer whose finish
     * calls loadAd, and gives the timer the current visibility.
     */
    private void init() {
        BelvovikLog.logD("[BANNER]", "[INIT] -----------------------------------------------------");
        mInitialCall = true;

        MINIMUM_REFRESH_RATE_TO_USE = MINIMUM_REFRESH_RATE;
        DEFAULT_REFRESH_RATE_TO_USE = DEFAULT_REFRESH_RATE;

        mAutoRefreshTimer = new AutoRefreshTimer();
        mTimeOutListener = new AutoRefreshTimer.TimerListener() {
            @Override
            public void onTimerFinished() {
                BelvovikLog.logD("[BANNER]", "Timer finished. Will reload...");
                loadAd();
            }
        };

        mAutoRefreshTimer.setListener(mTimeOutListener);
        mAutoRefreshTimer.setViewVisibilityState(getVisibility() == View.VISIBLE);
    }

    @Override
    public void destroy() {
        // Stops the timer, clears the loading flag and unregisters the browser-event receiver.
        BelvovikLog.logD("[BANNER]", "[DESTROY] --------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is being destroyed...");
        mAutoRefreshTimer.stop();
        isLoading = false;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    @Override
    boolean isLoadAllowed() {
        // Loading is allowed after a failed load, or when the timer has neither time left nor is running
        boolean containsTimeLeft = mLastLoadFailed || (mAutoRefreshTimer.getTimeLeft() <= 0 && !mAutoRefreshTimer.isTimerRunning());
        // For example, a visible banner with refresh enabled whose timer still has 20 left is
        // refused unless the last load failed.
        return !isLoading && getVisibility() == View.VISIBLE && isAutoRefreshEnabled() && containsTimeLeft;
    }

    @Override
    public void loadAd() {

        BelvovikLog.logD("[BANNER]", "[LOAD AD] --------------------------------------------------");

        // Before the first resume only the intent is stored in mLoadHasBeenStarted; resume clears
        // mInitialCall and calls loadAd again, which then takes the else branch.
        if (mInitialCall) {
            mLoadHasBeenStarted = true;
            BelvovikLog.logD("[BANNER]", "It is first load, resume will handle it to make sure the state is kept.");
        }
        else {
            if (isLoadAllowed()) {
                BelvovikLog.logD("[BANNER]", "Will really load...");
                super.loadAd();
            }
        }
    }

    @Override
    void loadAd(AdRequest adRequest) {
        // Passes the request on first, then tells the timer whether the application has asked to
        // load.
        super.loadAd(adRequest);

        BelvovikLog.logD("[BANNER]", "[LOAD WITH REQ] --------------------------------------------");
        mAutoRefreshTimer.recordIntentionToLoad(mLoadHasBeenStarted);
    }

    @Override
    void onLoadActions() {
        super.onLoadActions();
        BelvovikLog.logD("[BANNER]", "[ON LOAD ACTIONS] ------------------------------------------");
        mAutoRefreshTimer.reset();
    }

    @Override
    void onRequestFailedActions() {
        BelvovikLog.logD("[BANNER]", "[ON REQ FAILED ACTIONS] ------------------------------------");
        // After a failed request the timer is forced to run for the default rate of 60, so its
        // listener retries through loadAd when it finishes.
        mAutoRefreshTimer.forceStartFor(DEFAULT_REFRESH_RATE_TO_USE);
    }

    @Override
    void onRequestReadyActions() {
        BelvovikLog.logD("[BANNER]", "[ON REQ READY ACTIONS] -------------------------------------");
        // A missing or non-numeric server value is logged and leaves refreshRate at 0 with refresh
        // disabled. Any rate below MINIMUM_REFRESH_RATE then becomes the default: "15", "0" and
        // "abc" all give 60, while "45" stays 45.
        boolean refreshEnabled = false;
        int refreshRate = 0;
        try {
            refreshRate = Integer.parseInt(mRefreshRateData);
             if(refreshRate > 0) {
                 refreshEnabled = true;
             }
        } catch (NumberFormatException e) {
            BelvovikLog.logE("[BANNER]", "Cannot parse refresh rate from server : " + mRefreshRateData + ". Reason : " + e.getLocalizedMessage());
        }

        if (refreshRate < MINIMUM_REFRESH_RATE) {
            refreshRate = DEFAULT_REFRESH_RATE_TO_USE;
        }

        openAd();

        // The timer is skipped only when the publisher chose AUTO_REFRESH_RATE_FROM_SERVER and the
        // server rate was not positive; in every other case it starts, so a server rate of 0 with
        // any other publisher setting still refreshes at the default 60.
        if (
                !((mAutoRefreshTimer.getAutoRefreshRateSetFromPub() == AUTO_REFRESH_RATE_FROM_SERVER) &&
                        !refreshEnabled)) {
            mAutoRefreshTimer.start(refreshRate);
        }
        else {
            BelvovikLog.logE("[BANNER]", "Auto refreshing will not start. AUTO REFRESH RATE FROM SERVER has been selected and the server has returned that the auto refreshing is disabled.");
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        BelvovikLog.logD("[BANNER]", "[RESTORE STATE] --------------------------------------------");
        // The parcelable must be the SavedState built by onSaveInstanceState, or the cast throws.
        // Ad data and timer values are put back first, so openAd can redraw the ad from the saved
        // HTML without a new request.
        SavedState savedState = (SavedState) parcelable;
        super.onRestoreInstanceState(savedState.getSuperState());
        mUrlData = savedState.urlData;
        mHtmlData = savedState.htmlData;
        mRefreshRateData = savedState.refreshRateData;

        mAutoRefreshTimer.overwriteTimeLeft(savedState.timeLeft);
        mAutoRefreshTimer.overwriteRate(savedState.rate);
        mAutoRefreshTimer.overwriteRateFromPub(savedState.rateFromPub);

        BelvovikLog.logD("[BANNER]", "time left: " + savedState.timeLeft);
        BelvovikLog.logD("[BANNER]", "rate: " + savedState.rate);
        BelvovikLog.logD("[BANNER]", "rate pub: " + savedState.rateFromPub);

        openAd();
    }

    @Override
    public Parcelable onSaveInstanceState() {

        BelvovikLog.logD("[BANNER]", "[SAVE STATE] -----------------------------------------------");
        Parcelable parcelable = super.onSaveInstanceState();
        // Stores the ad data and timer position so onRestoreInstanceState can redraw the same ad
        // and keep refreshing from the same point.
        SavedState savedState = new SavedState(parcelable);
        savedState.urlData = mUrlData;
        savedState.htmlData = mHtmlData;
        savedState.refreshRateData = mRefreshRateData;

        savedState.timeLeft = mAutoRefreshTimer.getTimeLeft();
        savedState.rate = mAutoRefreshTimer.getAutoRefreshRate();
        savedState.rateFromPub = mAutoRefreshTimer.getAutoRefreshRateSetFromPub();

        BelvovikLog.logD("[BANNER]", "time left: " + savedState.timeLeft);
        BelvovikLog.logD("[BANNER]", "rate: " + savedState.rate);
        BelvovikLog.logD("[BANNER]", "rate pub: " + savedState.rateFromPub);

        return savedState;
    }

    @Override
    void openAd() {
        BelvovikLog.logD("[BANNER]", "[OPEN AD] --------------------------------------------------");
        // Does nothing while a load is in flight. Otherwise all children are removed first, so at
        // most one MRAID view is shown; with null or empty HTML the frame is left empty and the
        // error is logged.
        if (!isLoading) {
            removeAllViews();
            if(mHtmlData != null && !mHtmlData.isEmpty()) {
                // Inline video is the only native feature requested for the rendered ad.
                String[] nativeList = new String[]{"inlineVideo"};
                mraidView = new MRAIDView(mContext, mUrlData, mHtmlData, nativeList, mraidViewListener, mraidNativeFeatureListener, false, false);
                // Full width, with a height in pixels scaled from the dp value the size provider
                // picks for this screen.
                FrameLayout.LayoutParams bannerSize = mBelvovikBannerViewSizeProvider.getBannerSize(mContext);
                addView(mraidView, bannerSize);
                mraidView.setOnClickListener(mClickListener);
            }
            else {
            BelvovikLog.logE("[BANNER]", "Error - cannot render Banner with missing HTML data returned from server. Data: " + mHtmlData);
            }
        }
    }

    @Override
    public void pause() {
        BelvovikLog.logD("[BANNER]", "[PAUSE] ----------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is pausing...");
        // Clearing isLoading keeps a load that was interrupted by the pause from blocking openAd
        // and isLoadAllowed later.
        mAutoRefreshTimer.pause();
        isLoading = false;
    }

    @Override
    public void resume() {

        BelvovikLog.logD("[BANNER]", "[RESUME] ---------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is resuming...");
        // The receiver is registered again on every resume because onReceive unregisters it after
        // one event. Both action names end with mCurrentHashCode, the same suffix onReceive
        // compares against.
        mAutoRefreshTimer.resume();
        isLoading=false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.nexage.sourcekit.mraid.MRAIDBrowser.closed" + mCurrentHashCode);
        filter.addAction("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode);

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, filter);

        // The first resume completes the deferred start: mInitialCall is cleared before loadAd
        // runs, so the call goes through isLoadAllowed instead of being deferred again.
        if(mInitialCall) {
            mInitialCall = false;

            if(mLoadHasBeenStarted) {
                loadAd();
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    public void setAutoRefreshRate(int rate) {
        BelvovikLog.logD("[BANNER]", "[SET RATE] -------------------------------------------------");
        mAutoRefreshTimer.setAutoRefreshRate(rate);
    }

    /**
     * Acts only when the flag actually changes, the application has called loadAd and the banner
     * is visible. Enabling resumes the timer when it has time left and otherwise calls loadAd,
     * which still checks isLoadAllowed; disabling pauses the timer.
     */
    public void setAutoRefreshEnabled(boolean shouldRefreshDataOnTimeout) {
        BelvovikLog.logD("[BANNER]", "[SET RATE ENABLED] -----------------------------------------");

        // Read before the timer is updated, since afterwards the old flag is gone.
        boolean changedState = mAutoRefreshTimer.getAutoRefreshEnabled() != shouldRefreshDataOnTimeout;
        mAutoRefreshTimer.setAutoRefreshEnabled(shouldRefreshDataOnTimeout);

        BelvovikLog.logD("[BANNER]", "Set auto refresh enabled: " + shouldRefreshDataOnTimeout);

        if (!mLoadHasBeenStarted) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume or start actions because there is no intention to load the banner from the application yet.");
        }
        else if(getVisibility() != VISIBLE) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume actions because the banner is not visible.");
        }
        else {
            boolean containsTimeLeft = mAutoRefreshTimer.hasTimeLeftToResume();

            BelvovikLog.logD("[BANNER]", "Will take 'on enable/disable' actions...");
            BelvovikLog.logD("[BANNER]", "- for PAUSE: " + (!shouldRefreshDataOnTimeout && containsTimeLeft && changedState) + " : (disabled) " + !shouldRefreshDataOnTimeout + " - (has time left) " + containsTimeLeft + " - (changed state) " + changedState);
            BelvovikLog.logD("[BANNER]", "- for RESUME: " + (shouldRefreshDataOnTimeout && changedState) + " : (enabled) " + shouldRefreshDataOnTimeout + " - (changed state) " + changedState);

            if (shouldRefreshDataOnTimeout && changedState && containsTimeLeft) {
                BelvovikLog.logD("[BANNER]", "...will resume.");
                mAutoRefreshTimer.resume();
            }
            else if (shouldRefreshDataOnTimeout && changedState) {
                BelvovikLog.logD("[BANNER]", "...will start.");
                loadAd();
            }
            else if (changedState) {
                BelvovikLog.logD("[BANNER]", "...will pause.");
                mAutoRefreshTimer.pause();
            }
            else {
                BelvovikLog.logD("[BANNER]", "...no actions.");
            }
        }
    }

    public int getAutoRefreshRate() {
        return mAutoRefreshTimer.getAutoRefreshRate();
    }

    public boolean isAutoRefreshEnabled() {
        return mAutoRefreshTimer.getAutoRefreshEnabled();
    }

    @Override
    public void setVisibility(int visibility) {

        // Read before super.setVisibility, since afterwards the old value is gone and a repeated
        // call with the same value could not be told apart.
        boolean changed = getVisibility() != visibility;
        super.setVisibility(visibility);

        BelvovikLog.logD("[BANNER]", "[SET VISIBILITY] -------------------------------------------");

        String vis = "UNKNOWN";
        switch (visibility) {
            case GONE:
                vis = "GONE";
                break;
            case VISIBLE:
                vis = "VISIBLE";
                break;
            case INVISIBLE:
                vis = "INVISIBLE";
                break;
        }

        BelvovikLog.logD("[BANNER]", "Setting visibility to: " + vis);

        // The timer learns the new visibility on every call, even when none of the branches below
        // acts.
        mAutoRefreshTimer.setViewVisibilityState(visibility == VISIBLE);

        // Same decision shape as setAutoRefreshEnabled: becoming visible resumes a timer with time
        // left or else loads, becoming hidden or gone pauses it, and setting the same visibility
        // again does nothing.
        if (!mLoadHasBeenStarted) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume or start actions because there is no intention to load the banner from the application yet.");
        }
        else if(!mAutoRefreshTimer.getAutoRefreshEnabled()) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume actions because the auto refresh option is disabled.");
        }
        else {
            boolean containsTimeLeft = mAutoRefreshTimer.hasTimeLeftToResume();

            BelvovikLog.logD("[BANNER]", "Will take 'on visibility changed' actions...");
            BelvovikLog.logD("[BANNER]", "- for PAUSE: " + (visibility != VISIBLE && containsTimeLeft && changed) + " : (not visible) " + (visibility != VISIBLE) + " - (has time left) " + containsTimeLeft + " - (changed visibility) " + changed);
            BelvovikLog.logD("[BANNER]", "- for RESUME: " + (visibility == VISIBLE && changed) + " : (visible) " + (visibility == VISIBLE) + " - (changed visibility) " + changed);

            if (visibility == VISIBLE && changed && containsTimeLeft) {
                BelvovikLog.logD("[BANNER]", "...will resume.");
                mAutoRefreshTimer.resume();
            }
            else if (visibility == VISIBLE && changed) {
                BelvovikLog.logD("[BANNER]", "...will start.");
                loadAd();
            }
            else if (changed) {
                BelvovikLog.logD("[BANNER]", "...will pause.");
                mAutoRefreshTimer.pause();
            }
            else {
                BelvovikLog.logD("[BANNER]", "...no actions.");
            }
        }
    }

    private MRAIDViewListener mraidViewListener = new MRAIDViewListener() {
        @Override
        public void mraidViewLoaded(MRAIDView view) {
        }

        @Override
        public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
            return false;
        }

        @Override
        public void mraidViewExpand(MRAIDView view) {
        }

        @Override
        public void mraidViewClose(MRAIDView view) {
        }
    };

    MRAIDNativeFeatureListener mraidNativeFeatureListener = new MRAIDNativeFeatureListener() {

        @Override
        public void mraidNativeFeatureCallTel(String url) {
        }

        @Override
        public void mraidNativeFeaturePlayVideo(String url) {
        }

        @Override
        public void mraidNativeFeatureStorePicture(String url) {
        }

        @Override
        public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        }

        // Tells the ad listener the ad opened, then opens the URL through the MRAID browser,
        // passing mCurrentHashCode, the suffix that mMessageReceiver's action names end with.
        @Override
        public void mraidNativeFeatureOpenBrowser(String url) {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }

            MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(mContext, mSupportedNativeFeaturesList);
            MRAIDNativeFeatureProvider nativeFeatureProvider = new MRAIDNativeFeatureProvider(mContext, nativeFeatureManager);
            nativeFeatureProvider.openBrowser(url, mCurrentHashCode);
        }

        @Override
        public void mraidNativeFeatureSendSms(String url) {
        }
    };

    /**
     * Turns the browser's close broadcast into onAdClosed and its leave-app broadcast into
     * onAdLeftApplication, each only when an ad listener is set.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BelvovikLog.logD("[BANNER]", "--- ON RECEIVE ---");
            String action = intent.getAction();

            BelvovikLog.logD("[BANNER]", "The received intent has hashcode: " + action);

            if (action.equals("org.nexage.sourcekit.mraid.MRAIDBrowser.closed" + mCurrentHashCode)) {
                if (mAdListener != null) {
                    BelvovikLog.logD("[BANNER]", "The received intent called for CLOSE");
                    mAdListener.onAdClosed();
                }
            }
            else if (action.equals("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode)) {
                if (mAdListener != null) {
                    BelvovikLog.logD("[BANNER]", "The received intent called for LEFT APP");
                    mAdListener.onAdLeftApplication();
                }
            }

            // Listens for a single browser event; resume() registers it again
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        }
    };

    /**
     * The fields are written and read in the same fixed order, the three strings first and then
     * timeLeft, rate and rateFromPub; changing one side without the other corrupts restore.
     */
    static class SavedState extends BaseSavedState {

        String urlData;
        String htmlData;
        String refreshRateData;
        int timeLeft;
        int rate;
        int rateFromPub;

        /**
         * Lets the platform rebuild a SavedState from its parcel when view state is restored.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel parcel) {
            super(parcel);
            urlData = parcel.readString();
            htmlData = parcel.readString();
            refreshRateData = parcel.readString();

            timeLeft = parcel.readInt();
            rate = parcel.readInt();
            rateFromPub = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeString(urlData);
            parcel.writeString(htmlData);
            parcel.writeString(refreshRateData);

            parcel.writeInt(timeLeft);
            parcel.writeInt(rate);
            parcel.writeInt(rateFromPub);
        }

        /**
         * Used when saving: wraps the superclass state, and onSaveInstanceState fills in the
         * fields afterwards.
         */
        SavedState(Parcelable parcelable) {
            super(parcelable);
        }
    }
}
