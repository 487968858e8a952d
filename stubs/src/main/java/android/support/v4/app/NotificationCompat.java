// Small stand-in for the support library's NotificationCompat: the Builder setters and the
// category constant the app uses, handed on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/** Notification building, handed on to the framework builder. */
public class NotificationCompat {

    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    /** Builder whose setters return itself, each handed on to Notification.Builder. */
    public static class Builder {
        private final Notification.Builder builder;

        /**
         * The framework builder that takes a channel id exists only from API 26, whereas the
         * support library's builder also works on older releases.
         */
        public Builder(final Context context, final String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(final CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(final CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(final String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(final int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(final CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setOnlyAlertOnce(final boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(final boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(final boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(final int max, final int progress, final boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
