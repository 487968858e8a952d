package com.dorrizo.newsongs;

import android.content.Context;

/** Titles of the activities listed in R.array.activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of entry index is its string "<class name>_activity_title"; an index out of range
     * gives the app's label.
     */
    static String get(final Context context, final int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
