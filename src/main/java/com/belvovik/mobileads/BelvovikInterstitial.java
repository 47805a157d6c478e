/*
 * An interstitial ad that, unlike its parent, does not show the ad when a load succeeds; the
 * returned HTML waits until showAd or a state restore calls openAd. openAd launches
 * BelvovikInterstitialActivity with the HTML, URL, video flag and this view's hash code. resume
 * registers a local broadcast receiver for close, left-app and click actions, each suffixed with
 * that hash code, so only events tagged for this instance reach its listeners. URL and HTML go
 * into the saved state, so a recreated view opens the ad again.
 */
package com.belvovik.mobileads;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

public class BelvovikInterstitial extends BelvovikView {



    /**
     * These keys name the intent extras sent to the activity; the closed and click values are also
     * action prefixes that get mCurrentHashCode appended.
     */
    static final String INTERSTTITIAL_HTML = "com.belvovik.mobileads.InterstitialActivity.html";
    static final String INTERSTTITIAL_URL = "com.belvovik.mobileads.InterstitialActivity.url";
    static final String INTERSTTITIAL_VIDEO = "com.belvovik.mobileads.InterstitialActivity.video";
    static final String INTERSTTITIAL_CLOSED = "com.belvovik.mobileads.InterstitialActivity.closed";
    static final String INTERSTTITIAL_CLICKED = "com.belvovik.mobileads.InterstitialActivity.click";
    static final String INTERSTTITIAL_INSTANCE_ID = "com.belvovik.mobileads.InterstitialActivity.instanceid";
    /**
     * Holds the listener given to setOnClickListener; it runs only when a click broadcast arrives,
     * not on touches of this view.
     */
    OnClickListener mClickListener;
    /**
     * Actions are matched against this instance's hash code. After a closed or left-app intent,
     * which end the shown ad, the receiver is passed to the same call that destroy() makes; a
     * click leaves it registered for the close that follows.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is the event name followed by the hash code, so with a hash code of 12345
            // only INTERSTTITIAL_CLOSED followed by 12345 counts as this instance's close.
            String hashcode = intent.getAction();

            BelvovikLog.logD("[INTERSTITIAL]", "The received intent has hashcode: " + hashcode);

            if (hashcode.equals(INTERSTTITIAL_CLOSED+mCurrentHashCode)) {

                if (mAdListener != null){
                    BelvovikLog.logD("[INTERSTITIAL]", "The received intent called for CLOSE");
                     mAdListener.onAdClosed();
                }

            } else if (hashcode.equals("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp"+mCurrentHashCode)) {

                if (mAdListener != null){
                    BelvovikLog.logD("[INTERSTITIAL]", "The received intent called for LEFT APP");
                    mAdListener.onAdLeftApplication();
                }

            } else if (hashcode.equals(INTERSTTITIAL_CLICKED+mCurrentHashCode)) {

                if (mClickListener != null){
                    BelvovikLog.logD("[INTERSTITIAL]", "The received intent called for CLICK");
                    mClickListener.onClick(BelvovikInterstitial.this);
                }

            }

            // Close and left-app end the shown ad and drop the registration; a click keeps it so
            // the later close is still received.
            if (!hashcode.equals(INTERSTTITIAL_CLICKED+mCurrentHashCode)) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(messageReceiver);
            }
        }
    };

    public BelvovikInterstitial(Context context) {

        super(context);
        BelvovikLog.logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
        init();
    }

    public BelvovikInterstitial(Context context, AttributeSet attrs) {

        super(context, attrs);
        BelvovikLog.logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
        // Only the first attribute named zone_id is used, read as a raw string and validated later
        // by loadAd.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String attribute = attrs.getAttributeName(i);
                if (attribute.equals("zone_id")) {
                    this.mZoneId = attrs.getAttributeValue(i);
                    break;
                }
            }
        }
        init();
    }

    public BelvovikInterstitial(String zoneId, Context context) {
        super(zoneId, context);
        BelvovikLog.logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
        this.mZoneId = zoneId;
        init();
    }

    private void init() {

        BelvovikLog.logD("[INTERSTITIAL]", "[INIT] -----------------------------------------------");

    }

    @Override
    public void destroy() {

        BelvovikLog.logD("[INTERSTITIAL]", "[DESTROY] --------------------------------------------");

        BelvovikLog.logD("[INTERSTITIAL]", "The interstitial is being destroyed...");

        // Clearing isLoading makes isLoadAllowed true again, so a later loadAd is not blocked by a
        // request left in flight.
        isLoading = false;

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(messageReceiver);
    }

    @Override
    boolean isLoadAllowed() {

        // A load is allowed whenever no request is in flight.
        return ! isLoading;

    }

    public boolean isVideoSupported() {

        // Returns true on KitKat (API 19) and later, false on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }

        return false;
    }

    @Override
    public void loadAd() {

        BelvovikLog.logD("[INTERSTITIAL]", "[LOAD AD] --------------------------------------------");

        // While mInitialCall is set, only the started flag is recorded and no request is made;
        // otherwise the parent's loadAd runs when no request is in flight, and it can throw
        // IllegalArgumentException for a bad zone id.
        if (mInitialCall){
            mLoadHasBeenStarted = true;
            BelvovikLog.logD("[INTERSTITIAL]", "It is first load, resume will handle it to make sure the state is kept.");

        } else if (isLoadAllowed()) {
            BelvovikLog.logD("[INTERSTITIAL]", "Will really load...");

            super.loadAd();

        }
    }

    @Override
    protected void onRequestReadyActions() {

        // Replacing the parent's hook keeps a successful load from launching the activity; the ad
        // waits for showAd.
        BelvovikLog.logD("[INTERSTITIAL]", "[ON REQ READY ACTION] --------------------------------");

        // Do nothing - do not call openAd()!
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        BelvovikLog.logD("[INTERSTITIAL]", "[RESTORE STATE] --------------------------------------");

        // The cast expects the parcel written by onSaveInstanceState here; after restoring, openAd
        // launches the activity again when HTML data was saved.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.mUrlData = savedState.urlData;
        this.mHtmlData = savedState.htmlData;

        openAd();

    }

    @Override
    public Parcelable onSaveInstanceState() {

        BelvovikLog.logD("[INTERSTITIAL]", "[SAVE STATE] -----------------------------------------");

        Parcelable superState = super.onSaveInstanceState();

        // Save the state.
        SavedState ss = new SavedState(superState);
        ss.urlData = mUrlData;
        ss.htmlData = mHtmlData;

        return ss;
    }

    @Override
    protected void openAd() {

        BelvovikLog.logD("[INTERSTITIAL]", "[OPEN AD] --------------------------------------------");

        // Nothing happens while a request is in flight; null or empty HTML is logged and no
        // activity is started.
        if (!isLoading) {
            if ((mHtmlData == null) || (mHtmlData.isEmpty())) {
                BelvovikLog.logE("[INTERSTITIAL]", "Error - cannot render Interstitial with missing HTML data returned from server. Data: " + mHtmlData);

            } else {
                Intent intent = new Intent(mContext, BelvovikInterstitialActivity.class);
                intent.putExtra(INTERSTTITIAL_HTML, mHtmlData);
                // Passes the hash code that the receiver's action names are suffixed with.
                intent.putExtra(INTERSTTITIAL_INSTANCE_ID, mCurrentHashCode);
                intent.putExtra(INTERSTTITIAL_URL, mUrlData);
                intent.putExtra(INTERSTTITIAL_VIDEO, mIsVideo);
                // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity; SINGLE_TOP
                // reuses an instance already on top instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // onAdOpened fires before startActivity, so it is reported even when the activity
                // is missing from the manifest and the start fails.
                if (mAdListener != null) {
                    mAdListener.onAdOpened();
                }

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    BelvovikLog.logE("[INTERSTITIAL]", "BelvovikInterstitialActivity.class not found. Did you declare BelvovikInterstitialActivity in your manifest?");
                }
            }
        }

    }

    @Override
    public void pause() {

        BelvovikLog.logD("[INTERSTITIAL]", "[PAUSE] ----------------------------------------------");

        BelvovikLog.logD("[INTERSTITIAL]", "The interstitial is pausing...");
        // Pausing only clears isLoading; the receiver stays registered, so close and click
        // broadcasts are still handled.
        isLoading = false;

    }

    @Override
    public void resume() {

        BelvovikLog.logD("[INTERSTITIAL]", "[RESUME] --------------------------------------------");

        BelvovikLog.logD("[INTERSTITIAL]", "The interstitial is resuming...");

        // The receiver must be registered before the activity broadcasts, so resume has to run
        // before the ad is shown or its close and click events are missed.
        isLoading = false;

        // Register the receiver
        IntentFilter extra_intentFilter = new IntentFilter();
        // These action strings must match, character for character, the ones compared in
        // onReceive.
        extra_intentFilter.addAction(INTERSTTITIAL_CLOSED+mCurrentHashCode);
        extra_intentFilter.addAction("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp"+mCurrentHashCode);
        extra_intentFilter.addAction(INTERSTTITIAL_CLICKED+mCurrentHashCode);

        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                messageReceiver,
                extra_intentFilter);


    }

    @Override
    public void setOnClickListener(OnClickListener listener) {

        // Replaces View's click listener with a field used only by the click broadcast.
        mClickListener = listener;

    }

    public void showAd() {

        // Only shows something after a successful load has left HTML data and no request is in
        // flight.
        openAd();

    }

    /**
     * Parcel state that carries only the URL and HTML strings alongside the superclass state.
     */
    static class SavedState extends BaseSavedState {

        String htmlData;
        String urlData;

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes, URL first and then HTML; changing one
            // order without the other swaps the values.
            this.urlData = in.readString();
            this.htmlData = in.readString();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Android needs this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(urlData);
            out.writeString(htmlData);
        }
    }
}
