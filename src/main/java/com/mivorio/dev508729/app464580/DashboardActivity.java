/*
 * Base for dashboard screens, where each subclass says whether the action bar is hidden and
 * whether a content ad is shown. When the bar is kept, onCreate finds this activity's position in
 * the resource list of class names. The menu adds a share item that onOptionsItemSelected turns
 * into a share intent, while other items are offered to AppSettings before the superclass.
 */
package com.mivorio.dev508729.app464580;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioActivity {
	/**
	 * -1 until onCreate matches this class; it stays -1 when the action bar is hidden or the class
	 * is not in the list.
	 */
	int activityIndex = -1;
	private ImageView headerImage;

	protected abstract boolean hidesActionBar();
	protected abstract boolean hasContentAd();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Determine this activity's index in the list of activity classes
		if (hidesActionBar()) {
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.b(false);
			}
		} else if (activityIndex == -1) {
			String[] activityClasses = getActivityClassNames();

			String currentActivityName = this.getClass().getName();
			String appPackageName = getPackageName() + ".";
			int clsIndex = -1;
			// Each entry is prefixed with the package name before comparing, e.g. package com.x
			// and entry "Home" give com.x.Home, which must equal the runtime class name exactly;
			// the first match wins.
			for (int i = 0, ii = activityClasses.length; i < ii; i++) {
				String cls = appPackageName + activityClasses[i];
				if (currentActivityName.equals(cls)) {
					clsIndex = i;
					break;
				}
			}
			activityIndex = clsIndex;
		}

		// Content ad banner?
		boolean showAd = hasContentAd();
		if (showAd) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.setupContentAd(this, layout);
		}
		// Called whether or not this screen shows an ad.
		AdManager.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// The share item is added in code on top of the inflated menu and always shown in the
		// action bar.
		MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the header image's drawables so the view no longer references them after the
		// activity is gone.
		if (headerImage != null) {
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share: {
			startActivity(ContactActions.createShareIntent(this));
		} break;
		default:
			// Share is always reported as handled; any other item goes to AppSettings first and to
			// the superclass only if AppSettings declines.
			if (!AppSettings.handleMenuItem(this, item)) {
			handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
}
