/*
 * Checks under Robolectric that the home activity lists one row per entry of home_screen_classes,
 * with the first and last rows titled by their screens, and that a click opens the class at that
 * position. It also checks that Up from another screen starts the home activity again with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheChosenOne() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = home.findViewById(R.id.screen_list);

        String[] screens = home.getResources().getStringArray(R.array.home_screen_classes);
        // One row per array entry; only the first and last titles are checked, which ties both
        // ends of the list to the array's order.
        assertEquals(screens.length, list.getCount());
        assertEquals(home.getString(R.string.Audio490937_activity_title), list.getItemAtPosition(0));
        assertEquals(home.getString(R.string.Website695032_activity_title), list.getItemAtPosition(screens.length - 1));

        // Clicking the last row must start the activity named by the last array entry.
        list.performItemClick(null, screens.length - 1, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Website695032.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsHome() {
        Website687830 screen = Robolectric.setupActivity(Website687830.class);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), opened.getComponent().getClassName());
        // Masking the flags lets other flags on the intent pass while CLEAR_TOP must be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
