package com.mivorio.dev508729.app464580;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents for contact data and links: dial, e-mail, text message, map, web page, and sharing the
 * app.
 */
public final class ContactActions {
    private ContactActions() {
    }

    /**
     * Opens the URL in whatever app views it. Throws ActivityNotFoundException when there is none;
     * callers catch it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * True for the links this class runs itself: text messages (sms:, smsto:, mms:, mmsto:). The
     * web screens handle tel:, mailto:, geo: and the rest themselves.
     */
    public static boolean isContactAction(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "sms".equalsIgnoreCase(scheme) || "smsto".equalsIgnoreCase(scheme)
                || "mms".equalsIgnoreCase(scheme) || "mmsto".equalsIgnoreCase(scheme);
    }

    /**
     * Starts the messaging app for the link; false when none is there, so the caller's own
     * handling runs.
     */
    public static boolean handleContactAction(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void dialPhone(Activity activity, String number) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /** Writes an e-mail to the address; an empty subject or body is left out. */
    public static void sendEmail(Activity activity, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        if (subject.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        startOrSay(activity, intent);
    }

    /** Opens the map at "lat,lng" with the label on the pin. */
    public static void showMapCoordinates(Activity activity, String coordinates, String label) {
        startOrSay(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(label) + ")")));
    }

    /** Opens the map searching for the address. */
    public static void showMapAddress(Activity activity, String address, String label) {
        startOrSay(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /** A chooser sending the app's name and its store link. */
    public static Intent createShareIntent(Context context) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        send.putExtra(Intent.EXTRA_TEXT,
                appName + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return Intent.createChooser(send, context.getString(R.string.share_using));
    }

    private static void startOrSay(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }
}
