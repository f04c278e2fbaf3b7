// Stand-in helper of the support AlertDialog.Builder: it records what the builder was given and
// fills a framework AlertDialog with it. The callers give no button labels, so the positive
// button reads "OK" and the negative one "Cancel".
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

final class DialogParams {
    final Context context;
    CharSequence message;
    View view;
    DialogInterface.OnClickListener positive;
    DialogInterface.OnClickListener negative;
    DialogInterface.OnCancelListener cancel;

    DialogParams(Context context) {
        this.context = context;
    }

    void apply(android.app.AlertDialog dialog) {
        if (message != null) {
            dialog.setMessage(message);
        }
        if (view != null) {
            dialog.setView(view);
        }
        if (positive != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
        }
        if (negative != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
        }
        dialog.setOnCancelListener(cancel);
    }
}
