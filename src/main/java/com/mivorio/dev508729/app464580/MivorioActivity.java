package com.mivorio.dev508729.app464580;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Common base of the app's screens. onCreate checks access, sets the content layout and the title
 * before the subclass body runs; onStart and onStop report to Analytics; the options menu gets the
 * common items, which AppSettings handles.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The screen's access gate. "none" is the only requirement any screen passes and means no
     * requirement. No other value exists in the app, so any other one is refused.
     */
    public static class AccessChecker {
        public boolean checkAccess(Activity activity, String requirement) {
            return "none".equals(requirement);
        }
    }

    /** Simple class names, relative to the package, of the screens the app offers. */
    public abstract String[] getActivityClassNames();

    /** The screen's type, also the Analytics category. */
    protected abstract String getActivityTypeName();

    protected abstract String getActivityTitle();

    protected abstract boolean isAccessAllowed();

    /** Sets the screen's content view. */
    protected abstract void setContentLayout();

    /**
     * Profile colours: the controls background and the icon colour. -1 keeps the current controls
     * background or takes the icon colour from the theme. Called from onStart, only when the
     * screen has an icon colour configured (colour resource "&lt;Class&gt;_icon_color", with an
     * optional "&lt;Class&gt;_controls_color").
     */
    protected void applyThemeColors(int controlsColor, int iconColor) {
    }

    protected void setActivityTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the items every screen's options menu has and returns true so the menu is shown.
     */
    protected boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onActivityCreate(this);

        boolean allowed = isAccessAllowed();
        // The layout is set either way: subclasses use its views right after super.onCreate.
        setContentLayout();
        setTitle(getActivityTitle());

        if (!allowed) {
            Toast.makeText(this, R.string.access_refused, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStart(this, getActivityTypeName());

        int iconColorId = getColorResourceId("_icon_color");
        if (iconColorId != 0) {
            int controlsColorId = getColorResourceId("_controls_color");
            int controlsColor = controlsColorId != 0 ? getResources().getColor(controlsColorId, getTheme()) : -1;
            applyThemeColors(controlsColor, getResources().getColor(iconColorId, getTheme()));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
        Analytics.onActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateCommonOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppSettings.handleMenuItem(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int getColorResourceId(String suffix) {
        return getResources().getIdentifier(getClass().getSimpleName() + suffix, "color", getPackageName());
    }
}
