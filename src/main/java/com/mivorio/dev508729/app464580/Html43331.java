/*
 * An activity that shows HTML in a WebView, routes tapped links by scheme to other apps or back
 * into the view, and asks for location permission on behalf of pages. onCreate configures the
 * WebView, attaches ChromeClient for geolocation prompts and storage quota and PageClient for link
 * routing and load state, then picks the first page. PageClient's start and finish callbacks
 * toggle the loading flag and the refresh item's action view, and onCreateOptionsMenu replays that
 * state if the menu is built mid-load. A location prompt parks the WebView callback and origin in
 * shared fields until the rationale dialog or onRequestPermissionsResult answers it. The lifecycle
 * methods forward pause and resume to the WebView by reflection and start or stop cookie sync.
 */
package com.mivorio.dev508729.app464580;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Html43331 extends MivorioActivity {
	/**
	 * -1 marks the theme as not yet chosen, and onCreate fills it from AppSettings only while it
	 * still holds -1.
	 */
	int themeId = -1;
	private int requestCode = -1;
	/**
	 * When true, links that no scheme rule claims are handed to ContactActions.openUrl instead of
	 * being loaded here; nothing in this class sets it.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied at once, and onCreate does not enable
	 * geolocation in the WebView settings.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for the five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Together with pendingGeoOrigin, holds a page's location request while the permission flow
	 * runs; onRequestPermissionsResult answers and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * A single static checker shared by every instance of this activity and queried by
	 * isAccessAllowed.
	 */
	private static AccessChecker helper = new AccessChecker();

	/** Call a method on the webview by reflection
	 * @param methodName The method to be called on the webview.
	 */
	private void callWebViewMethod(String methodName) {
		// Looks up a public no-argument method by name at run time, so a name the WebView lacks,
		// or a call that throws, leaves the view unchanged.
		if (webView != null) {
			try {
				final Method req = WebView.class.getMethod(methodName);
				req.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			    // Eat it
			}
		}
	}
	
	private final class ChromeClient extends WebChromeClient {
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    	if (geolocationEnabled) {
        		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Html43331.this, Manifest.permission.ACCESS_FINE_LOCATION);
        		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		    		pendingGeoCallback = callback;
		    		pendingGeoOrigin = origin;
        			// The rationale dialog appears only when the system says one is due; otherwise
        			// the permission is requested directly.
        			if (ActivityCompat.shouldShowRequestPermissionRationale(Html43331.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String rationale = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the code that
										// onRequestPermissionsResult matches to answer the parked
										// callback.
										ActivityCompat.requestPermissions(
												Html43331.this,
												new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
												1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Deny without retaining the choice, so the page can ask
										// again later.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						// Builds the dialog from the rationale text, the click handler for both
						// buttons and the cancel handler, then shows it.
						new android.support.v7.app.AlertDialog.Builder(Html43331.this)
								.b(rationale)
								.a(handler)
								.b(handler)
								.a(cancelHandler)
								.b()
								.show();
					} else {
						ActivityCompat.requestPermissions(
								Html43331.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								1);
					}
        		}
        		else {
        			// Permission already granted
        			callback.invoke(origin, true, false);
        		}
	    	}
	    	else {
	    		// Geolocation is switched off for this activity, so the origin is refused and the
	    		// refusal is not retained.
	    		callback.invoke(origin, false, false);
	    	}
	    }
	    
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
				long currentQuota, long estimatedSize, 
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates, regardless of the current quota; for
			// example an estimate of 5 MB yields a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
	}

	private final class PageClient extends WebViewClient {
		/**
		 * The last URL this client routed; a request for about:blank reloads it instead.
		 */
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean urlHandled = false;

			if (url != null &&
				url.equals("") == false) {

				// Check for specific schemes
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// Check for specific ContactActions
				if (ContactActions.isContactAction(url)) {
					if (ContactActions.handleContactAction(Html43331.this, url)) {
						return true;
					}
				}

				if (scheme != null) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call; without a dialer a toast is shown and the URL still counts as
					// handled.
					if (scheme.equals("tel")) {
						try {
							Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(dial);
							lastUrl = url;
							urlHandled = true;
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							urlHandled = true;
						}
					} else if (scheme.equals("mailto") ||
						scheme.equals("geo") ||
						scheme.equals("market")) {
						// If no installed app accepts the intent, the link falls back to loading
						// inside the WebView.
						try {
							Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(vi);
							lastUrl = url;
							urlHandled = true;
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							urlHandled = true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(vi);
							lastUrl = url;
							urlHandled = true;
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							urlHandled = true;
						}
					}
				}
			}

			if (urlHandled == false) {
				// Only URLs that no scheme rule or contact action claimed reach this point.
				if (openExternally == true) {
					try {
						// Asset URLs stay inside the WebView even when external opening is on.
						if (URLUtil.isAssetUrl(url) == false) {
							try {
								ContactActions.openUrl(view.getContext(), url);
								lastUrl = url;
								urlHandled = true;
							} catch (ActivityNotFoundException e) {
								// Fall-back to just loading the url
								view.loadUrl(url);
								lastUrl = url;
								urlHandled = true;
							}
						} else {
							// Local assets are always loaded in the webview
							view.loadUrl(url);
							lastUrl = url;
							urlHandled = true;
						}
					}
					catch (Exception ex) {
						// Any other failure while opening externally also falls back to an in-view
						// load.
						view.loadUrl(url);
						lastUrl = url;
						urlHandled = true;
					}
				} else {
					// Skip loading for the internal webkit URL
					if (url.equals("file:///android_asset/webkit/") == false) {
						// For the skipped webkit asset URL, urlHandled stays false and the WebView
						// loads it itself.
						if (url.equals("about:blank") == false) {
							view.loadUrl(url);
							lastUrl = url;
						} else {
							// lastUrl is left unchanged, so repeated about:blank requests keep
							// reloading the same page, e.g. the last routed http page.
							view.loadUrl(lastUrl);
						}
						urlHandled = true;
					}
				}
			}

			return urlHandled;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, collapses the refresh indicator and flushes cookies to
			// storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the options menu may exist, and onCreateOptionsMenu reads it
			// to show the indicator late.
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Defers to the default behaviour, so the WebView fetches every resource itself.
			return super.shouldInterceptRequest(view, url);
		}
	}

	protected final void showLoadingIndicator() {
		// Does nothing until onCreateOptionsMenu has captured the refresh item.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    @Override
	protected final String getActivityTitle() {
		return getString(R.string.Html43331_activity_title);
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
	protected final boolean isAccessAllowed() {
		return helper.checkAccess(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed ()
	{
		// Go to the previous activity
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	if (themeId == -1) {
    		themeId = AppSettings.getActivityIndex(this);
    	}

        setActivityTitle(R.string.Html43331_activity_title);

		// getInstance, called by onPageFinished, onPause and onResume, needs this instance to
		// exist first.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before the first loadUrl below, so the first page already
		// passes through them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLightTouchEnabled(true);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed HTTP and HTTPS content loads in compatibility mode and
		// third-party cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// These settings all follow zoomEnabled, but the on-screen zoom buttons stay hidden either
		// way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
										String mimetype, long contentLength) {
				// Downloads are passed to whichever app handles the URL and MIME type, and
				// ContactActions.openUrl is used when none does.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					ContactActions.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev508729.app464580.NAVIGATION_PAGE");
		}

		if (page != null && page.equals("") == false) {
			String url = "file:///android_asset/Html43331" + page;
			webView.loadUrl(url);
		} else {
			// Without an extra, saved WebView state is restored, and only a fresh start loads the
			// URL from the string resource.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html43331_webview_content));
			}
		}

    	AdConfig.AdPlacement placement = AdConfig.AdPlacement.NONE;
		AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), placement);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    // A page may have started loading before the menu existed, so the indicator is shown now
	    // if loading is still set.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (loading) {
	    	showLoadingIndicator();
	    }
	    
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* This is called when a key is pressed while the WebView activity is in-focus */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and falls through to normal handling once no
        // history is left.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
             return true;
        }
        return(super.onKeyDown(keyCode, event));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	if (webView != null) {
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
		// Pauses the WebView through reflection and stops cookie syncing until onResume starts it
		// again.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Check if request was granted
		switch (requestCode) {
			case 1: {
				// With no parked request, this case has no break and falls through to the default
				// branch, which passes the result to the superclass.
				if (pendingGeoCallback != null &&
						pendingGeoOrigin != null) {
					boolean granted = false;
					// granted stays false unless the first result reports the permission as
					// granted.
					if (grantResults.length > 0) {
						// If request is cancelled, the result arrays are empty.
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							granted = true;
						}
					}
					// The page gets the answer without retaining it, and both fields are cleared
					// so a later result cannot answer the same request twice.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history so that onCreate can restore it when no page extra is given.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
