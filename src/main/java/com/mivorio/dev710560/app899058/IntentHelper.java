package com.mivorio.dev710560.app899058;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts other apps and this app's screens for the Website screens' links. */
public final class IntentHelper {

    private IntentHelper() {
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (!(context instanceof Activity)) {
            // Starting from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            // SMS links are opened with SENDTO rather than VIEW.
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens mivorio:ScreenClass#page: the screen of that class in this package, with the page as
     * its navigation page. False when there is no such screen.
     */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        String prefix = IntentHelper.class.getPackage().getName() + ".";
        // Example: mivorio:AboutActivity#intro gives the class AboutActivity in this package and
        // the page "intro".
        String className = prefix + uri.getSchemeSpecificPart();
        try {
            // Only Activity subclasses are started; any other class found by that name returns
            // false.
            if (!Activity.class.isAssignableFrom(Class.forName(className))) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        // Without a fragment, the extra is null.
        intent.putExtra(prefix + "NAVIGATION_PAGE", uri.getFragment());
        activity.startActivity(intent);
        return true;
    }
}
