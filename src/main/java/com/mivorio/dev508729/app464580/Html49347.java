/*
 * Shows bundled HTML assets or a default page in a WebView, and sends links, downloads and
 * location prompts either into that view or out to other apps. onCreate configures the view and
 * chooses the first page: a page extra is resolved under the asset folder, otherwise saved state
 * or the default content string is used. PageClient sets the loading flag that drives the refresh
 * action item, and decides for each link whether to launch an intent or load it in place,
 * remembering the URL it last handled. ChromeClient and onRequestPermissionsResult share
 * geoCallback and geoOrigin: the prompt stores them while location permission is requested, and
 * the result answers the prompt and clears them.
 */
package com.mivorio.dev508729.app464580;

import android.Manifest.permission;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class Html49347 extends MivorioActivity {
	/**
	 * One static checker is shared by every instance; isAccessAllowed passes it this activity and
	 * the key "none".
	 */
	private static MivorioActivity.AccessChecker helper = new MivorioActivity.AccessChecker();

	WebView webView;
	MenuItem refreshItem;
	int navigationIndex = -1;
	private int pendingIndex = -1;
	/**
	 * When false, shouldOverrideUrlLoading keeps ordinary links inside the WebView; when true,
	 * non-asset links are handed to ContactActions.openUrl.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
	 * spinner if the menu is built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * ChromeClient; while false, every location request is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending location prompt between the permission request and its result; null means
	 * no prompt is waiting.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it. A missing method or a
	 * failed call is ignored, and nothing happens before webView is set.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html49347_activity_title);
	}

	@Override
	protected final boolean isAccessAllowed() {
		return helper.checkAccess(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem; that method calls this again
	 * if a load is already running.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html49347_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package p gives "/data/data/p/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control exist only from API 21, hence the
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// setPluginState exists from API 8, which is the first level this check admits.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hands the file's URL and MIME type to any app that can view it; if none exists,
				// the URL goes to ContactActions.openUrl instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					ContactActions.openUrl(webView.getContext(), url);
				}
			}
		});

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			// Returns null when the extra is absent, which the check below treats like an empty
			// string.
			url = getIntent().getStringExtra("com.mivorio.dev508729.app464580.NAVIGATION_PAGE");
		}
		if (url == null || url.equals("")) {
			// With no page extra, a recreated activity gets its history back from the state saved
			// in onSaveInstanceState; a fresh start loads the default content.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html49347_webview_content));
			}
		} else {
			url = "file:///android_asset/" + "Html49347" + url;
			webView.loadUrl(url);
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupContentAd(this, contentAdLayout, AdConfig.AdPlacement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a page began loading before the menu existed, the spinner is expanded now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first walks the WebView history; default key handling runs only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// The reload fires onPageStarted, which expands the spinner again.
				webView.reload();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 matches the requestPermissions calls in ChromeClient.
		case 1: {
			if (geoCallback != null && geoOrigin != null) {
				// An empty result array, as for an interrupted request, counts as a denial.
				boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// The last argument false asks the WebView not to retain the decision, so a later
				// prompt asks again; the fields are then cleared so a later result cannot answer a
				// stale prompt.
				geoCallback.invoke(geoOrigin, allow, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// no pending geolocation request: fall through to the default handling
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The WebView history is saved here as well, and onCreate restores it when no page extra is
		// given.
		webView.saveState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Answers storage-quota and geolocation prompts from the page.
	 */
	private final class ChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html49347.this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Html49347.this.geoCallback = callback;
					Html49347.this.geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html49347.this, permission.ACCESS_FINE_LOCATION)) {
						String question = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Agreeing requests permission; the answer reaches the page
									// through onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Html49347.this, new String[] { permission.ACCESS_FINE_LOCATION }, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining answers the stored prompt with a denial without
									// requesting permission.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog also denies the prompt.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html49347.this)
						.b(question)
						.a(listener)
						.b(listener)
						.a(cancelListener)
						.b()
						.show();
					} else {
						// No rationale is needed, so the system request goes out directly with the
						// same request code.
						ActivityCompat.requestPermissions(Html49347.this, new String[] { permission.ACCESS_FINE_LOCATION }, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageClient extends WebViewClient {
		/**
		 * The URL this client last loaded or handed off; a navigation to about:blank reloads it
		 * instead.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies set during the page load to storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means the app took care of the URL; false lets the WebView load it
			// itself. Checks run in order: contact actions, then scheme handlers, then the
			// openExternally policy.
			boolean handled = false;

			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();

				// Known schemes are tried first. If handleContactAction declines, the URL falls
				// through to the checks below.
				if (ContactActions.isContactAction(url)) { // Known url schemes
					if (ContactActions.handleContactAction(Html49347.this, url))
						return true;
				}

				if (scheme != null) {
					// A tel link opens the dialer; if that fails, a toast is shown and the link is
					// still consumed so the WebView never loads it.
					if (scheme.equals("tel")) { // Phone numbers
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) { // Mailto,
																												// Geo,
																												// Market
																												// links
						try {
							// mailto, geo and market links go to any app that views them; if the
							// launch throws, the WebView loads the link itself.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) { // YouTube
																// protocol.
						try {
							// YouTube-scheme links follow the same launch-or-load pattern.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							// open web links outside of the app
							ContactActions.openUrl(view.getContext(), url);
							lastUrl = url;
							handled = true;
						} catch (android.content.ActivityNotFoundException e) {
							// could not open it outside, just load it anyway
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else {
						// asset url, so just load it
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} catch (Exception e) {
					// Any other failure on this path falls back to loading the URL in place.
					view.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			} else if (url.equals("file:///android_asset/webkit/")) {
				// let the WebView handle this url itself
				handled = false;
			} else {
				// Ordinary links load in the same WebView; for example, after page A has loaded, a
				// link to about:blank reloads A.
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				} else {
					view.loadUrl(lastUrl);
				}
				handled = true;
			}

			return handled;
		}

	}

}
