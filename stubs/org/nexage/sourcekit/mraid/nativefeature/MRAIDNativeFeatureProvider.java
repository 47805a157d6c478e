/*
 * Stand-in for the MRAID renderer's native feature provider (a renderer, not rebuilt): opens the
 * URL in the browser and tells the ad that the user left the app.
 */
package org.nexage.sourcekit.mraid.nativefeature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;

public class MRAIDNativeFeatureProvider {

    private final Context context;

    public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager nativeFeatureManager) {
        this.context = context;
    }

    /** Opens the URL and sends the local broadcast MRAIDBrowser.leftapp followed by the id. */
    public void openBrowser(String url, int id) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("org.nexage.sourcekit.mraid.MRAIDBrowser.leftapp" + id));
    }
}
