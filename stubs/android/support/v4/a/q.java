/*
 * Stand-in for the support library's local broadcasts under their obfuscated names (no served
 * package has them): broadcasts that stay inside this app, delivered on the main looper.
 */
package android.support.v4.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class q {

    private static q instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

    private q(Context appContext) {
        this.appContext = appContext;
    }

    /** The instance of the context's application. */
    public static synchronized q a(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new q(context.getApplicationContext());
        }
        return instance;
    }

    /** Registers the receiver for the filter. */
    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(Pair.create(receiver, filter));
    }

    /** Unregisters the receiver; an unknown one is ignored. */
    public synchronized void a(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i).first == receiver) {
                receivers.remove(i);
            }
        }
    }

    /** Posts the intent to every receiver whose filter matches it. */
    public synchronized void a(final Intent intent) {
        for (final Pair<BroadcastReceiver, IntentFilter> entry : receivers) {
            if (entry.second.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "q") >= 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        entry.first.onReceive(appContext, intent);
                    }
                });
            }
        }
    }
}
