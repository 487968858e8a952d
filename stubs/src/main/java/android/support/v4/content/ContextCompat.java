// Small stand-in for the support library's ContextCompat: only checkSelfPermission and
// startForegroundService, handed on to android.content.Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/** Permission check and foreground service start, handed on to the context. */
public class ContextCompat {

    public static int checkSelfPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(final Context context, final Intent intent) {
        context.startForegroundService(intent);
    }
}
