/*
 * Builds the start screen from a string array of activity class names, adding one button per entry
 * to the home_buttons container in array order. Each button's label and click target both come
 * from the entry's text, so every entry must name a screen class in this package.
 */
package com.mivorio.dev508729.app464580;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The start screen: one button per entry of R.array.activity_000_classes, labelled with that
 * screen's title, that opens the screen.
 */
public class HomeActivity extends DashboardActivity {
    /**
     * Static, so one checker serves every HomeActivity instance.
     */
    private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        return true;
    }

    @Override
    public String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeName() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isAccessAllowed() {
        return accessChecker.checkAccess(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.home_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout buttons = (LinearLayout) findViewById(R.id.home_buttons);
        for (final String entry : getActivityClassNames()) {
            Button button = new Button(this);
            // Each entry needs a string resource named entry + "_activity_title", for example
            // "RadioActivity_activity_title"; getIdentifier returns 0 when none exists.
            button.setText(getResources().getIdentifier(entry + "_activity_title", "string", getPackageName()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entry "RadioActivity" starts com.mivorio.dev508729.app464580.RadioActivity;
                    // entry is final so each listener keeps its own value.
                    startActivity(new Intent().setClassName(HomeActivity.this, getPackageName() + "." + entry));
                }
            });
            buttons.addView(button);
        }
    }
}
