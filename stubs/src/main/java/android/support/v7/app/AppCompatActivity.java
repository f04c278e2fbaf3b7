// Stand-in for the support library's AppCompatActivity: a plain framework Activity (managed
// dialogs, permissions and lifecycle stay the framework's) whose support action bar wraps the
// window's ActionBar and whose fragment manager is the framework one. The object a subclass
// retains across a configuration change is passed on through the framework's
// onRetainNonConfigurationInstance (read back with getLastNonConfigurationInstance).
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /**
     * Makes the toolbar the action bar. When the window's theme already supplies a decor action
     * bar, the framework refuses, and that bar is kept.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        try {
            setActionBar(toolbar);
        } catch (IllegalStateException e) {
            // the theme's own action bar stays
        }
    }

    /**
     * The wrapper of the window's current action bar, or null when the window has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            supportActionBar = null;
        } else if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    /**
     * The object to keep across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
