/*
 * Drives MainActivity through Robolectric and reads back the rows it puts in the recommended-apps
 * layout. Each test sets what AppnextAPI.loadAds will answer, which packages are installed or the
 * network state, builds the activity, then idles the main looper so the posted ad answer and the
 * UI work after it run before the rows are checked. A row is compared as the joined texts of its
 * TextView children, so the order of its views matters. The last test drives IconLoadTask alone
 * against a local HTTP server to check its cache.
 */
package com.welrevan.MemoryLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start and the recommended-apps screen: ads from the Appnext stand-in, then the offered apps
 * that are not installed (the shipped placeholder entry).
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {

    /**
     * The store link the install button opens ends in this package, and installing it in the
     * package manager removes its row.
     */
    private static final String OFFERED_PACKAGE = "YOUR_OFFERED_APP_PACKAGE";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both flags are static on MainActivity, so without this reset one test's lifecycle would
        // carry over into the next.
        MainActivity.isRunning = false;
        MainActivity.isShowing = false;
    }

    @After
    public void tearDown() {
        // AppnextAPI keeps the ads in a static field, and null makes later loads answer onError,
        // which is the state every test starts from.
        AppnextAPI.setAds(null);
    }

    private LinearLayout appsLayout(MainActivity activity) {
        return activity.findViewById(R.id.linear_recommended_apps1);
    }

    /** The texts of a row, in the order its views were added. */
    private String rowText(View row) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View child = ((ViewGroup) row).getChildAt(i);
            // Button is a TextView, so its label comes first and every field ends in '|'. An ad
            // row gives "Install|Ad one|First ad|".
            if (child instanceof TextView) text.append(((TextView) child).getText()).append('|');
        }
        return text.toString();
    }

    /**
     * Returns the first Button among the row's direct children, or null if the row has none.
     */
    private Button installButton(View row) {
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            if (((ViewGroup) row).getChildAt(i) instanceof Button) return (Button) ((ViewGroup) row).getChildAt(i);
        }
        return null;
    }

    @Test
    public void startShowsLoadingThenTheOfferedAppThatOpensTheStore() {
        // Nothing from the ads can be on screen yet, because AppnextAPI posts its answer to the
        // main looper and the looper has not been idled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        LinearLayout apps = appsLayout(controller.get());
        assertEquals("Loading…|", rowText(apps.getChildAt(0)));

        controller.start().resume().visible();
        // Runs the posted onError (the ads were reset to null), after which only the offered app's
        // row is left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, apps.getChildCount());
        assertEquals("Install|YOUR_OFFERED_APP_NAME|YOUR_OFFERED_APP_DESCRIPTION|", rowText(apps.getChildAt(0)));
        installButton(apps.getChildAt(0)).performClick();
        // The shadow application records the started intent instead of acting on it, so the store
        // link can be read back.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + OFFERED_PACKAGE, store.getDataString());
    }

    @Test
    public void anInstalledOfferedAppGetsNoRow() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = OFFERED_PACKAGE;
        // Registers the package with the shadow package manager, so MainActivity's installed check
        // finds it.
        shadowOf(app.getPackageManager()).installPackage(installed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.offeredApps.get(OFFERED_PACKAGE).installed);
        // No row at all: the loading row is gone as well, even though nothing was offered.
        assertEquals(0, appsLayout(activity).getChildCount());
    }

    @Test
    public void adsComeFirstAndTheirInstallReachesTheAdSdk() {
        // Both ads get past loadAds' cap at the request's count. Together with the offered app
        // they make 3 rows, with the ads first.
        AppnextAPI.setAds(new ArrayList<>(Arrays.asList(
                new AppnextAd("Ad one", "First ad", "http://127.0.0.1:9/one.png", "market://details?id=com.example.one"),
                new AppnextAd("Ad two", "Second ad", "http://127.0.0.1:9/two.png", "market://details?id=com.example.two"))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout apps = appsLayout(activity);
        assertEquals(3, apps.getChildCount());
        assertEquals("Install|Ad one|First ad|", rowText(apps.getChildAt(0)));
        assertEquals("Install|Ad two|Second ad|", rowText(apps.getChildAt(1)));
        assertEquals("Install|YOUR_OFFERED_APP_NAME|YOUR_OFFERED_APP_DESCRIPTION|", rowText(apps.getChildAt(2)));
        installButton(apps.getChildAt(1)).performClick();
        // The second row's button opens the second ad's own store URL, which is the link
        // AppnextAPI.adClicked starts.
        assertEquals("market://details?id=com.example.two", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAnswerWithNoAdsStillEndsTheLoadingWithTheOfferedApps() {
        // An empty list is not null, so loadAds calls onAdsLoaded with no ads rather than onError,
        // and the loading row must still be replaced.
        AppnextAPI.setAds(new ArrayList<AppnextAd>());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout apps = appsLayout(activity);
        assertEquals(1, apps.getChildCount());
        assertEquals("Install|YOUR_OFFERED_APP_NAME|YOUR_OFFERED_APP_DESCRIPTION|", rowText(apps.getChildAt(0)));
    }

    @Test
    public void withoutANetworkTheScreenSaysNoMoreApps() {
        // With no active network, the screen ends with a single "No more apps" row and without the
        // offered app that the other tests show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout apps = appsLayout(activity);
        assertEquals(1, apps.getChildCount());
        assertEquals("No more apps|", rowText(apps.getChildAt(0)));
    }

    @Test
    public void runningAndShowingFollowTheLifecycle() {
        // create() alone sets isRunning, while isShowing waits for resume and is cleared by pause.
        // isRunning is cleared only once stop and destroy have run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(MainActivity.isRunning);
        assertFalse(MainActivity.isShowing);
        controller.start().resume();
        assertTrue(MainActivity.isShowing);
        controller.pause();
        assertFalse(MainActivity.isShowing);
        controller.stop().destroy();
        assertFalse(MainActivity.isRunning);
    }

    @Test
    public void anIconIsDownloadedOnceThenReadFromTheCache() throws Exception {
        // A real PNG from the app's resources, so the downloaded bytes decode to a drawable.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/button_light_blue_normal.png").toPath());
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, and the handler counts each request
        // that reaches it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icon.png", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        ImageView downloaded = new ImageView(app);
        // get waits for the background work to finish. A result handed back to the main thread
        // only lands at the looper idle further down.
        new IconLoadTask(app, downloaded, true).execute(url).get(10, TimeUnit.SECONDS);
        // The server is stopped before the second load, so that load can only get the icon from
        // the cache.
        server.stop(0);
        ImageView cached = new ImageView(app);
        new IconLoadTask(app, cached, true).execute(url).get(10, TimeUnit.SECONDS);
        ImageView failed = new ImageView(app);
        // A URL that differs only in its query misses the cache, and with the server stopped the
        // load fails and leaves no drawable.
        new IconLoadTask(app, failed, true).execute(url + "?other").get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one request reached the server, so the cached load never asked it.
        assertEquals(1, downloads.get());
        assertNotNull(downloaded.getDrawable());
        assertNotNull(cached.getDrawable());
        assertNull(failed.getDrawable());
    }
}
