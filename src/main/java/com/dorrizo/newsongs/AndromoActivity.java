package com.dorrizo.newsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Common base of the app's screens. It sets the content view through the setContentView() hook,
 * uses the framework action bar as the toolbar, offers "up" when a parent screen can be reached,
 * and reports the toolbar colours once the screen is built.
 */
public abstract class AndromoActivity extends Activity {

    /** Decides whether "up" can lead to a parent screen listed by the activity. */
    public static class NavigationHelper {
        public NavigationHelper() {
        }

        /** True if a listed parent class is not the activity itself. */
        boolean canReachParent(final AndromoActivity activity, final String style) {
            String self = activity.getClass().getName();
            for (String parent : activity.getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + parent)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Sets the activity's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    /** Called once the toolbar colours are known; -1 means no colour for either. */
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
    }

    /** Called when a banner may be loaded later. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is the action bar, coloured by the theme's primary colour; its text colour
        // comes from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    /** Adds the base menu entries; this base has none of its own, so the menu is shown. */
    boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showSearch) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Object kept across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
