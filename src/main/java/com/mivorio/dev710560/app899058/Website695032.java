/*
 * Hosts a WebView screen whose first page is chosen in onCreate. It loads, in order of preference,
 * a bundled asset path from an intent extra, the saved WebView state, or a URL from a string
 * resource. For each navigation, PageClient decides whether the WebView loads it or an intent
 * hands it to another app, and it keeps lastUrl so an about:blank navigation can replay the
 * previous target. currentUrl, set in onPageStarted, feeds the refresh menu item and the retry
 * dialog for connection errors. ChromeClient answers geolocation prompts, parking the callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult resolves request code 1.
 */
package com.mivorio.dev710560.app899058;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website695032 extends MivorioActivity {
    /**
     * Requested together under request code 1, and onRequestPermissionsResult allows geolocation
     * only if every entry comes back granted.
     */
    private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	WebView webView;
    /**
     * -1 means not yet read, and onCreate then fills it once from AppSettings.
     */
    int themeIndex = -1;
    MenuItem refreshItem;
    private int pendingIndex = -1;
    /**
     * Last non-blank URL that a page started loading. Refresh and the retry dialog reload it, and
     * showConnectionError reacts only to errors for this exact URL.
     */
    private String currentUrl;
    /**
     * Chooses between the two final branches of shouldHandleUri. True sends links that UriUtils
     * does not keep in the WebView out to a browser, and false lets the WebView load them. True
     * also skips the dedicated sms/smsto branch.
     */
    private boolean externalHandling = false;
    /**
     * True between onResume and onPause, and it gates the connection error dialog.
     */
    private boolean resumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item if the menu is built during a load.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom-related WebView settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, held while a rationale dialog or a permission request is open. A
     * second prompt before the answer overwrites it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method or an exception inside the call is swallowed, and nothing happens once
     * webView is null, as it is after onRenderProcessGone.
     */
    private void invokeWebViewMethod (String methodName)
    {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * An expanded refresh action view marks a page as loading, and onPageFinished collapses it
     * again. Does nothing before onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website695032_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)  {
            // Grants twice the page's estimated size; for example, an estimate of 5 MB yields a 10
            // MB quota. The current and total quota are not consulted.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)  {
            // With geolocation off, the else branch refuses every prompt at once. The final false
            // argument means the decision is not retained for the origin.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website695032.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website695032.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already granted, so the origin is allowed
                    // immediately.
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If either permission calls for a rationale, a dialog explains first, and
                    // only OK starts the system request. Cancel, or dismissing the dialog, denies
                    // the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website695032.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website695032.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website695032.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website695032.this);
                        builder.setMessage(rationale);
                        builder.setPositiveButton(android.R.string.ok, permissionDialogListener);
                        builder.setNegativeButton(android.R.string.cancel, permissionDialogListener);
                        builder.setOnCancelListener(permissionCancelListener);
                        builder.create().show();
                    } else {
                        // No rationale is needed, so the system request starts directly, and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website695032.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation and tracks load and error events. lastUrl holds the most recent
     * target recorded by the routing methods and starts empty.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, so even a failed launch is what an about:blank
         * navigation replays. Any exception from building or starting the intent ends in a toast
         * and false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Website695032.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website695032.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Same pattern with a plain action-plus-data intent. An errorId of 0 suppresses the toast.
         * Callers ignore the result and report the URL as handled either way.
         */
        private boolean launchIntent(String action, Uri url, int errorId) {
            this.lastUrl = url.toString();
            try {
				Intent invocationIntent = new Intent(action, url);
				Website695032.this.startActivity(invocationIntent);
				return true;
			} catch (Exception e) {
				if (errorId != 0) {
					Toast.makeText(Website695032.this.getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
        }
        
        /**
         * Returns true when the WebView must not load the URI itself. Checks run in a fixed order:
         * internal URIs, tel, sms/smsto (only without externalHandling), mailto, geo, market,
         * vnd.youtube, then the externalHandling split. For example, a mailto link goes to a VIEW
         * intent and true is returned even when no mail app exists.
         */
        private boolean shouldHandleUri(WebView viewer, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // Internal URIs are opened inside the app by IntentHelper. A failure only shows a
            // toast, and the WebView still never loads them.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentHelper.openInternalUri(Website695032.this, uri)) {
                    Toast.makeText(Website695032.this.getApplicationContext(), Website695032.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links are normalized and sent to the dial action, which shows the number
                // instead of calling it.
                Uri tel = IntentFactory.prepare(UriUtils.normalizeTel(uri), 5432);
                this.launchIntent("android.intent.action.DIAL",  tel, R.string.dialer_not_available);
                return true;
            }

            if (! externalHandling) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    Uri sms = IntentFactory.prepare(uri, 5432);
                    this.launchExternalIntent(sms, scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418),  R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5418),  R.string.no_app_found_to_open_map_location);
                return true;

            }

            if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5432),  R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepare(uri, 5383),  R.string.no_app_found_to_open_url);
                return true;
            }

            // Links that UriUtils keeps in the WebView return false. Any other link is rewritten
            // by IntentFactory.toExternalUri and opened in a browser, and a missing browser only
            // produces a toast.
            if (externalHandling) {
                String processedString = null;
                Uri processedUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = uriString;
                        return false;
                    }
                    processedUri = IntentFactory.toExternalUri(uri);
                    processedString = processedUri.toString();
                    try {
                        IntentHelper.openInBrowser(viewer.getContext(), processedString);
                    } catch (ActivityNotFoundException e) {
						Toast.makeText(Website695032.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = processedString;
                    return true;
                }
                catch (Exception e) {}

                // Reached only when an exception escaped the try above. A link meant for the
                // WebView, or one whose rewrite failed, gets a failure toast. If the rewrite had
                // succeeded, the rewritten text is shown and stored instead.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(Website695032.this.getApplicationContext(), Website695032.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayText(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    if (processedUri != null) {
                        Toast.makeText(Website695032.this.getApplicationContext(), Website695032.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(processedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = processedString;
                        return true;
                    } else {
                        Toast.makeText(Website695032.this.getApplicationContext(), Website695032.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                // The navigation is consumed even after a failure, so the WebView never shows the
                // page.
                this.lastUrl = uriString;
                return true;
            } else {
                // This asset directory URL is always let through without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                }
                // An about:blank navigation replays lastUrl instead of loading the blank page. If
                // lastUrl has a scheme handled above (or "mivorio"), it goes back through this
                // method so it is sent to an app, not loaded in the WebView.
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    // Replay the last requested URL, handing special schemes back to this method
                    Uri lastUrlUri = Uri.parse(this.lastUrl);
                    boolean pluginBypass = false;
                    if (lastUrlUri != null) {
                        String lastUrlScheme = lastUrlUri.getScheme();
                        if ("mivorio".equals(lastUrlScheme)) pluginBypass = true;
                        if ("tel".equals(lastUrlScheme)) pluginBypass = true;
                        if ("mailto".equals(lastUrlScheme)) pluginBypass = true;
                        if ("geo".equals(lastUrlScheme)) pluginBypass = true;
                        if ("market".equals(lastUrlScheme)) pluginBypass = true;
                        if ("vnd.youtube".equals(lastUrlScheme)) pluginBypass = true;
                        if ("sms".equals(lastUrlScheme)) pluginBypass = true;
                        if ("smsto".equals(lastUrlScheme)) pluginBypass = true;
                    }
                    if (pluginBypass) {
                        // Its return value is dropped, because the blank navigation is consumed
                        // either way.
                        this.shouldHandleUri(viewer, lastUrlUri);
                    } else {
                        viewer.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // An ordinary link with externalHandling off is remembered for about:blank replay
                // and loaded by the WebView.
                this.lastUrl = uriString;
                return false;
            }
        }

        /**
         * Reacts only when the failing URL equals currentUrl, so errors for other URLs are
         * ignored. The page is replaced by about:blank, whose onPageFinished clears history. A
         * Retry/Cancel dialog appears only while the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, final String badURL) {
            if (Website695032.this.currentUrl != null && Website695032.this.currentUrl.equals(badURL)) {
                view.loadUrl("about:blank");
                if (resumed && !Website695032.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website695032.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Website695032.this.currentUrl != null) {
                                // currentUrl still holds the failed URL here, because
                                // onPageStarted skips about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading indicator and flushes cookies. When the blank error page finishes,
            // the back/forward list is cleared, so Back no longer walks into the failed page.
            Website695032.this.pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                Website695032.this.currentUrl = url;
            }
            Website695032.this.pageLoading = true;
            Website695032.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The pre-API-23 error callback feeds the same handler as the request-based overload
            // below.
            this.showConnectionError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request URL is compared against currentUrl inside showConnectionError.
            this.showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone; release the WebView so it is not used again.
            if (Website695032.this.webView != null) {
                Website695032.this.webView.destroy();
                Website695032.this.webView = null;
            }
            // Returning true tells the system the app handled the renderer loss, so the app
            // process is not killed. webView stays null afterward, and the null checks in back,
            // refresh, pause/resume and state saving skip it.
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route to shouldHandleUri, and its true result cancels the WebView
            // load.
            return this.shouldHandleUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView viewer, String url) {
            // A null or empty URL is blocked and recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return this.shouldHandleUri(viewer, Uri.parse(url));
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeIndex == -1) {
            themeIndex = AppSettings.getThemeIndex(this);
        }

        setToolbarTitle(R.string.Website695032_activity_title);

		// CookieSyncManager must exist before onPause, onResume and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) this.findViewById(R.id.webView1);
		// Clients and settings are all applied before any load starts below.
		this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
		this.webView.setWebViewClient(new PageClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name; for example, package a.b gives /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + Website695032.this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, mixed content on secure pages follows compatibility mode, and
            // this WebView accepts third-party cookies.
            this.webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden even
        // when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to any app that can view the URL with its MIME type. If none exists, the
        // URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website695032.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(Website695032.this.webView.getContext(), url);
                }
            }
        });

		String activityPages = "";
        Intent intent = getIntent();
        if (intent != null) {
        	activityPages = intent.getStringExtra("com.mivorio.dev710560.app899058.NAVIGATION_PAGE");
        }

        if (activityPages != null && !activityPages.equals("")) {
            String target = "file:///android_asset/Website695032" + activityPages;
			this.webView.loadUrl(target);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Website695032_webview_content));
		}

        LinearLayout footerLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Places a content ad in the footer layout. onDelayedAdLoad repeats the same call later.
        AdManager.loadContentAd(this, footerLayout, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflator = this.getMenuInflater();
		inflator.inflate(R.menu.webview_options_menu, menu);
        // Stores the item for updateRefreshItem and onPageFinished. If a load is already running,
        // its action view is expanded now.
        refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout footerLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, footerLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history, and only finishes the activity when there is no
		// history left, or when the WebView is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Reloads currentUrl rather than the WebView's current entry, which after a connection
			// error is about:blank. reload is the fallback before any page has started.
			case R.id.refresh:
				if (webView != null) {
                    if (currentUrl != null) {
                        this.webView.loadUrl(currentUrl);
                    } else {
                        this.webView.reload();
                    }
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
        // Pauses the WebView through reflection and stops cookie sync. resumed is cleared so no
        // error dialog is shown while paused.
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Only request code 1 with a pending prompt is handled here, and anything else goes to the
        // superclass. The origin is allowed only if results are non-empty and all granted; for
        // example, {GRANTED, DENIED} denies it, and so does an empty array from an interrupted
        // request.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            if (grantResults.length > 0) {
                granted = true;
                for (int result: grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
        // Resumes the WebView and cookie sync, and sets resumed so error dialogs can show again.
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Writes the WebView back/forward state for onCreate's restore path. Skipped once a
		// renderer loss has released the WebView.
		if (this.webView != null) {
			this.webView.saveState(bundle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must provide webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
		// look up.
		this.setContentView(R.layout.webview_main);
	}
}
