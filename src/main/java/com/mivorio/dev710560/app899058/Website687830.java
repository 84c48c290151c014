/*
 * Shows one web page in an embedded WebView inside a toolbar activity, starting from a bundled
 * asset named by an intent extra, from saved WebView state, or from a URL in string resources.
 * Each navigation passes through PageClient.handleUrl, which picks by scheme whether the WebView
 * loads the page or another app receives an intent, and records the target in lastUrl so that a
 * later about:blank load can replay it. PageClient's page callbacks update the shared currentUrl
 * and loading fields, which drive the refresh menu item, the refresh action and the no-connection
 * dialog. ChromeClient answers geolocation prompts and, when permission is still needed, parks the
 * callback and origin in pendingCallback and pendingOrigin until onRequestPermissionsResult
 * receives request code 1.
 */
package com.mivorio.dev710560.app899058;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Website687830 extends MivorioActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult allows geolocation only
     * when every returned entry is granted.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one helper serves all instances of this activity; here it only backs
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 marks the value as not yet read; onCreate loads it from AppSettings only while it still
     * holds -1.
     */
    int themeIndex = -1;
    /**
     * Assigned in onCreate and set to null by onRenderProcessGone, so every later use checks it
     * for null first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that, which is
     * why each use is null-checked.
     */
    MenuItem refreshItem;
    /**
     * URL of the last page that started loading, with about:blank skipped; refresh reloads it, and
     * the error dialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the no-connection dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    private int spareIndex = -1;
    /**
     * When true, sms and smsto links skip their own branch and ordinary links go to an outside
     * browser unless UriUtils says the WebView should load them; nothing in this class sets it to
     * true.
     */
    private boolean externalHandling = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * still show the busy state.
     */
    private boolean loading = false;
    /**
     * While false, the WebView's geolocation setting is left alone and ChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag controls five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held from a geolocation prompt until the permission answer arrives;
     * onRequestPermissionsResult sets both fields back to null after answering.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and invokes it; lookup and invocation
     * failures are swallowed, so an unavailable method is skipped, and nothing happens once the
     * view is gone.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * An expanded refresh item shows the busy state and onPageFinished collapses it again; before
     * the menu exists this does nothing.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website687830_activity_title);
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
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme index is read only on first creation; a value already held is kept.
        if (themeIndex == -1) {
            themeIndex = AppSettings.getThemeIndex(this);
        }

        setToolbarTitle(R.string.Website687830_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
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
        // Web SQL databases are stored under the app's own data folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Both calls exist only from API 21. Compatibility mode allows some insecure content
        // inside secure pages, and third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom keeps working while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type; when no such
        // app exists, the URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is missing, so the check below treats a null
        // extra and an empty extra alike.
        String asset = "";
        Intent intent = getIntent();
        if (intent != null) {
            asset = intent.getStringExtra("com.mivorio.dev710560.app899058.NAVIGATION_PAGE");
        }

        if (asset != null && !asset.equals("")) {
            String url = "file:///android_asset/Website687830" + asset;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website687830_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page that began loading before the menu existed could not mark the item busy then, so
        // that is done here.
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and leaves the activity only when there is
        // nothing to go back to, or when the WebView is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // currentUrl is reloaded rather than the WebView's current entry, which may be
            // about:blank after a connection error; reload() is used only when no page has started
            // yet.
            case R.id.refresh: {
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The view may be null after a renderer crash, and the reflective call skips it in that
        // case; cookie syncing stops while the activity is paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback and origin is handled here; any other result
        // goes to the superclass.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            boolean permissionsGranted = false;

            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise every entry must be granted, so {GRANTED, DENIED} gives false.
            if (grantResults.length > 0) {
                permissionsGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            }

            // The final false tells the WebView not to retain the decision, so the origin will
            // prompt again next time.
            pendingCallback.invoke(pendingOrigin, permissionsGranted, false);
            // With both fields cleared, a later result with code 1 and no new prompt goes to the
            // superclass.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
        // Restarts the cookie syncing that onPause stopped and sets resumed, which gates the error
        // dialog.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The WebView's history is written into the bundle so that onCreate can restore it when no
        // asset extra is given.
        if (webView != null) {
            webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }

    /**
     * Serves the WebView's database quota requests and its geolocation prompts.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                  long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size, so an estimate of 3 MB gives a quota of 6
            // MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, the prompt is denied without asking the user or the system.
            if (geolocationEnabled) {
                // Check for permissions
                if (ContextCompat.checkSelfPermission(Website687830.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website687830.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already granted, so the origin is allowed at
                    // once and the decision is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // Saved so that the dialog listeners or onRequestPermissionsResult can answer
                    // the WebView later.
                    pendingCallback = callback;
                    pendingOrigin = origin;

                    // When the system says a rationale should be shown for either permission, a
                    // dialog explains first: OK requests the permissions, while Cancel, back or
                    // touching outside denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website687830.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website687830.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String promptString = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website687830.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the prompt directly, without asking the
                                        // system for the permissions.
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website687830.this)
                                .setMessage(promptString)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    }
                    else {
                        // With no rationale needed, the permissions are requested directly and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website687830.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every navigation, tracks the page state shared with the activity, and handles load
     * errors and loss of the renderer.
     */
    final class PageClient extends WebViewClient {

        /**
         * Last navigation target this client handled, whether loaded or sent to another app; an
         * about:blank navigation replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current page, so failures of other URLs such as
         * subresources leave the page alone. The dialog appears only while the activity is resumed
         * and not finishing, so none is shown for an activity out of the foreground.
         */
        private void showNoConnectionDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Blanking hides the WebView's error page. onPageStarted skips about:blank, so
                // currentUrl still names the failed page, and onPageFinished clears history so
                // that back cannot return to it.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website687830.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry loads currentUrl, which still holds the failed page
                                // because the blank page did not replace it.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Records the URI, builds the intent through IntentHelper with the scheme as filter, and
         * on any exception shows a short toast and returns false; callers here ignore the result.
         */
        private boolean openExternalIntent(Uri uri, String filter) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, filter);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed, so the WebView loads nothing, and false to
         * let the WebView load it. The branches are tried in order, so the first match wins:
         * internal URIs, tel, sms or smsto, mailto, geo, market, vnd.youtube, external mode, the
         * webkit asset URL, about:blank, and finally any other URL.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal URIs open inside the app; when that fails, a toast shows the URI's display
            // text, and the navigation is consumed either way.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentHelper.openInternalUri(Website687830.this, uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT);
                    toast.show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone links are normalised and opened in the dialer with ACTION_DIAL, which does
                // not place the call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriUtils.normalizeTel(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(IntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                Uri fixedUri = null;
                String fixedUrl = null;

                try {
                    // Even in external mode, URIs that UriUtils marks for the WebView are let
                    // through and recorded.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    fixedUri = IntentFactory.toExternalUri(uri);
                    fixedUrl = fixedUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), fixedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    lastUrl = fixedUrl;
                    return true;
                } catch (Exception e) {
                    // Exceptions thrown by the checks, the conversion or the browser launch, other
                    // than a missing browser, land here. The toast names the furthest URI reached,
                    // and the method still returns true, so the WebView loads nothing.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatDisplayText(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = url;
                    } else if (fixedUri != null) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayText(fixedUri)), Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = fixedUrl;
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = url;
                    }
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri destinationUri = Uri.parse(lastUrl);
                boolean isScheme = false;

                if (destinationUri != null) {
                    String destinationScheme = destinationUri.getScheme();

                    if ("mivorio".equals(destinationScheme) ||
                            "tel".equals(destinationScheme) ||
                            "mailto".equals(destinationScheme) ||
                            "geo".equals(destinationScheme) ||
                            "market".equals(destinationScheme) ||
                            "vnd.youtube".equals(destinationScheme) ||
                            "sms".equals(destinationScheme) ||
                            "smsto".equals(destinationScheme)) {
                        isScheme = true;
                    }
                }

                if (isScheme) {
                    // The recursion ends because a URI with one of these schemes never reaches the
                    // about:blank branch again.
                    handleUrl(view, destinationUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Any other URL is recorded and loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the URI and starts an intent with the given action; when that fails, a toast
         * appears unless errorString is 0, and the method returns false, which callers here
         * ignore.
         */
        private boolean launchIntent(String action, Uri uri, int errorString) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorString != 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT);
                    toast.show();
                }

                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing loading and collapsing the refresh item ends the busy state that
            // onPageStarted began.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes this page's cookies to storage as soon as it finishes.
            CookieSyncManager.getInstance().sync();

            // Once the page is blank, history is cleared so that back cannot return to the blank
            // page or to a page that failed.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback that reports errors for the main page.
            showNoConnectionDialog(view, failingUrl);
        }

        /**
         * This overload can report subresource errors too; the currentUrl check in
         * showNoConnectionDialog keeps those failures from blanking the page.
         */
        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer crashed, so the view can no longer be used. It is destroyed and nulled,
            // and returning true keeps the app process alive. After this, refresh, saveState and
            // the pause/resume forwarding and onKeyDown skip it because they check for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passing to the superclass lets the WebView fetch every request itself.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request already carries a parsed URI, so it goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: the WebView loads nothing, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }
}
