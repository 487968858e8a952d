// Small stand-in for the support library's MenuItemCompat: only the two calls the app makes, under
// the short names it uses (b shows the refresh spinner, a removes it), handed on to MenuItem.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

/** Action view of a menu item. */
public class MenuItemCompat {

    /**
     * Shows an indeterminate progress spinner as the item's action view. A MenuItem does not
     * expose its context, so the spinner is made with the application's.
     */
    public static MenuItem b(final MenuItem item) {
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        progress.setIndeterminate(true);
        return item.setActionView(progress);
    }

    /** Removes the item's action view. */
    public static MenuItem a(final MenuItem item) {
        return item.setActionView((View) null);
    }
}
