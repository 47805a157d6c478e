/*
 * Stand-in for the MRAID renderer's native feature holder under its obfuscated name (a renderer,
 * not rebuilt): the plain browser launcher does not act on the features.
 */
package org.nexage.sourcekit.mraid.a;

import android.content.Context;

import java.util.ArrayList;

public class d {

    public d(Context context, ArrayList supportedNativeFeatures) {
    }
}
