/*
 * Supplies shared screen behaviour: onCreate lets the subclass fill the window, then wires up the
 * toolbar and the Up arrow. Up starts the first named parent screen and closes this one. Most
 * other members are default hooks that subclasses override, each returning null, false, true or an
 * empty array. onRetainNonConfigurationInstance is sealed so that subclasses pass retained state
 * through onRetainCustomNonConfigurationInstance instead.
 */
package com.mivorio.dev710560.app899058;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of every screen: sets the subclass's content view, makes the layout's toolbar the action
 * bar and offers Up navigation to the parent screen named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, or findViewById below cannot find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // Both defaults are false and an empty array, so a subclass must override
                // isParentReachable and getParentClassNamesArray to show the Up arrow.
                boolean up = isParentReachable() && getParentClassNamesArray().length > 0;
                // getActionBar is the toolbar just installed, so it is not null here.
                getActionBar().setDisplayHomeAsUpEnabled(up);
            }
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        // Without an action bar (toolbar disabled or missing from the layout), the window title is
        // used instead.
        if (getActionBar() != null) {
            getActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatch, int control) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses keep retained objects by overriding
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                // Only the first parent name is used; CLEAR_TOP brings a running instance of it
                // forward and removes the screens above it.
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes even with no parent, so Up then behaves like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Answers whether a screen of the given navigation style offers Up to its parent. */
    public static class ActivityHelper {

        public boolean isReachable(Activity activity, String style) {
            // Only the exact lowercase "material" answers true, and a null style gives false; the
            // activity is not consulted.
            return "material".equals(style);
        }
    }
}
