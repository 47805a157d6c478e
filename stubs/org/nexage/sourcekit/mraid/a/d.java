/*
 * Stand-in for the MRAID renderer's native feature holder under its obfuscated name (a renderer,
 * not rebuilt): the native features the ad may use.
 */
package org.nexage.sourcekit.mraid.a;

import android.content.Context;

import java.util.ArrayList;

public class d {

    final Context context;
    final ArrayList supportedNativeFeatures;

    public d(Context context, ArrayList supportedNativeFeatures) {
        this.context = context;
        this.supportedNativeFeatures = supportedNativeFeatures;
    }
}
