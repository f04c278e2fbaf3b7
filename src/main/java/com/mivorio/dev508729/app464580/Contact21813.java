/*
 * Builds a contact screen from string resources and offers an action to save the same details to
 * the device's contacts. onCreate reads each value (four phones, email, website, address,
 * description), shows the row for each non-empty one and wires a tap to ContactActions to dial,
 * mail, open a URL or show a map. It also shows a separator only where visible rows sit on both
 * sides. The options menu re-reads the same resources and packs them into an ACTION_INSERT intent.
 * getPhoneExtraKey and getPhoneTypeExtraKey advance through the three phone slots that intent
 * accepts, and getPhoneType maps each label to a phone type constant.
 */
package com.mivorio.dev508729.app464580;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every row is driven only by its string resource. An empty string hides the row, so the screen
 * content is changed by editing resources, not code.
 */
public class Contact21813 extends MivorioActivity
{
    /**
     * A single static checker is shared by every instance of this activity. isAccessAllowed uses
     * it on each call.
     */
    private static MivorioActivity.AccessChecker helper = new MivorioActivity.AccessChecker();

    /**
     * Set when the options menu is inflated, so it stays null until onCreateOptionsMenu has run.
     */
    private MenuItem addContactItem;

    /**
     * Both indexes start at -1. This class reads neither of them.
     */
    int pendingIndex = -1;
    private int savedIndex = -1;

    @Override
    protected final boolean isAccessAllowed()
    {
        // Delegates the decision to the shared checker, passing this activity and the literal key
        // "none".
        return helper.checkAccess(this, "none");
    }

    @Override
    protected final void applyThemeColors(int controlsColor, int color)
    {
        // A color of 0 leaves every icon with its drawable's own colors. Any other value tints all
        // seven icons.
        if (color != 0)
        {
            ImageView phoneIcon;

            // Each icon is looked up on its own, and a missing id is skipped. A layout without one
            // of these icons still gets the rest tinted. SRC_IN keeps the icon's shape (alpha) but
            // replaces its pixels with the given color.
            phoneIcon = (ImageView) findViewById(R.id.phone1Icon);
            if (phoneIcon != null)
            {
                phoneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            phoneIcon = (ImageView) findViewById(R.id.phone2Icon);
            if (phoneIcon != null)
            {
                phoneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            phoneIcon = (ImageView) findViewById(R.id.phone3Icon);
            if (phoneIcon != null)
            {
                phoneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            phoneIcon = (ImageView) findViewById(R.id.phone4Icon);
            if (phoneIcon != null)
            {
                phoneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            phoneIcon = (ImageView) findViewById(R.id.emailIcon);
            if (phoneIcon != null)
            {
                phoneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            phoneIcon = (ImageView) findViewById(R.id.websiteIcon);
            if (phoneIcon != null)
            {
                phoneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            phoneIcon = (ImageView) findViewById(R.id.addressIcon);
            if (phoneIcon != null)
            {
                phoneIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames()
    {
        // The class names come from an array resource, so the list can change without touching
        // this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName()
    {
        return "Contact";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Contact21813_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout must provide the row, text, label, icon and separator ids used in onCreate.
        // Any id it lacks comes back null and that part is silently skipped.
        setContentView(R.layout.contact_us_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        final String title;
        final String phone1;
        final String phone2;
        final String phone3;
        final String phone4;
        final String email;
        final String website;
        final String address;
        final String coordinates;
        final String description;
        boolean doPhone1;
        boolean doPhone2;
        boolean doPhone3;
        boolean doPhone4;
        boolean doEmail;
        boolean doWebsite;
        boolean doAddress;
        boolean doDescription;

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Contact21813_activity_title);

        title = getString(R.string.Contact21813_title);
        // Only a non-empty title makes the title view visible. With an empty title the view keeps
        // whatever visibility the layout gives it.
        if (!title.equals(""))
        {
            TextView titleView;

            titleView = (TextView)findViewById(R.id.title);
            if (titleView != null)
            {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        doEmail = doWebsite = doAddress = doDescription = false;

        // Each do-flag records only whether the resource string is non-empty. Later visibility,
        // icon and separator decisions all use these flags, not whether the views were found.
        phone1 = getString(R.string.Contact21813_phone1);
        doPhone1 = !phone1.equals("");

        phone2 = getString(R.string.Contact21813_phone2);
        doPhone2 = !phone2.equals("");

        phone3 = getString(R.string.Contact21813_phone3);
        doPhone3 = !phone3.equals("");

        phone4 = getString(R.string.Contact21813_phone4);
        doPhone4 = !phone4.equals("");

        email = getString(R.string.Contact21813_email);
        doEmail = !email.equals("");

        website = getString(R.string.Contact21813_website_url);
        doWebsite = !website.equals("");

        address = getString(R.string.Contact21813_address_text);
        doAddress = !address.equals("");

        description = getString(R.string.Contact21813_description);
        doDescription = !description.equals("");

        // Every phone row follows the same steps: reveal the row, fill in the number and label,
        // then make a tap on the whole row dial that number. The first row never changes its
        // icon's visibility here, so it shows whatever the layout sets.
        if (doPhone1)
        {
            RelativeLayout phoneLayout;
            TextView phoneText;
            TextView phoneLabelText;

            phoneLayout = (RelativeLayout)findViewById(R.id.phone1Layout);
            phoneText = (TextView)findViewById(R.id.phone1);
            phoneLabelText = (TextView)findViewById(R.id.phone1Label);
            findViewById(R.id.phone1Icon);
            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneText != null)
                {
                    phoneText.setText(phone1);
                }

                // The label is read only when the row exists, and it is shown even if it is empty.
                final String label = getString(R.string.Contact21813_phone1_label);
                if (phoneLabelText != null) 
                {
                    phoneLabelText.setText(label);
                }

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // The listener captures the final local number, so the tap dials the value
                        // read in this onCreate call.
                        ContactActions.dialPhone(Contact21813.this, phone1);
                    }
                });
            }
        }

        if (doPhone2)
        {
            RelativeLayout phoneLayout;
            TextView phoneText;
            TextView phoneLabelText;
            ImageView phoneIcon;

            phoneLayout = (RelativeLayout)findViewById(R.id.phone2Layout);
            phoneText = (TextView)findViewById(R.id.phone2);
            phoneLabelText = (TextView)findViewById(R.id.phone2Label);
            phoneIcon = (ImageView)findViewById(R.id.phone2Icon);
            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneText != null)
                {
                    phoneText.setText(phone2);
                }

                final String label = getString(R.string.Contact21813_phone2_label);
                if (phoneLabelText != null) 
                {
                    phoneLabelText.setText(label);
                }

                // Only the first visible phone row shows the icon
                if ((phoneIcon != null) && !doPhone1)
                {
                    phoneIcon.setVisibility(View.VISIBLE);
                }

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactActions.dialPhone(Contact21813.this, phone2);
                    }
                });
            }
        }

        if (doPhone3)
        {
            RelativeLayout phoneLayout;
            TextView phoneText;
            TextView phoneLabelText;
            ImageView phoneIcon;

            phoneLayout = (RelativeLayout)findViewById(R.id.phone3Layout);
            phoneText = (TextView)findViewById(R.id.phone3);
            phoneLabelText = (TextView)findViewById(R.id.phone3Label);
            phoneIcon = (ImageView)findViewById(R.id.phone3Icon);
            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneText != null)
                {
                    phoneText.setText(phone3);
                }

                final String label = getString(R.string.Contact21813_phone3_label);
                if (phoneLabelText != null) 
                {
                    phoneLabelText.setText(label);
                }

                // With phone1 and phone2 empty and phone3 set, neither earlier flag is true, so
                // row 3 is the first visible phone and gets the icon. If phone1 is set, row 3
                // stays without one.
                if ((phoneIcon != null) && !doPhone1 && !doPhone2)
                {
                    phoneIcon.setVisibility(View.VISIBLE);
                }

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactActions.dialPhone(Contact21813.this, phone3);
                    }
                });
            }
        }

        if (doPhone4)
        {
            RelativeLayout phoneLayout;
            TextView phoneText;
            TextView phoneLabelText;
            ImageView phoneIcon;

            phoneLayout = (RelativeLayout)findViewById(R.id.phone4Layout);
            phoneText = (TextView)findViewById(R.id.phone4);
            phoneLabelText = (TextView)findViewById(R.id.phone4Label);
            phoneIcon = (ImageView)findViewById(R.id.phone4Icon);
            if (phoneLayout != null)
            {
                phoneLayout.setVisibility(View.VISIBLE);

                if (phoneText != null)
                {
                    phoneText.setText(phone4);
                }

                final String label = getString(R.string.Contact21813_phone4_label);
                if (phoneLabelText != null) 
                {
                    phoneLabelText.setText(label);
                }

                // Row 4 shows its icon only when all three earlier numbers are empty.
                if ((phoneIcon != null)  && !doPhone1 && !doPhone2 && !doPhone3)
                {
                    phoneIcon.setVisibility(View.VISIBLE);
                }

                phoneLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactActions.dialPhone(Contact21813.this, phone4);
                    }
                });
            }
        }

        // The separator under the phone block appears only when at least one phone is shown and at
        // least one of email, website or address follows. The description is not counted here
        // because it has its own separator.
        if ((doPhone1 || doPhone2 || doPhone3 || doPhone4) && (doEmail || doWebsite || doAddress))
        {
            View phoneSeparator;

            phoneSeparator = findViewById(R.id.phoneSeparator);
            if (phoneSeparator != null)
            {
                phoneSeparator.setVisibility(View.VISIBLE);
            }
        }

        if (doEmail)
        {
            RelativeLayout emailLayout;
            TextView emailText;

            emailLayout = (RelativeLayout)findViewById(R.id.emailLayout);
            emailText = (TextView)findViewById(R.id.email);
            findViewById(R.id.emailIcon);
            if (emailLayout != null)
            {
                emailLayout.setVisibility(View.VISIBLE);

                if (emailText != null)
                {
                    emailText.setText(email);
                }

                emailLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // Opens mail to the configured address with an empty subject and an empty
                        // body.
                        ContactActions.sendEmail(Contact21813.this, email, "", "");
                    }
                });

                // The email separator is drawn only if a website or address row follows it.
                // Together with the website rule below, this keeps a separator between consecutive
                // visible rows and never after the last one.
                if (doWebsite || doAddress)
                {
                    final View separator = findViewById(R.id.emailSeparator);
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (doWebsite)
        {
            RelativeLayout websiteLayout;
            TextView websiteText;

            websiteLayout = (RelativeLayout)findViewById(R.id.websiteLayout);
            websiteText = (TextView)findViewById(R.id.website);
            findViewById(R.id.websiteIcon);
            if (websiteLayout != null)
            {
                websiteLayout.setVisibility(View.VISIBLE);

                if (websiteText != null)
                {
                    websiteText.setText(website);
                }

                websiteLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // If no installed app can handle the URL, the ActivityNotFoundException is
                        // turned into a short toast instead of escaping the click handler.
                        try
                        {
                            ContactActions.openUrl(Contact21813.this, website);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(Contact21813.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The website separator appears only when an address row follows it.
                if (doAddress)
                {
                    final View separator = findViewById(R.id.websiteSeparator);
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (doAddress)
        {
            RelativeLayout addressLayout;
            TextView addressText;

            addressLayout = (RelativeLayout)findViewById(R.id.addressLayout);
            addressText = (TextView)findViewById(R.id.addressText);
            findViewById(R.id.addressIcon);
            if (addressLayout != null)
            {
                addressLayout.setVisibility(View.VISIBLE);

                if (addressText != null)
                {
                    // The address resource is treated as HTML. The screen shows the formatted
                    // text, while the map and contact paths pass Html.fromHtml(...).toString() so
                    // they get plain text without tags.
                    addressText.setText(Html.fromHtml(address));
                }

                // The coordinates are read only when the address row is shown. The click listener
                // captures this value as it is at creation.
                coordinates = getString(R.string.Contact21813_address_coordinates);
                addressLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // The map pin is labelled with the on-screen title. If that title is
                        // empty, the plain address text is used instead.
                        String name = title;
                        if (name.equals(""))
                        {
                            name = Html.fromHtml(address).toString();
                        }

                        // Prefer explicit coordinates over the address text
                        if (!coordinates.equals(""))
                        {
                            ContactActions.showMapCoordinates(Contact21813.this, coordinates, name);
                        }
                        else
                        {
                            ContactActions.showMapAddress(Contact21813.this, Html.fromHtml(address).toString(), name);
                        }
                    }
                });
            }
        }

        if (doDescription)
        {
            TextView descriptionView;
            View separator;

            descriptionView = (TextView)findViewById(R.id.description);
            separator = findViewById(R.id.descriptionSeparator);

            // The description separator appears only if at least one other row is shown above it.
            // With only a description, no line is drawn.
            if ((doPhone1 || doPhone2 || doPhone3 || doPhone4 ||
                    doEmail || doWebsite || doAddress) && (separator != null))
            {
                separator.setVisibility(View.VISIBLE);
            }

            if (descriptionView != null)
            {
                descriptionView.setVisibility(View.VISIBLE);
                // The description is also parsed as HTML before display.
                descriptionView.setText(Html.fromHtml(description));
            }
        }

        // The ad container is looked up by id and handed to AdManager whether or not the lookup
        // found it.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu item is kept in a field after inflating. The superclass's result decides
        // whether the menu is shown.
        getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
        addContactItem = menu.findItem(R.id.add_contact);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Works as a small state machine over the phone slots: "" gives PHONE, PHONE gives
     * SECONDARY_PHONE, and SECONDARY_PHONE gives TERTIARY_PHONE. Any other input, including
     * TERTIARY_PHONE itself, returns TERTIARY_PHONE. Calling it a fourth time would therefore
     * reuse the third slot and overwrite the number stored there.
     */
    private static String getPhoneExtraKey(String currentKey)
    {
        if (currentKey.equals(""))
        {
            return android.provider.ContactsContract.Intents.Insert.PHONE;
        }
        else if (currentKey.equals(android.provider.ContactsContract.Intents.Insert.PHONE))
        {
            return android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE;
        }
        else if (currentKey.equals(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE))
        {
            return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE;
        }
        return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE;
    }

    /**
     * Mirrors getPhoneExtraKey step for step, so the type key always matches the slot of the
     * number just added. For example, the second call yields SECONDARY_PHONE_TYPE next to
     * SECONDARY_PHONE.
     */
    private static String getPhoneTypeExtraKey(String currentKey)
    {
        if (currentKey.equals(""))
        {
            return android.provider.ContactsContract.Intents.Insert.PHONE_TYPE;
        }
        else if (currentKey.equals(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE))
        {
            return android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
        }
        else if (currentKey.equals(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE))
        {
            return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
        }
        return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
    }

    // Returns 0 for a custom label, which is then passed as text
    private int getPhoneType(String label)
    {
        // Labels are compared with the localized label strings, so the match only works when the
        // label resource uses exactly the same text. A fax label maps to the work-fax type.
        if (label.equals(getString(R.string.contact_us_phone_label_work)))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_home)))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_mobile)))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }
        else if (label.equals(getString(R.string.contact_us_phone_label_fax)))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        else if (label.equals(""))
        {
            // An empty label counts as a work number, so it gets a concrete type rather than
            // falling through to the custom case.
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }

        // Zero also matches ContactsContract's TYPE_CUSTOM value, so it works as the "use the text
        // label" sentinel for the caller.
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        switch (item.getItemId())
        {
            case R.id.add_contact:
            {
                String phone1Key = "";
                String phone1TypeKey = "";
                Intent ci;

                ci = new Intent(android.content.Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

                // The contact's name and company both come from the activity title resource, not
                // from the title string shown on screen. When that string is empty, neither extra
                // is set.
                final String title = getString(R.string.Contact21813_activity_title);
                if (!title.equals(""))
                {
                    ci.putExtra(ContactsContract.Intents.Insert.NAME, title);
                    ci.putExtra(ContactsContract.Intents.Insert.COMPANY, title);
                }

                // Only phones 1 to 3 increment the count. Despite its name, phone1Key always holds
                // the slot of the most recently added number and moves forward one slot per
                // non-empty phone.
                int phoneCount = 0;
                final String phone1 = getString(R.string.Contact21813_phone1);
                if (!phone1.equals(""))
                {
                    final String phone1Label = getString(R.string.Contact21813_phone1_label);

                    phone1Key = getPhoneExtraKey(phone1Key);
                    phone1TypeKey = getPhoneTypeExtraKey(phone1TypeKey);

                    // Slots are filled in order, skipping empty numbers. For example, with phone1
                    // and phone3 set and phone2 empty, phone1 goes to PHONE and phone3 to
                    // SECONDARY_PHONE.
                    ci.putExtra(phone1Key, phone1);

                    final int phone1Type = getPhoneType(phone1Label);
                    if (phone1Type != 0)
                    {
                        // A known label is stored as its integer type. A custom label is stored as
                        // the label text under the same type key.
                        ci.putExtra(phone1TypeKey, phone1Type);
                    }
                    else
                    {
                        ci.putExtra(phone1TypeKey, phone1Label);
                    }

                    ++phoneCount;
                }

                final String phone2 = getString(R.string.Contact21813_phone2);
                if (!phone2.equals(""))
                {
                    final String phone2Label = getString(R.string.Contact21813_phone2_label);

                    phone1Key = getPhoneExtraKey(phone1Key);
                    phone1TypeKey = getPhoneTypeExtraKey(phone1TypeKey);

                    ci.putExtra(phone1Key, phone2);

                    final int phone2Type = getPhoneType(phone2Label);
                    if (phone2Type != 0)
                    {
                        ci.putExtra(phone1TypeKey, phone2Type);
                    }
                    else
                    {
                        ci.putExtra(phone1TypeKey, phone2Label);
                    }

                    ++phoneCount;
                }

                final String phone3 = getString(R.string.Contact21813_phone3);
                if (!phone3.equals(""))
                {
                    final String phone3Label = getString(R.string.Contact21813_phone3_label);

                    phone1Key = getPhoneExtraKey(phone1Key);
                    phone1TypeKey = getPhoneTypeExtraKey(phone1TypeKey);

                    ci.putExtra(phone1Key, phone3);

                    final int phone3Type = getPhoneType(phone3Label);
                    if (phone3Type != 0)
                    {
                        ci.putExtra(phone1TypeKey, phone3Type);
                    }
                    else
                    {
                        ci.putExtra(phone1TypeKey, phone3Label);
                    }

                    ++phoneCount;
                }

                // The insert intent only takes up to three phone numbers
                if (phoneCount < 3)
                {
                    // With phone1 and phone3 set, the count is 2, so phone4 takes TERTIARY_PHONE.
                    // With all of phones 1 to 3 set, the count is 3 and phone4 is left out of the
                    // intent.
                    final String phone4 = getString(R.string.Contact21813_phone4);
                    if (!phone4.equals(""))
                    {
                        final String phone4Label = getString(R.string.Contact21813_phone4_label);

                        phone1Key = getPhoneExtraKey(phone1Key);
                        phone1TypeKey = getPhoneTypeExtraKey(phone1TypeKey);

                        ci.putExtra(phone1Key, phone4);

                        final int phone4Type = getPhoneType(phone4Label);
                        if (phone4Type != 0)
                        {
                            ci.putExtra(phone1TypeKey, phone4Type);
                        }
                        else
                        {
                            ci.putExtra(phone1TypeKey, phone4Label);
                        }
                    }
                }

                final String email = getString(R.string.Contact21813_email);
                if (!email.equals(""))
                {
                    // The email is always typed as a work address.
                    ci.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                    ci.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                }

                final String address = getString(R.string.Contact21813_address_text);
                if (!address.equals(""))
                {
                    // The postal address is stripped of its HTML first and always typed as a work
                    // address.
                    ci.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(address).toString());
                    ci.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                }

                try
                {
                    // If no app handles the insert intent, the user gets a toast instead of a
                    // crash.
                    startActivity(ci);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
                }

                // The item counts as handled even when the contacts app could not be started.
                ret = true;
                break;
            }

            default:
            {
                // Any other menu item is left to the superclass to handle.
                ret = super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }

    @Override
    protected void onPause()
    {
        // This and the lifecycle methods below only forward to the superclass and add no behavior
        // of their own.
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
