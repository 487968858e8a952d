// Small stand-in for the support library's ActivityCompat: only the two permission calls the app
// makes, handed on to android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

/** Permission requests, handed on to the activity. */
public class ActivityCompat {

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
