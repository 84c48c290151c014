/*
 * Runs one set of behaviour checks against every audio screen in the parameter list. Each screen
 * is opened as a user opens it: its row is clicked on the home activity, and the activity is built
 * from the intent that click started. Before each check, a ServiceHost with a cache hosts the
 * services, fake media info makes every source three seconds long, and the screen's old private
 * cache index is written to disk so the merge into the shared cache can be checked. Each action is
 * followed by host.run() before anything is asserted on the views or on the AudioService.
 */
package com.mivorio.dev710560.app899058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each audio screen's jobs, started as the home screen starts it, with its services hosted. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Each run is labelled with its screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Every name must appear in R.array.home_screen_classes, because start() finds the row to
        // click by its position there.
        return Arrays.asList(new Object[][]{
                {"Audio490937"}, {"Audio490939"}, {"Audio490940"}, {"Audio490941"}, {"Audio490942"}, {"Audio490943"}, {"Audio490944"}, {"Audio490945"},
                {"Audio490946"}, {"Audio490948"}, {"Audio490953"}, {"Audio490955"}, {"Audio490956"}, {"Audio490958"}, {"Audio490959"}, {"Audio490961"}});
    }

    /**
     * Entry written into the screen's old cache index and later looked up in the shared cache.
     */
    private static final String OLD_DOWNLOAD = "https://media.example.com/old.mp3";
    private final String screen;
    private ExampleHosts hosts;
    private ServiceHost host;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        hosts = new ExampleHosts();
        // The host's part: Robolectric plays any media it is handed as three seconds long, and
        // an asset's descriptor is known by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A descriptor is named by its offset, so two descriptors for the same asset give equal
        // data sources. This lets the tags registered in the track-info check match what the
        // screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new ServiceHost().withCache();
        // Kept so the merge check can query it and close() can destroy it.
        cache = (AudioCacheService) host.service(AudioCacheService.class);
        // The screen's own cache index, as an earlier start left it before the cache was shared.
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        own.setPath(OLD_DOWNLOAD, "old.mp3");
        own.setFlag(OLD_DOWNLOAD, true);
        own.setState(OLD_DOWNLOAD, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(host.app, screen + "_cache.dat", own);
        start();
    }

    /** Robolectric keeps LocalBroadcastManager across tests, so a screen left open would answer the next test's broadcasts. */
    @After
    public void close() {
        // The whole lifecycle is run down so no receiver from this screen stays registered.
        controller.pause().stop().destroy();
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        hosts.close();
    }

    /** Opens the screen as a person does: its row on the home screen. */
    private void start() throws Exception {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        // The row index equals the class name's position in the array, so the list rows must
        // follow the array's order.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(screen);
        ListView screens = home.findViewById(R.id.screen_list);
        screens.performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The started intent is passed along so its extras reach the new activity; setup() runs it
        // through to resumed.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        host.run();
    }

    private RecyclerView list() {
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the window at 480 by 1600 makes the RecyclerView create its
        // rows; without this, getChildAt finds no children.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        return activity.findViewById(R.id.recycler);
    }

    private List<String> titles() {
        // Titles in the adapter's data order, compared in places with the rows as drawn.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The titles as the rows draw them. */
    private List<String> shownTitles() {
        RecyclerView list = list();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return shown;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, running the host between tries; on
        // timeout it returns quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.run();
        }
    }

    @Test
    public void theListShowsTheTracksThroughItsManagerAndLoadsThemOnTheNextStart() throws Exception {
        // Every screen is expected to show these four tracks in this order.
        List<String> expected = Arrays.asList("Tone", "Episode", "Live radio", "Episode 7");
        assertEquals(expected, titles());
        // The first start leaves the playlist saved in the screen's own file.
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").isFile());

        // The screen is reopened with the delivered list cleared, so only the second start's
        // requests are checked.
        controller.pause().stop().destroy();
        host.delivered.clear();
        start();

        assertEquals(expected, titles());
        // The second start reads the saved file through a LOAD request instead of expanding the
        // list again.
        assertTrue(host.delivered.stream().anyMatch(i -> i.getAction().endsWith("PlaylistManager.action.LOAD")));
        assertFalse(host.delivered.stream().anyMatch(i -> i.getAction().endsWith("PlaylistManager.action.EXPAND")));
    }

    @Test
    public void theScreensOwnCacheIsMergedIntoTheSharedOne() throws Exception {
        // That screen is skipped, since it keeps no cache file to merge.
        assumeFalse("Audio490943 keeps no cache", screen.equals("Audio490943"));
        // The merge runs in the background, so the check waits until the old file is gone.
        await(() -> !activity.getFileStreamPath(screen + "_cache.dat").exists());
        assertFalse(activity.getFileStreamPath(screen + "_cache.dat").exists());
        assertTrue(cache.isCached(OLD_DOWNLOAD));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnTheService() {
        AudioService service = host.audioService;
        list().getChildAt(0).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Tone", text(R.id.track_title));
        // The 3000 ms media length, shown as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());

        // The order is sequential here, so next moves from 0 to 1 and previous moves back.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Episode", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener gets a full drag: start, progress to 1500, then release.
        seeking.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1500);
        seeking.onProgressChanged(seekBar, 1500, true);
        seeking.onStopTrackingTouch(seekBar);
        host.run();
        assertEquals(1500, service.getPosition());
        // 1500 ms shows as whole seconds: 1500 / 1000 = 1, so "0:01".
        assertEquals("0:01", text(R.id.time_current));

        // Stop is a menu item, not a button; afterwards the current time reads "0:00".
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeShowItAndKeepIt() throws Exception {
        // Each indicator tap confirms its new mode with a toast.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        // The screen is recreated, and the modes must come back both in the service's preferences
        // and in the menu's check marks.
        controller.pause().stop().destroy();
        start();
        // The options menu is built by hand so its checked items can be read.
        Menu options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void theRowsFollowAShuffleAndATappedRowPlaysTheTrackItShows() {
        List<String> before = shownTitles();
        // A shuffle can leave the order unchanged, so it is repeated up to 20 times until the
        // adapter order differs from the rows first drawn.
        for (int i = 0; i < 20 && titles().equals(before); i++) {
            menu(R.id.shuffle_mode_on);
        }
        List<String> shown = shownTitles();
        // The drawn rows must follow the shuffled data, and tapping the first row must play the
        // track that row shows.
        assertEquals(titles(), shown);
        list().getChildAt(0).performClick();
        host.run();
        assertEquals(shown.get(0), host.audioService.getCurrentItem().title);
    }

    @Test
    public void playBeforeARowIsChosenPlaysTheFirstRow() {
        // Play with no row chosen starts the first track.
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void aRefreshWhilePlayingKeepsTheTrackCurrent() {
        list().getChildAt(1).performClick();
        host.run();
        // The refresh happens while the second row is playing; it must stay current, and next must
        // move on to the third row.
        menu(R.id.refresh);
        assertEquals("Episode", host.audioService.getCurrentItem().title);
        assertEquals("Episode", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Live radio", host.audioService.getCurrentItem().title);
    }

    @Test
    public void refreshExpandsTheListAgain() {
        host.delivered.clear();
        menu(R.id.refresh);
        // The first request after a refresh is EXPAND, and the list still holds four tracks.
        assertTrue(host.delivered.get(0).getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertEquals(4, titles().size());
    }

    private Dialog trackInfo(int row) throws Exception {
        // The row's context menu is built by hand; its first item opens track info, and the check
        // waits until that dialog is showing.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsStationStatus() throws Exception {
        // Tags are registered for the tone asset's data source, built from the same offset the
        // transform in open() uses.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/tone.wav")) {
            DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone artist");
        }
        Dialog tags = trackInfo(0);
        assertTrue(text(tags, R.id.title_text).startsWith("Tone"));
        assertEquals("Tone artist", text(tags, R.id.artist_text));
        // Robolectric prepares a managed dialog only when it creates it, so the closed one is
        // removed, as Android would prepare it again.
        activity.removeDialog(2);

        // Row 2 is the live stream, whose dialog reports station status and bitrate instead of
        // file tags.
        Dialog station = trackInfo(2);
        assertTrue(text(station, R.id.title_text).contains("Artist - Song"));
        assertTrue(text(station, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(text(station, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        list().getChildAt(1).performClick();
        host.run();
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string with the title, then a space and the
        // episode's address under the lower-cased screen name.
        assertEquals(activity.getString(R.string.listening_to, "Episode") + " https://media.example.com/" + screen.toLowerCase() + "/episode.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsHome() {
        // The up item must start the home activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
