// Small stand-in for the support library's MenuItemCompat: only setActionView, handed on to MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    /** Sets the item's action view, or removes it when view is null. */
    public static MenuItem setActionView(final MenuItem item, final View view) {
        return item.setActionView(view);
    }
}
