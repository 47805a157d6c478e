/*
 * Robolectric tests of the ad SDK against a local AdServer. setUp points BELVOVIK_BASEURL and the
 * conversion URL at that server; it serves zone 123, whose 45 s refresh the banner tests expect,
 * and zone 456, which the video test uses. Each AdListener callback appends a short word to heard,
 * so every test asserts the exact order of events. Background requests are awaited with
 * Idle.until, which keeps idling the main looper so AsyncTask results get delivered.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.welrevan.MemoryLocker.Idle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nexage.sourcekit.mraid.MRAIDView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adserver.AdServer;

/**
 * The ad SDK against the ad server stand-in on loopback: banner, interstitial, conversion.
 */
@RunWith(RobolectricTestRunner.class)
public class BelvovikSdkTest {

    /**
     * The real URLs are captured per instance so tearDown can restore the static fields setUp
     * overwrites; otherwise later classes would keep aiming at the stopped server.
     */
    private final String defaultBaseUrl = BelvovikView.BELVOVIK_BASEURL;
    private final String defaultConversionUrl = BelvovikConversionTracker.CONVERSION_TRACK_URL;
    private AdServer server;
    private Activity activity;
    private final List<String> heard = new ArrayList<>();
    private final BelvovikView.AdListener listener = new BelvovikView.AdListener() {
        public void onAdClosed() { heard.add("closed"); }
        public void onAdFailedToLoad(int errorCode) { heard.add("failed " + errorCode); }
        public void onAdLeftApplication() { heard.add("left"); }
        public void onAdLoaded() { heard.add("loaded"); }
        public void onAdOpened() { heard.add("opened"); }
    };
    private BelvovikBannerView banner;
    private BelvovikInterstitial interstitial;

    @Before
    public void setUp() throws Exception {
        server = new AdServer().serve("123", 45, false).serve("456", 30, true).start();
        BelvovikView.BELVOVIK_BASEURL = server.url();
        BelvovikConversionTracker.CONVERSION_TRACK_URL = server.url() + "register";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // JUnit makes a fresh instance for each test, so banner is non-null only when this test
        // loaded one.
        if (banner != null) banner.destroy();
        server.stop();
        BelvovikView.BELVOVIK_BASEURL = defaultBaseUrl;
        BelvovikConversionTracker.CONVERSION_TRACK_URL = defaultConversionUrl;
    }

    private BelvovikBannerView loadBanner(String zoneId) {
        banner = new BelvovikBannerView(zoneId, activity);
        activity.setContentView(banner);
        banner.setAdListener(listener);
        // Waits for the first callback, which may be loaded or failed, so tests can assert either.
        banner.loadAd();
        banner.resume();
        Idle.until(() -> !heard.isEmpty());
        return banner;
    }

    private String shownHtml(View view) {
        // Reads, through the Robolectric shadow, the HTML last passed to the view's
        // loadDataWithBaseURL, which is what the ad rendered.
        return shadowOf((MRAIDView) view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aBannerShowsTheServedAdAndRefreshesAtTheServersRate() {
        loadBanner("123");
        assertEquals("[loaded]", heard.toString());
        assertTrue(shownHtml(banner.getChildAt(0)).contains("Ad for zone 123"));
        assertEquals(45, banner.getAutoRefreshRate());
        assertTrue(banner.isReady());
    }

    @Test
    public void anUnservedZoneFailsWithTheStatusAndRetriesAtTheDefaultRate() {
        // Zone 999 is not served, so the answer is 404; BelvovikAdRequest passes that status on,
        // no ad view is added, and the banner falls back to DEFAULT_REFRESH_RATE.
        loadBanner("999");
        assertEquals("[failed 404]", heard.toString());
        assertEquals(0, banner.getChildCount());
        assertEquals(BelvovikBannerView.DEFAULT_REFRESH_RATE, banner.getAutoRefreshRate());
    }

    @Test
    public void nullEmptyAndNonNumericZoneIdsThrow() {
        // Each id is accepted by the constructor and rejected only when loadAd runs.
        for (String zoneId : new String[] {null, "", "12a"}) {
            interstitial = new BelvovikInterstitial(zoneId, activity);
            assertThrows(IllegalArgumentException.class, interstitial::loadAd);
        }
    }

    @Test
    public void hidingTheBannerPausesTheRefreshAndShowingResumesIt() throws Exception {
        loadBanner("123");
        // A 45 s rate is 45 000 ms; after the 50 ms sleep the timer, paused by GONE, must hold a
        // bit less than that, which shows it was paused rather than reset.
        Thread.sleep(50);
        banner.setVisibility(View.GONE);
        int timeLeft = banner.mAutoRefreshTimer.getTimeLeft();
        assertTrue(timeLeft > 40000 && timeLeft < 45000);
        // little time left: a running timer would reload at once
        banner.mAutoRefreshTimer.overwriteTimeLeft(100);
        // Sleeping 300 ms, well past the 100 ms left, while heard still holds one loaded, shows
        // that the hidden banner's timer did not fire.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded]", heard.toString());

        banner.setVisibility(View.VISIBLE);
        // VISIBLE resumes the timer with its 100 ms left, which then reloads and adds a second
        // loaded.
        Idle.until(() -> heard.size() == 2);
        assertEquals("[loaded, loaded]", heard.toString());
    }

    @Test
    public void savedStateRendersTheAdAgain() {
        loadBanner("123");
        // The state goes through a real Parcel write and read, as it would after process death,
        // and a fresh view then restores it.
        Parcelable state = banner.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BelvovikBannerView restored = new BelvovikBannerView("123", activity);
        restored.onRestoreInstanceState((Parcelable) BelvovikBannerView.SavedState.CREATOR.createFromParcel(parcel));
        assertTrue(shownHtml(restored.getChildAt(0)).contains("Ad for zone 123"));
        assertEquals(45, restored.getAutoRefreshRate());
        restored.destroy();
    }

    @Test
    public void anAdThatOpensAUrlOpensTheBrowserAndLeavesTheApp() {
        loadBanner("123");
        MRAIDView view = (MRAIDView) banner.getChildAt(0);
        // The target is percent-encoded in the url parameter. opened is heard at once, but left
        // only after the main looper idles, so it arrives in a posted message.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraid://open?url=http%3A%2F%2Fadvertiser.example%2F");
        assertEquals("[loaded, opened]", heard.toString());
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://advertiser.example/", browser.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, opened, left]", heard.toString());
    }

    /** Loads the zone, shows the ad and returns the activity that shows it. */
    private BelvovikInterstitialActivity showInterstitial(String zoneId, View.OnClickListener clickListener) {
        interstitial = new BelvovikInterstitial(zoneId, activity);
        interstitial.setAdListener(listener);
        interstitial.setOnClickListener(clickListener);
        // resume comes before loadAd here, the reverse of the order in loadBanner.
        interstitial.resume();
        interstitial.loadAd();
        Idle.until(() -> !heard.isEmpty());
        assertEquals("[loaded]", heard.toString());
        // A loaded interstitial must not start any activity before showAd.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedActivity());

        interstitial.showAd();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(BelvovikInterstitialActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the test builds the
        // interstitial activity from the recorded intent itself.
        BelvovikInterstitialActivity shown = Robolectric.buildActivity(BelvovikInterstitialActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void anInterstitialLoadsThenShowsReportsTheClickAndTheClose() {
        List<View> clicks = new ArrayList<>();
        BelvovikInterstitialActivity shown = showInterstitial("123", clicks::add);
        MRAIDView view = (MRAIDView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shownHtml(view).contains("Ad for zone 123"));

        // The caller's OnClickListener gets the click; clicks collects each view passed to it.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks.size());

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraid://close");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
        assertEquals("[loaded, opened, closed]", heard.toString());
    }

    @Test
    public void aVideoInterstitialWritesItsFiles() throws Exception {
        BelvovikInterstitialActivity shown = showInterstitial("456", null);
        File files = shown.getFilesDir();
        assertTrue(new String(Files.readAllBytes(new File(files, "vast.xml").toPath())).contains("zone-456"));
        assertTrue(new String(Files.readAllBytes(new File(files, "script.js").toPath())).contains("mraid"));
        byte[] video = Files.readAllBytes(new File(files, "test.mp4").toPath());
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so this shows that real video data
        // was written.
        assertEquals("ftyp", new String(video, 4, 4));
    }

    @Test
    public void aConversionReachesTheServerWithTheCallersParameters() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("campaign", "spring");
        new BelvovikConversionTracker(activity).reportConversion("42", parameters);
        // The caller's parameters travel in the same request as the tracker's own fields; the
        // server keeps each conversion as a map of them.
        Idle.until(() -> server.conversions().size() == 1);
        Map<String, String> conversion = server.conversions().get(0);
        assertEquals("42", conversion.get("id"));
        assertTrue(conversion.get("udid").startsWith("sha:"));
        assertEquals("2.1.0", conversion.get("sdk"));
        assertEquals("native", conversion.get("mpl"));
        assertEquals("2.1.0", conversion.get("mplv"));
        assertEquals("spring", conversion.get("campaign"));
    }

    @Test
    public void aConversionWithoutAnIdThrows() {
        assertThrows(IllegalArgumentException.class, () -> new BelvovikConversionTracker(activity).reportConversion(null, null));
        assertThrows(IllegalArgumentException.class, () -> new BelvovikConversionTracker(activity).reportConversion("", null));
    }

    @Test
    public void theImpressionRequestCarriesTheGeneralAndWithoutDntTheSensitiveParameters() {
        List<String> urls = new ArrayList<>();
        AdRequest request = new AdRequest(activity).setZoneId("123").setUrlListener(urls::add);
        request.prepareImpressionURL();
        Idle.until(() -> !urls.isEmpty());
        for (String key : new String[] {"r", "udid", "sdk", "did", "dn", "o", "sc", "bn", "ct", "dnt", "tz", "mnc", "mcc", "cn", "iso", "mpl", "mplv"}) {
            // Each key must appear as a query parameter after ? or &; dnt=0 means do-not-track is
            // off, the case in which the sensitive parameters are sent.
            assertTrue(key + " in " + urls.get(0), urls.get(0).matches(".*[?&]" + key + "=.*"));
        }
        assertTrue(urls.get(0).contains("dnt=0"));
        assertTrue(urls.get(0).contains("r=123"));
    }

    @Test
    public void theTimerKeepsWhatIsLeftAcrossPauses() throws Exception {
        AutoRefreshTimer timer = new AutoRefreshTimer();
        // 30 s runs as 30 000 ms, so after a 100 ms sleep and a pause at most 29 900 ms may be
        // left.
        timer.forceStartFor(30);
        Thread.sleep(100);
        timer.pause();
        int firstLeft = timer.getTimeLeft();
        assertTrue(firstLeft > 29000 && firstLeft <= 29900);
        timer.resume();
        Thread.sleep(100);
        timer.pause();
        int secondLeft = timer.getTimeLeft();
        // After resuming and another 100 ms, at least 100 ms more and under 1000 ms more must be
        // gone, which shows that pause froze the count instead of restarting it.
        assertTrue(secondLeft > firstLeft - 1000 && secondLeft <= firstLeft - 100);
        timer.stop();
    }
}
