/*
 * Launcher activity. On creation it builds offeredApps from a string-array resource, checks which
 * offered packages are installed, and adds RecommendedAppsFragment on a first start only. The
 * static isRunning and isShowing flags follow the lifecycle so that code outside the activity can
 * read them.
 */
package com.welrevan.MemoryLocker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Launcher activity: hosts the recommended-apps screen. While it is running or showing, every
 * alarm applies the priorities.
 */
public class MainActivity extends Activity {

    static boolean isRunning=false, isShowing=false;
    // Offered apps keyed by package name
    static Map<String, OfferInfo> offeredApps;

    // Each item of R.array.offered_apps is package|name|description|image
    private void loadOfferedApps() {
        offeredApps=new LinkedHashMap<>();
        for(String item:getResources().getStringArray(R.array.offered_apps)) {
            // split takes a regex, so the pipe is escaped. Each item needs at least four fields,
            // or parts[3] throws.
            String[] parts=item.split("\\|");
            OfferInfo offer=new OfferInfo();
            offer.appName=parts[1];
            offer.description=parts[2];
            offer.imageName=parts[3];
            try {
                // Whether this call throws NameNotFoundException is the only test of installed.
                getPackageManager().getPackageInfo(parts[0], 0);
                offer.installed=true;
            } catch(PackageManager.NameNotFoundException e) {
                offer.installed=false;
            }
            offeredApps.put(parts[0], offer);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning=true;
        loadOfferedApps();
        setContentView(R.layout.activity_main);
        // After a restore, the FragmentManager re-adds the fragment itself, so adding it again
        // here would stack a second copy.
        if(savedInstanceState==null) {
            getFragmentManager().beginTransaction().add(R.id.container, new RecommendedAppsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing=true;
    }

    @Override
    protected void onPause() {
        isShowing=false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isRunning=false;
        super.onDestroy();
    }
}
