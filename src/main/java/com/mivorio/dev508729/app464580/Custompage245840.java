/*
 * Shows a page in a WebView with JavaScript, DOM storage, zoom and cookie syncing set up in
 * onCreate. The page is an asset page named by an intent extra, or else saved WebView state, or
 * else a default URL from resources. PageViewClient decides for each navigation whether to hand it
 * to another app or load it in place. It also flips the shared loading flag that, with
 * onCreateOptionsMenu, drives the refresh item's indicator. PageChromeClient answers geolocation
 * prompts, parking the callback and origin in fields until onRequestPermissionsResult answers
 * under request code 1.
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

public class Custompage245840 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from AppSettings only while it is still -1.
     */
    int classIndex = -1;
	private int pendingIndex = -1;

    /**
     * When true, links not taken by a scheme rule are opened outside the app unless they are asset
     * URLs; when false they load inside the WebView.
     */
    private boolean openExternally = true;
    /**
     * Set when a page starts and cleared when it finishes; onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * Read in onCreate to turn on WebView geolocation and again in the prompt handler, which
     * refuses every origin while this is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, all applied
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
	private static MivorioActivity.AccessChecker helper = new MivorioActivity.AccessChecker();
	/**
	 * Callback and origin held between a geolocation prompt and its answer from the dialog or the
	 * permission result; onRequestPermissionsResult clears both after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    @Override
	public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
		if (classIndex == -1) {
			classIndex = AppSettings.getActivityIndex(this);
		}
        setActivityTitle(R.string.Custompage245840_activity_title);
        
        // CookieSyncManager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Other requested features
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        // Enable support for zooming
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are offered to any app that can view the URL with its MIME type; if no app
        // can, the URL goes to ContactActions.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
            	Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            	downloadIntent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(downloadIntent);
				} catch (ActivityNotFoundException e) {
                    ContactActions.openUrl(webView.getContext(), url);
				}
            }
        });

		// Starts empty so the asset check is skipped when there is no intent; getStringExtra can
		// still make it null, hence the null test below.
		String pageName = "";
        Intent i = getIntent();
        if (i != null) {
            pageName = i.getStringExtra("com.mivorio.dev508729.app464580.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("") && isPageAssetUrl("file:///android_asset/Custompage245840" + pageName)) {
            String pageUrl = "file:///android_asset/Custompage245840" + pageName;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage245840_webview_content));
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupContentAd(this, layout, AdConfig.AdPlacement.NONE);
    }
    
    private static boolean isPageAssetUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null || !"file".equals(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        // Backslashes become slashes before splitting, so a backslash cannot hide a dot segment
        // from the check below.
        path = path.replace('\\', '/');
        for (String segment : path.split("/")) {
            if (segment.equals("..") || segment.equals(".")) {
                return false;
            }
        }
        return path.startsWith("/android_asset/Custompage245840");
    }

    /**
     * Expands the refresh item's action view as the loading indicator; does nothing until the
     * options menu has set refreshItem.
     */
    protected final void showLoadingIndicator() {
    	if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    private final class PageChromeClient extends WebChromeClient {
    	@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Each time a page exceeds its database quota, the new quota is twice the estimated
    		// size, e.g. an estimate of 5 MB grants 10 MB.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage245840.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored before asking so the dialog or onRequestPermissionsResult can answer
					// the same page later; a second prompt before any answer replaces the first.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage245840.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the case handled in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Custompage245840.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Cancelling the dialog counts as a refusal, so the page is not left
						// waiting for an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage245840.this)
								.b(msg)
								.a(listener)
								.b(listener)
								.a(cancelListener)
								.b()
								.show();
					} else {
						ActivityCompat.requestPermissions(Custompage245840.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class PageViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or passed to another app; when links open in place, an
		 * about:blank navigation reloads it.
		 */
		String lastUrl = "";

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	// Set here and cleared in onPageFinished; showLoadingIndicator is a no-op until the
        	// menu exists.
        	Custompage245840.this.loading = true;
        	showLoadingIndicator();
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
			if (url != null && !url.equals("")) {
				Uri parsedUri = Uri.parse(url);
				String scheme = null;
				if (parsedUri != null) {
					scheme = parsedUri.getScheme();
				}
				// A contact action that ContactActions does not handle still goes through the
				// scheme checks below.
				if (ContactActions.isContactAction(url)) {
					if (ContactActions.handleContactAction(Custompage245840.this, url)) {
						return true;
					}
				}
				if (scheme != null) {
					if (scheme.equals("tel")) {
						try {
							Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(i);
							handled = true;
							lastUrl = url;
						} catch (Exception e) {
							// A failed dial still counts as handled, so the tel URL is never
							// loaded into the page.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							handled = true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							handled = true;
							lastUrl = url;
						} catch (Exception e) {
							// With no app for the scheme, the WebView tries to load the URL
							// itself.
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							handled = true;
							lastUrl = url;
						} catch (Exception e) {
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
					}
				}
			}
            if (!handled) {
				if (openExternally) {
					try {
						// Non-asset URLs go to ContactActions.openUrl while asset URLs stay in the
						// WebView; any failure falls back to loading in place.
						if (!URLUtil.isAssetUrl(url)) {
							try {
								ContactActions.openUrl(view.getContext(), url);
							} catch (ActivityNotFoundException e) {
								// At least try loading it in the web view
                                view.loadUrl(url);
							}
							lastUrl = url;
							handled = true;
						} else {
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} catch (Exception e) {
						// At least try loading it in the web view
                        view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} else {
					// The webkit asset URL is left to the web view; about:blank reloads the last URL
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
                            view.loadUrl(url);
							lastUrl = url;
						} else {
                            view.loadUrl(lastUrl);
						}
						handled = true;
					}
				}
            }
    		return handled;
    	}

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }
        
        @Override
        public final void onPageFinished(WebView view, String url) {
        	// Clears the flag and collapses the indicator, then syncs cookies from memory to
        	// storage.
        	loading = false;
        	if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	}
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String
        description, String failingUrl)
        {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page clients can expand or collapse it; before this point
        // showLoadingIndicator has nothing to expand, which is why the loading flag is checked
        // next.
        refreshItem = menu.findItem(R.id.refresh);
        // If already loading, show an indicator
        if (loading) {
        	showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
        switch (item.getItemId()) {
        case R.id.refresh:
        	if (webView != null) {
                webView.reload();
            }
        	handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
		}
        return handled;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // WebView.onResume and onPause are looked up by reflection, so a WebView without them is
        // skipped.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
    	super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved state is what onCreate restores when no asset page is requested.
        webView.saveState(outState);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
    	handled = super.onKeyDown(keyCode, event);
        return handled;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Answers the stored callback only while a prompt is pending; an empty result
				// array counts as denied. Other request codes, and code 1 with nothing pending, go
				// to the superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
					pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}
			} break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Calls a public no-argument WebView method by name; a missing method, blocked access or an
	 * exception thrown inside the method is swallowed.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// The method is not available on this WebView
			}
		}
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName() {
		return "Custom Page";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Custompage245840_activity_title);
	}

	@Override
	protected final boolean isAccessAllowed() {
		// Access is checked with the key "none" through the checker shared by all instances.
		return helper.checkAccess(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
}
