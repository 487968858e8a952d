// Small stand-in for the support library's AlertDialog and its Builder: only the members the app
// calls, under the short names it uses (b = setMessage, a(listener) = OK button, a(int) = setTitle,
// a(View) = setView, a() = create, P.l / P.n = Cancel button text and listener), handed on to
// android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Framework alert dialog that the Builder below fills. */
public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(final Context context) {
        super(context);
    }

    /** Values the Builder collects; create() applies them. */
    public static class Params {
        public final Context mContext;
        CharSequence title;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        /** Negative button text. */
        public CharSequence l;
        /** Negative button listener. */
        public DialogInterface.OnClickListener n;
        DialogInterface.OnCancelListener cancelListener;

        Params(final Context context) {
            mContext = context;
        }
    }

    public static class Builder {
        public final Params P;

        public Builder(final Context context) {
            P = new Params(context);
        }

        /** Sets the message. */
        public Builder b(final CharSequence message) {
            P.message = message;
            return this;
        }

        /** Sets the positive button, labelled OK. */
        public Builder a(final DialogInterface.OnClickListener listener) {
            P.positiveListener = listener;
            return this;
        }

        /** Sets the title. */
        public Builder a(final int titleId) {
            P.title = P.mContext.getText(titleId);
            return this;
        }

        /** Sets the content view. */
        public Builder a(final View view) {
            P.view = view;
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            P.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(P.mContext);
            if (P.title != null) {
                dialog.setTitle(P.title);
            }
            if (P.message != null) {
                dialog.setMessage(P.message);
            }
            if (P.view != null) {
                dialog.setView(P.view);
            }
            if (P.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, P.mContext.getText(android.R.string.ok), P.positiveListener);
            }
            if (P.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, P.l, P.n);
            }
            dialog.setOnCancelListener(P.cancelListener);
            return dialog;
        }
    }
}
