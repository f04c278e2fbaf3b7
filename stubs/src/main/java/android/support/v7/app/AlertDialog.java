// Stand-in for the support library's AlertDialog: a framework AlertDialog. Its Builder has the
// obfuscated members a() (nothing), a(View) view, a(OnClickListener) positive button,
// a(OnCancelListener) and setOnCancelListener cancel listener, b(CharSequence) message,
// b(OnClickListener) negative button, and b(), which creates the dialog without showing it.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final DialogParams params;

        public Builder(Context context) {
            params = new DialogParams(context);
        }

        public Builder a() {
            return this;
        }

        public Builder a(View view) {
            params.view = view;
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            params.positive = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            params.cancel = listener;
            return this;
        }

        public Builder b(CharSequence message) {
            params.message = message;
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            params.negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            params.cancel = listener;
            return this;
        }

        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(params.context);
            params.apply(dialog);
            return dialog;
        }
    }
}
