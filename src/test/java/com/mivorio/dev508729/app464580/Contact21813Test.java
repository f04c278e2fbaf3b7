/*
 * Tests the Contact21813 screen: which rows show from its configured values, the icon tint, the
 * intent each row starts when clicked and the contact insert offered from the menu. click performs
 * a click and returns the activity the screen started, so each test reads the intent it produced.
 */
package com.mivorio.dev508729.app464580;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Contact21813Test {
    private Contact21813 screen;

    @Before
    public void setUp() {
        // setupActivity takes the screen through create, start and resume, so the views are filled
        // before any test reads them.
        screen = Robolectric.setupActivity(Contact21813.class);
    }

    private Intent click(int id) {
        screen.findViewById(id).performClick();
        // Returns the oldest started intent not yet read, and removes it from the queue.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void filledRowsShowAndEmptyOnesStayHidden() {
        assertEquals("Example Bakery", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.phone3Layout).getVisibility());
        assertEquals("Orders", ((TextView) screen.findViewById(R.id.phone3Label)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.phone2Icon).getVisibility());
        // An unconfigured phone row is GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.phone4Layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.websiteSeparator).getVisibility());
        assertEquals("Fresh bread every morning.\nOpen Monday to Saturday, 7 to 18.",
                ((TextView) screen.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void iconsTakeTheConfiguredIconColour() {
        int color = screen.getColor(R.color.Contact21813_icon_color);
        // The configured colour is applied as a SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.addressIcon)).getColorFilter());
    }

    @Test
    public void phoneRowDials() {
        Intent dial = click(R.id.phone2Layout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part holds the number as configured, spaces kept.
        assertEquals("+1 555 0101", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void emailRowWritesAnEmail() {
        Intent mail = click(R.id.emailLayout);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void websiteRowOpensItOrSaysNoAppCan() {
        Intent view = click(R.id.websiteLayout);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());

        // With activity checking on, starting an intent no activity resolves throws, and the
        // screen is expected to catch this and show a toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        click(R.id.websiteLayout);
        assertEquals(screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressRowOpensTheMapAtTheCoordinates() {
        Intent map = click(R.id.addressLayout);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The coordinates serve as both the map position and the query, with the percent-encoded
        // title in parentheses.
        assertEquals("geo:39.7817,-89.6501?q=39.7817,-89.6501(Example%20Bakery)", map.getDataString());
    }

    /** The same screen with no address coordinates configured. */
    public static class NoCoordinates extends Contact21813 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Contact21813_address_coordinates ? "" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void addressRowOpensTheMapAtTheAddressWithoutCoordinates() {
        screen = Robolectric.setupActivity(NoCoordinates.class);
        // Without coordinates the map opens at 0,0 with the address as query, its newline encoded
        // as %0A.
        assertEquals("geo:0,0?q=1%20Main%20Street%0ASpringfield", click(R.id.addressLayout).getDataString());
    }

    @Test
    public void addContactStartsTheInsert() {
        shadowOf(screen).clickMenuItem(R.id.add_contact);
        Intent insert = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("+1 555 0100", insert.getStringExtra(Insert.PHONE));
        assertEquals(Phone.TYPE_WORK, insert.getIntExtra(Insert.PHONE_TYPE, 0));
        // The first phone is marked work, the second mobile, and the third gets the custom label
        // "Orders" as a string type.
        assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, 0));
        assertEquals("+1 555 0102", insert.getStringExtra(Insert.TERTIARY_PHONE));
        assertEquals("Orders", insert.getStringExtra(Insert.TERTIARY_PHONE_TYPE));
        assertEquals("info@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals("1 Main Street\nSpringfield", insert.getStringExtra(Insert.POSTAL));
    }
}
