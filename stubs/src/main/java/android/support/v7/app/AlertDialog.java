// Small stand-in for the support library's AlertDialog: only the Builder members the app calls,
// handed on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builder here extends the framework builder, so create() and show() return
 * android.app.AlertDialog, unlike the support library, whose Builder returns this AlertDialog
 * type.
 */
public class AlertDialog {

    /** Framework builder whose setters the app chains on this type. */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(final Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(final int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setMessage(final CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setView(final View view) {
            super.setView(view);
            return this;
        }

        @Override
        public Builder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            super.setOnCancelListener(listener);
            return this;
        }
    }
}
