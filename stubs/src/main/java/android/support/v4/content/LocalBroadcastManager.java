// Small stand-in for the support library's LocalBroadcastManager: getInstance, registerReceiver,
// unregisterReceiver and sendBroadcast. Broadcasts stay in the process: each receiver whose
// IntentFilter matches gets onReceive, posted to the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** In-process broadcasts, matched with IntentFilter.match and delivered on the main thread. */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    /** One registered receiver with one of its filters. */
    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(final BroadcastReceiver receiver, final IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(final Context context) {
        appContext = context;
    }

    public static LocalBroadcastManager getInstance(final Context context) {
        synchronized (LocalBroadcastManager.class) {
            // One instance per application; a new application (as in each Robolectric test) gets a new one.
            if (instance == null || instance.appContext != context.getApplicationContext()) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(final BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    /**
     * Posts onReceive to the main looper for every receiver whose filter matches, so it may be
     * called from any thread. Returns whether any receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(r.receiver);
                }
            }
        }
        for (final BroadcastReceiver receiver : matched) {
            mainHandler.post(() -> {
                // A receiver unregistered after the send no longer gets the intent.
                synchronized (registrations) {
                    if (registrations.stream().noneMatch(r -> r.receiver == receiver)) {
                        return;
                    }
                }
                receiver.onReceive(appContext, intent);
            });
        }
        return !matched.isEmpty();
    }
}
