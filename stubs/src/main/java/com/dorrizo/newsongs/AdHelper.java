// Stand-in for the ad service, which is not part of this build: it loads no banner and shows none.
package com.dorrizo.newsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Ad banner calls of the app; no ad is shown. */
final class AdHelper {

    private AdHelper() {
    }

    /** Leaves the ad layout empty and hidden. The layout may be null. */
    static void loadBanner(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset, since no banner is loaded. */
    static void reset() {
    }
}
