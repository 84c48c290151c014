/*
 * Opens each of two web screens as an activity and drives its WebView as a user or page would,
 * then checks the intents, toasts, dialogs and reloads that follow. Screens are found by class
 * name in the app package. click() calls the view's shouldOverrideUrlLoading, where true means the
 * app took the link and false means the WebView loads it. Two tests turn on activity checking so
 * that links no installed app can take lead to toasts. The download test registers a browser that
 * handles https with the package manager so its intent can resolve.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {

    private static final String[] SCREENS = {"Website687830", "Website695032"};
    private static final String PACKAGE = "com.mivorio.dev710560.app899058";

    /**
     * setupActivity runs the activity up to resumed and visible, so the WebView has already
     * received its first URL.
     */
    private static Activity open(String screen) throws Exception {
        return Robolectric.setupActivity(Class.forName(PACKAGE + "." + screen).asSubclass(Activity.class));
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    private static boolean click(Activity screen, String url) {
        WebView view = webView(screen);
        return view.getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Each screen's bundled page is index.html in an asset folder named after the screen.
     */
    private static String pageOf(String screen) {
        return "file:///android_asset/" + screen + "/index.html";
    }

    @Test
    public void eachScreenLoadsItsBundledPage() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            assertEquals(pageOf(screen), shadowOf(webView(activity)).getLastLoadedUrl());
            // The screen's asset folder must exist and hold at least one entry.
            assertTrue(activity.getAssets().list(screen).length > 0);
        }
    }

    @Test
    public void linksGoWhereTheirKindIsSent() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);

            // A tel: link opens the dialer with the spaces dropped from the number, and an sms:
            // link goes out as SENDTO.
            assertTrue(click(activity, "tel:+1 555 0100"));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100", dial.getDataString());

            assertTrue(click(activity, "sms:+15550100"));
            assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

            // mailto:, geo: and market: links are passed on unchanged as VIEW intents.
            for (String url : new String[]{"mailto:info@example.com", "geo:0,0?q=Example", "market://details?id=com.example"}) {
                assertTrue(click(activity, url));
                Intent view = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(url, view.getDataString());
            }

            // The custom scheme names the other screen's class. The part after # travels in the
            // NAVIGATION_PAGE extra, starting with its slash.
            String other = screen.equals(SCREENS[0]) ? SCREENS[1] : SCREENS[0];
            assertTrue(click(activity, "mivorio:" + other + "#/page2.html"));
            Intent internal = shadowOf(activity).getNextStartedActivity();
            assertEquals(PACKAGE + "." + other, internal.getComponent().getClassName());
            assertEquals("/page2.html", internal.getStringExtra(PACKAGE + ".NAVIGATION_PAGE"));

            // An outside https page and one of the screen's own asset pages both give false, so
            // the WebView loads them itself.
            assertFalse("an outside page opens in the WebView", click(activity, "https://www.example.com/"));
            assertFalse(click(activity, "file:///android_asset/" + screen + "/page2.html"));
        }
    }

    @Test
    public void aLinkNoAppCanTakeShowsAToast() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws. Each kind of
        // link must then show its own toast, and an unknown screen puts its URL into the failure
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String screen : SCREENS) {
            Activity activity = open(screen);

            click(activity, "tel:+15550100");
            assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
            click(activity, "mailto:info@example.com");
            assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
            click(activity, "sms:+15550100");
            assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
            click(activity, "mivorio:NoSuchScreen");
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio:NoSuchScreen"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aDownloadLinkGoesToTheBrowser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A browser component with a VIEW filter for https in the BROWSABLE and DEFAULT categories
        // gives the download intent a target that activity checking accepts.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

        for (String screen : SCREENS) {
            Activity activity = open(screen);
            DownloadListener downloads = shadowOf(webView(activity)).getDownloadListener();
            // The screen's download listener must start an intent for the file URL with the
            // BROWSABLE category.
            downloads.onDownloadStart("https://www.example.com/file.zip", "agent", "attachment", "application/zip", 10);

            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals("https://www.example.com/file.zip", opened.getDataString());
            assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    @Test
    public void aLoadErrorOffersRetryAndRefreshReloads() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            WebView view = webView(activity);
            WebViewClient client = view.getWebViewClient();
            String page = "file:///android_asset/" + screen + "/page2.html";

            // onPageStarted with the same URL comes before the error, as in a real load. After the
            // error the view must show about:blank and an AlertDialog whose positive button
            // retries.
            client.onPageStarted(view, page, null);
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work the click queued before the URL is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, shadowOf(view).getLastLoadedUrl());

            // Loading about:blank first shows that refresh reloads the failed page, not the URL
            // the view loaded last.
            view.loadUrl("about:blank");
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backAfterTheRendererIsGoneClosesTheScreen() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            WebView view = webView(activity);
            // The detail passed for the gone renderer is null. After that, a full BACK press, down
            // then up, must finish the activity.
            view.getWebViewClient().onRenderProcessGone(view, null);

            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen, activity.isFinishing());
        }
    }
}
