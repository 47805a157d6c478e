/*
 * Stand-in for the MRAID renderer's native feature manager (a renderer, not rebuilt): the plain
 * browser launcher does not act on the features.
 */
package org.nexage.sourcekit.mraid.internal;

import android.content.Context;

import java.util.ArrayList;

public class MRAIDNativeFeatureManager {

    public MRAIDNativeFeatureManager(Context context, ArrayList supportedNativeFeatures) {
    }
}
