/*
 * Stand-in for the support library's Fragment under the obfuscated member names the app calls
 * (no served package has them): it hands on to the platform android.app.Fragment.
 */
package androidx.fragment.app;

import android.app.Activity;

public class Fragment extends android.app.Fragment {

    /** The activity the fragment is attached to. */
    public final Activity f() {
        return getActivity();
    }

    /** Whether the fragment is added to its activity. */
    public final boolean H() {
        return isAdded();
    }

    /** A string resource. */
    public final String a(int resId) {
        return getString(resId);
    }

    /** The destroy hook; overrides call super.N(). */
    public void N() {
        super.onDestroy();
    }

    @Override
    public void onDestroy() {
        N();
    }
}
