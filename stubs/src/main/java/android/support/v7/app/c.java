// Stand-in for the support library's AlertDialog under its obfuscated name "c": a framework
// AlertDialog. Its builder "a" has a() (nothing), a(View) view, a(OnClickListener) positive
// button, a(OnCancelListener) cancel listener, b(CharSequence) message, b(OnClickListener)
// negative button, and b(), which creates the dialog without showing it.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final DialogParams params;

        public a(Context context) {
            params = new DialogParams(context);
        }

        public a a() {
            return this;
        }

        public a a(View view) {
            params.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            params.positive = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            params.cancel = listener;
            return this;
        }

        public a b(CharSequence message) {
            params.message = message;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            params.negative = listener;
            return this;
        }

        public c b() {
            c dialog = new c(params.context);
            params.apply(dialog);
            return dialog;
        }
    }
}
