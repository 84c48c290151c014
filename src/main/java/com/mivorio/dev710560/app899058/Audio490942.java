/*
 * Runs a music-player screen: a RecyclerView playlist with play, pause, previous and next buttons,
 * shuffle and repeat toggles, a seek bar and a per-track info dialog. onStart binds AudioService
 * for playback and AudioCacheService for downloads and registers three local broadcast receivers,
 * and onStop undoes all of it, so service fields are only usable between the two. The playlist is
 * either built directly from array resources or obtained through LOAD, EXPAND and SAVE intents to
 * Audio490942_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * Shuffle and repeat choices persist in a named preferences file and override the playlist's and
 * the service's own modes. Context-menu choices go through permission checks to ringtone setting,
 * or to sharing, cache commands and service commands.
 */
package com.mivorio.dev710560.app899058;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio490942 extends MivorioActivity
          implements View.OnClickListener,
          PlaylistAdapter.AdapterClickListener,
          PlaylistAdapter.AdapterContextListener {

   /**
    * Names the preferences file that holds only the shuffle and repeat modes, read and written
    * through getPrefs. List position and player state go to the activity's default preferences
    * file instead, so the two sets of keys never mix.
    */
   private static final String PREFS_NAME = "com.mivorio.dev710560.app899058.AudioActivity";
   /**
    * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written by saveListPosition to the default
    * activity preferences; PLAYLIST_MODE and REPEAT_MODE hold enum constant names in the
    * PREFS_NAME file and are parsed back with valueOf.
    */
   private static final String LIST_INDEX = "listIndex";
   private static final String CURRENT_TRACK = "currentTrack";
   private static final String PLAYER_STATE = "playerState";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";

   /**
    * Extras on intents sent to AudioService. TRACK_INDEX selects the playlist position to start;
    * wherever this class sets PLAYER_TYPE it sets it to 0.
    */
   private static final String PLAYER_TYPE = "com.mivorio.dev710560.app899058.extra.PLAYER_TYPE";
   private static final String TRACK_INDEX = "com.mivorio.dev710560.app899058.extra.TRACK_INDEX";

   /**
    * Passed as the FILENAME extra with every LOAD, EXPAND and SAVE request and to
    * createLoadIntent, so all playlist manager work targets the same saved file.
    */
   private static final String PLAYLIST_FILENAME = "Audio490942_playlist.json";

   /**
    * One day in milliseconds: 1000 * 60 * 60 = 3,600,000 still fits in an int, and multiplying by
    * 24L widens to long for 86,400,000. Used as the maximum age when loading the saved playlist.
    */
   private static final long ONE_DAY = 1000 * 60 * 60 * 24L;

   /**
    * Each value serves three roles at once: the permission request code passed to
    * requestPermissions, the context-menu group id added in onCreateItemContextMenu, and the
    * sound-type key that checkPermissionThenSet maps to a RingtoneManager type. They must not
    * equal any MENUGROUP value, because onContextItemSelected switches on the group id.
    */
   private static final int PERMISSIONS_REQUEST_SET_RINGTONE       = 1;
   private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION   = 2;
   private static final int PERMISSIONS_REQUEST_SET_ALARM          = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult compares against it
    * before resuming a pending sound assignment.
    */
   private static final int WRITE_SETTINGS_RESULT                  = 50;

   // Context menu groups
   private static final int MENUGROUP_SHARE                        = 4;
   /**
    * Context-menu group ids; the item id of each entry carries the playlist position, and
    * onContextItemSelected uses the group to pick the action and the id to pick the track.
    */
   private static final int MENUGROUP_TRACK_INFO                   = 6;
   private static final int MENUGROUP_CACHE_ADD                    = 11;
   private static final int MENUGROUP_CACHE_DOWNLOAD               = 12;
   private static final int MENUGROUP_CACHE_REMOVE                 = 13;
   private static final int MENUGROUP_PLAY                         = 14;
   private static final int MENUGROUP_DELETED                      = 15;
   private static final int MENUGROUP_STREAMING_PAUSE              = 16;
   private static final int MENUGROUP_STREAMING_STOP               = 17;
   private static final int MENUGROUP_STREAMING_SEEK_TO_BEGINNING  = 18;
   private static final int MENUGROUP_CACHE_STOP                   = 19;

   /**
    * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. GET_TRACK_INFO is the
    * indeterminate progress dialog shown while metadata loads; TRACK_INFO_DIALOG shows the result.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int GET_TRACK_INFO = 3;

   private static boolean enabled = true;
   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the parent
    * screen can be reached.
    */
   private static MivorioActivity.ActivityHelper activityHelper =
             new MivorioActivity.
             ActivityHelper();

   /**
    * Passed to AppSettings.getAppName to build the fallback share text when nothing better
    * describes the track.
    */
   int appId = -1;
   /**
    * Vibrant toolbar colour, kept once onToolbarSwatchReady receives a real value and used as the
    * music-controls background.
    */
   private int swatchColor;

   /**
    * Created and registered in onStart, unregistered and set back to null in onStop; the null
    * checks there keep a receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * The list and its layout manager; the layout manager supplies the first visible row for
    * saveListPosition and scrolls back in restoreListPosition.
    */
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * True when the track resources need expansion by the playlist manager. Decides in onCreate
    * between loading the saved playlist and building one directly, and drives the save in onStop
    * and the reload in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or refreshList starts track 0, then clears the flag so
    * it acts once.
    */
   private boolean pendingRefresh;

   /**
    * The playlist shown in the list. It may be replaced by the service's own instance on
    * connection or by the manager's playlist after a load or expansion.
    */
   private Playlist playlist;
   /**
    * Both services come from the binders' serviceRef on connection; serviceRef.get() can yield
    * null, so the player reference is checked before use.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Background cache reconciliation; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Last text set as the track title, kept even when the title view is missing. Compared against
    * the no_track string to decide whether a new title may overwrite it.
    */
   private String statusText;
   private TextView totalTimeView;
   private TextView currentTimeView;

   /**
    * Inflated by onCreateDialog for TRACK_INFO_DIALOG and read by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * The values the info dialog displays. onSaveInstanceState stores them all so the dialog shows
    * the same content after the activity is recreated.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The track whose info is being fetched; non-null means a fetch is pending. It is saved as a
    * Parcelable, and a restored non-null value marks the info dialog as in use.
    */
   AudioItem trackInfoItem;
   /**
    * The running metadata task, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   LoadTask loadTask;
   /**
    * Last station URL whose info could not be parsed; isNewUrl returns false for it, so the next
    * request shows empty station info without another fetch.
    */
   volatile String lastBadHtml;

   private SeekBar seekBar;
   /**
    * Set when the activity hands over a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingInstance;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Remember which sound type and which playlist position wait on a permission prompt; -1 in both
    * means nothing is pending. Every outcome of a prompt resets them.
    */
   private int permissionRequest = -1;
   private int pendingItemIndex = -1;

   /**
    * Default to a slightly translucent white (alpha 0xDF); applyColors replaces them with
    * theme-derived colours.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * serviceBinding is set before bindService so onStart does not bind a second time before the
    * connection arrives; serviceBound marks a live connection.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * The three sound-setting entries are false by default, so their context-menu items appear only
    * once these are set true; sharing is on by default.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * needRefreshAction keeps the refresh item in the options menu. refreshing records a spinner
    * request made before that item existed, so onCreateOptionsMenu can start it later.
    */
   private boolean needRefreshAction;
   private boolean refreshing;
   private MenuItem refreshItem;
   /**
    * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * Replaced in onStart with the value from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private boolean shareMenuVisible = true;

   /**
    * Toggled by the blinker runnable; its value decides whether the next tick shows or hides the
    * current-time label.
    */
   private boolean blinkVisible = false;

   /**
    * Created with the activity, so runnables posted from task callbacks run on the thread that
    * created the activity and may touch dialogs and views.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate; -1 until then.
    */
   private int lastRotation = -1;   // uninitialized
   /**
    * Track requested by the launching intent's AutoPlayTrack extra, read only on a fresh start so
    * recreation does not replay it. Consumed by onServiceConnected or refreshList, then reset to
    * -1.
    */
   private int autoPlayTrack = -1;
   /**
    * Cleared when the cache service disconnects.
    */
   private PendingLoad pendingLoad;

   /**
    * Builds share text for an item. With a title it appends whichever of artist, album and year
    * are non-empty in brackets, comma-separated, for example "Song", artist "A", no album and year
    * "1999" give "Song (A, 1999)". If the URI is shareable it follows after a space. Without a
    * title the URI alone is used, and with neither the formatted text wraps an empty string.
    */
   private String describeItem(AudioItem item) {
      String result = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
               String titleWithInfo = title + " (";
               if (haveArtist) {
                  titleWithInfo += artist;
                  if (haveAlbum) {
                     titleWithInfo += ", " + album;
                  }
                  if (haveYear) {
                     titleWithInfo += ", " + year;
                  }
               } else if (haveAlbum) {
                  titleWithInfo += album;
                  if (haveYear) {
                     titleWithInfo += ", " + year;
                  }
               } else if (haveYear) {
                  titleWithInfo += year;
               }
               titleWithInfo += ")";
               title = titleWithInfo;
            }
            // The title is non-empty here, so the space always separates it from the URI when a
            // shareable URI is appended.
            result = item.hasShareableUri() ? (title.length() > 0 ?
                                 title + " " : title) + item.uri : title;
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               result = item.uri;
            }
         }
      }

      // Every path, including a null item, goes through the listening_to format string.
      return getString(R.string.listening_to, result);
   }

   /**
    * Records the request first, because the permission result and the rationale dialog both finish
    * the work later from these fields. Without storage write permission it asks for it, with an
    * explanation dialog first when the platform suggests one, using the sound type as the request
    * code. With permission already granted it maps the sound type to a RingtoneManager type, calls
    * setSound at once and clears the pending state.
    */
   private void checkPermissionThenSet(int soundType, int itemIndex) {
      permissionRequest = soundType;
      pendingItemIndex = itemIndex;
      if (android.support.v4.content.ContextCompat.
                checkSelfPermission(this,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
         // Permission has not been granted

         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain to the user why the permission is required
            showConfirmDialog(getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog,
                                             int whichButton) {
                            // Only the positive button continues. It requests the permission with
                            // the stored request code and leaves pendingItemIndex in place for
                            // onRequestPermissionsResult; every other outcome drops the pending
                            // request.
                            switch (whichButton) {
                               case DialogInterface.BUTTON_NEGATIVE:
                                  permissionRequest = -1;
                                  pendingItemIndex = -1;
                                  break;

                               case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio490942.this,
                                            new String[]{Manifest.permission.
                                                      WRITE_EXTERNAL_STORAGE},
                                            permissionRequest);
                                  break;

                               default:
                                  permissionRequest = -1;
                                  pendingItemIndex = -1;
                                  break;
                            }
                         }
                      },
                      new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                            permissionRequest = -1;
                            pendingItemIndex = -1;
                         }
                      }
                             );
         } else {
            // No explanation needed, just request the permission
            ActivityCompat.requestPermissions(this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      soundType);
         }
      } else {
         // Permission has already been granted
         switch (soundType) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
               setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
               setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSIONS_REQUEST_SET_ALARM:
               setSound(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         permissionRequest = -1;
         pendingItemIndex = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      // The request code identifies the sound type. setSound runs only when the first grant result
      // is PERMISSION_GRANTED; a cancelled prompt delivers empty arrays and does nothing. Unknown
      // codes go to the superclass.
      switch (requestCode) {
         case PERMISSIONS_REQUEST_SET_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
            if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case PERMISSIONS_REQUEST_SET_ALARM: {
            if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions,
                          grantResults);
      }
      // Cleared after any result, granted or not, so a stale position cannot be reused by a later
      // prompt.
      permissionRequest = -1;
      pendingItemIndex = -1;
   }

   /**
    * Connects the activity to the player service and reconciles playlists. If the service has no
    * tracks it receives this playlist without auto-start. If it already holds the same playlist,
    * the activity adopts the service's instance so later index and mode changes affect the running
    * playback. Then a pending auto-play or refresh track is started.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {

         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         // Runs before any playlist reconciliation, so the seek bar and title reflect whatever the
         // service was already playing.
         updateSeekBar();
         if (audioService != null && isCurrentPlaylistPlaying()) {
            // A paused track of this playlist makes the current time blink, the same cue the
            // state-change broadcast gives.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
               startBlinking();
            }
         }


         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service playlist counts as none: ours is installed without auto-start, so
            // nothing plays until a track is chosen.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            } else {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Adopting the service's object keeps this screen and the service on one shared
                  // playlist instance, and the adapter is switched to it so rows show the
                  // service's current index.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) recycler.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // A requested auto-play track wins over a pending refresh; both are cleared so each
            // happens once per request.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingRefresh = false;
            } else {
               if (pendingRefresh) {
                  playTrack(0);
                  pendingRefresh = false;
               }
            }
         }
         updateIndicators();
      }


      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };


   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {

         // As soon as it connects, the cache service is pointed at the shared cache file, and this
         // activity's own cache file is merged into it.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         cacheService.setCurrentCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio490942_cache.dat");
      }


      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // A load waiting on the cache service is dropped along with the connection.
         cacheBound = false;
         pendingLoad = null;
      }
   };
   private boolean cacheBound;

   /**
    * The Blinker calls this runnable repeatedly; each call flips the current-time label between
    * visible and invisible, so the label blinks at half the call rate. Nothing happens before that
    * view has been looked up.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });


   /**
    * If the refresh menu item does not exist yet, refreshing stays true so onCreateOptionsMenu
    * calls this again once the item is created. When the item exists the action view expands at
    * once and the flag is cleared.
    */
   private void startRefreshAction() {
      refreshing = true;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.
                   expandActionView(refreshItem);
         refreshing = false;
      }
   }

   /**
    * Collapses the spinner if the menu item exists and always clears the pending request.
    */
   private void stopRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.
                   collapseActionView(refreshItem);
      }
      refreshing = false;
   }

   /**
    * statusText is updated before the view lookup, so the title survives even when the view is not
    * yet available. The view is looked up lazily because onStop and playTrack reset the cached
    * reference.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (titleView == null) {
         titleView =
                   (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Looks the view up once and caches it; a missing view is skipped.
    */
   private void setTotalTime(String text) {
      if (totalTimeView == null) {
         totalTimeView =
                   (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Same lazy lookup for the elapsed-time label; the blinker also depends on this field being
    * set.
    */
   private void setCurrentTime(String text) {
      if (currentTimeView == null) {
         currentTimeView =
                   (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Cached title view; playTrack and onStop set it to null so the next update looks it up again.
    */
   private TextView titleView;
   /**
    * Copies the service position into the seek bar and elapsed time once a second. It reposts
    * itself only while the service reports playing, so the loop ends by itself on pause or stop. A
    * position of -1 shows "0:00".
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               final int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               } else {

                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  // Repeat after a delay
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };


   /**
    * This screen leaves window colouring to the superclass.
    */
   @Override protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override protected boolean isDetailActivity() {
      return false;
   }

   /**
    * The activity title reported to analytics is the same string used for the toolbar.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio490942_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Parent activity class names come from a string-array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * -1 means no vibrant swatch was found; the controls background then keeps its layout colour
    * while the icons still get recoloured.
    */
   @Override protected void onToolbarSwatchReady(int vibrantSwatch,
                                                 int fallbackColor) {
      if (vibrantSwatch != -1) {
         swatchColor = vibrantSwatch;
         LinearLayout musicControls =
                   (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(swatchColor);
         }
      }
      applyColors(fallbackColor);
   }

   /**
    * A fallback of -1 derives the active colour from the toolbar theme's primary colour; if the
    * theme has no toolbar attribute, activeColor keeps its previous value. The inactive colour is
    * then derived from the theme primary and the active colour. Shuffle and repeat start in the
    * inactive colour; updateShuffleIndicator and updateRepeatIndicator recolour them for the
    * actual mode.
    */
   private void applyColors(int fallbackColor) {
      if (fallbackColor == -1) {
         int toolbarId = ThemeUtils.getAttrResourceId(this,
                   R.attr.toolbar_theme);
         if (toolbarId != 0) {
            int colorPrimary = ThemeUtils.getThemeStyle(this, toolbarId);
            fallbackColor = ThemeUtils.getActiveColor(colorPrimary);
            activeColor = fallbackColor;
         }
      } else {
         activeColor = fallbackColor;
      }

      // Without a toolbar theme the inactive colour equals the active one, so the shuffle and
      // repeat indicators look the same in both states.
      inactiveColor = activeColor;
      int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarId != 0) {
         int colorPrimary = ThemeUtils.getThemeStyle(this, toolbarId);
         inactiveColor = ThemeUtils.getInactiveColor(colorPrimary,
                   activeColor);
      }

      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(activeColor);
      }
      TextView current = (TextView) findViewById(R.id.time_current);
      if (current != null) {
         current.setTextColor(activeColor);
      }
      ImageView previousImage = (ImageView) findViewById(R.id.prev);
      if (previousImage != null) {
         previousImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextImage = (ImageView) findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView length = (TextView) findViewById(R.id.time_total);
      if (length != null) {
         length.setTextColor(activeColor);
      }
   }

   /**
    * Routes control taps. Play hands this playlist to the service and starts its play action at
    * the playlist's current index, or 0 without a playlist. Pause and stop only send their action.
    * Previous and next go to the service when it is playing this playlist; otherwise they just
    * move the local cursor and redraw the list, without starting playback.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();
         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent i = new Intent(audioService.getPlayAction(),
                         null, Audio490942.this, audioService.getClass());
               // The tapped-in index comes from the playlist cursor, which the previous and next
               // buttons move while nothing of this playlist is playing.
               int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
               i.putExtra(TRACK_INDEX, trackIndex);
               i.putExtra(PLAYER_TYPE, 0);
               startService(i);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent i = new Intent(audioService.getPauseAction(),
                         null, Audio490942.this, audioService.getClass());
               startService(i);
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent i = new Intent(audioService.getStopAction(),
                         null, Audio490942.this, audioService.getClass());
               startService(i);
            }
         } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
               Intent i = new Intent(audioService.getPreviousAction(),
                      null, Audio490942.this, audioService.getClass());
               startService(i);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Audio490942.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
               Intent i = new Intent(audioService.getNextAction(),
                     null, Audio490942.this, audioService.getClass());
               startService(i);
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Audio490942.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, and each change shows a confirming
            // toast.
            if (effectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                         getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                         getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = effectiveRepeatMode();
            switch (repeatMode) {
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                  break;

               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * Re-derives both modes from preferences first, so the icons agree with what the toggles last
    * saved.
    */
   private void updateIndicators() {
      Playlist.ShuffleMode shuffleMode = effectiveShuffleMode();
      updateShuffleIndicator(shuffleMode);
      Playlist.RepeatMode repeatMode = effectiveRepeatMode();
      updateRepeatIndicator(repeatMode);
   }

   /**
    * The saved preference wins. Because savedShuffleMode defaults to SEQUENTIAL, the playlist,
    * service and built-in fallbacks are reached only when no preferences object is returned.
    */
   private Playlist.ShuffleMode effectiveShuffleMode() {
      Playlist.ShuffleMode shuffleMode = savedShuffleMode();
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
         }
      }
      return shuffleMode;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored text is not a constant name of the
    * enum.
    */
   private Playlist.ShuffleMode savedShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         String savedShuffleMode = settings.
                   getString(PLAYLIST_MODE,
                             Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
      }
      return shuffleMode;
   }

   /**
    * SEQUENTIAL shows the plain shuffle icon in the inactive colour. SHUFFLE keeps the current
    * icon and colours it active. Any other mode falls back to the inactive look and returns early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(
                         getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = activeColor;
               break;
            default:
               shuffleButton.setImageDrawable(
                         getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the local playlist, reshuffling it on SHUFFLE, and to the service's
    * playlist. The service playlist is reshuffled only when there is no local playlist or
    * hasSameOrder reports a different order. The indicator and the saved preference follow, and
    * the toast shows only for a non-empty message, so menu calls, which pass null, stay silent.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
         if (recycler.getAdapter() != null) recycler.getAdapter().notifyDataSetChanged();
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                   (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(shuffleMode);
      saveShuffleMode(shuffleMode);
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * commit writes synchronously, so the mode is stored before the next read by
    * effectiveShuffleMode.
    */
   private void saveShuffleMode(Playlist.ShuffleMode shuffleMode) {
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }
   }

   /**
    * OFF shows the repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon, and
    * ALL_TRACKS the repeat icon. Both of the latter end up filtered with the active colour by the
    * final setColorFilter.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         int color;
         switch (mode) {
            case OFF:
               repeatButton.setImageDrawable(
                         getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(
                         getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(
                         getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.
                         getAttrColor(this,
                                   R.attr.colorPrimary));
               color = activeColor;
               break;
            default:
               repeatButton.setImageDrawable(
                         getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }


   /**
    * Same priority as the shuffle mode: saved preference, then playlist, then service, then OFF.
    * Only a missing preferences object lets the later sources matter.
    */
   private Playlist.RepeatMode effectiveRepeatMode() {
      Playlist.RepeatMode repeatMode = savedRepeatMode();
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;   // default
         }
      }
      return repeatMode;
   }

   /**
    * Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
    */
   private Playlist.RepeatMode savedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         String savedRepeatMode = settings.
                   getString(REPEAT_MODE,
                             Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
      }
      return repeatMode;
   }

   /**
    * The service gets the mode through its own setter, not through its playlist, and the local
    * playlist keeps a copy so both agree.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      saveRepeatMode(repeatMode);
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
      SharedPreferences settings = getPrefs();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }
   }

   /**
    * One Toast instance is reused, so rapid toggles replace the visible text instead of queueing
    * several toasts.
    */
   private void showToast(String toastMessage) {
      if (toastMessage != null && toastMessage.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Audio490942.this,
                      "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
         }
      }
   }

   /**
    * Private mode limits the file to this application.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   }



   /**
    * Shows share as an always-visible icon when sharing is enabled and removes it otherwise. The
    * refresh item is kept only when the playlist can be refreshed; a spinner requested before the
    * menu existed starts now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshing) {
            startRefreshAction();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The superclass variant receives the inflater and the menu after this screen's items are
      // adjusted.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs each time the menu opens, checking the submenu entry that matches the effective shuffle
    * and repeat modes so the menu agrees with button taps.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(
                      effectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                      R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = effectiveRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }


   /**
    * Reused by showToast; created on first use.
    */
   Toast toast = null;

   /**
    * Shuffle items leave handled false, so the superclass also receives them and its answer is
    * returned. Repeat items count as handled only when a playlist exists. Refresh saves the scroll
    * position and starts a new expansion.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled = false;
      if (itemId == R.id.shuffle_mode_on) {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      } else if (itemId == R.id.shuffle_mode_off) {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      } else if (itemId == R.id.repeat_mode_single) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      } else if (itemId == R.id.repeat_mode_all) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if (itemId == R.id.repeat_mode_off) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      } else if (itemId == R.id.goto_current_track) {
         handled = true;
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      } else if (itemId == R.id.refresh) {
         handled = true;

         saveListPosition();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();

      } else if (itemId == R.id.share) {
         handled = true;
         String shareableMessage = "";
         // Share text prefers the service's current track: its title unless it is the no_track
         // placeholder, then a space and the URI if shareable. Without a service track it
         // describes the local current item, and with nothing at all it names the app.
         if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getTitle();
            if (title != null && title.length() > 0 &&
                      !title.equals(getString(R.string.no_track))) {
               shareableMessage = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
               if (shareableMessage.length() > 0) {
                  shareableMessage += " ";
               }
               shareableMessage += audioItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            shareableMessage = describeItem(audioItem);
         }
         if (shareableMessage.length() == 0) {
            shareableMessage = getString(R.string.listening_to,
                      AppSettings.
                                getAppName(this, appId));
         }

         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, shareableMessage);
         startActivity(sendIntent);
      } else if (itemId == R.id.stop) {
         handled = true;
         if (audioService != null) {
            Intent i = new Intent(audioService.getStopAction(),
                      null, Audio490942.this, audioService.getClass());
            startService(i);
         }
      }
      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;

   }

   /**
    * Hands the manager a fresh, unexpanded playlist keyed by folder and key, set before the intent
    * is sent. The EXPAND intent carries the four track resource array ids and the file name and
    * asks for a save after expanding. The outcome returns as PLAYLIST_EXPANDED or ERROR to
    * PlaylistManagerReceiver, and the spinner runs until then.
    */
   private void expandPlaylist() {
      final String AUDIO_FOLDER = "Audio490942/";
      final String PLAYLIST_JSON = "playlist_7";
      final String PLAYLIST_FILE = AUDIO_FOLDER + PLAYLIST_JSON;

      Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Audio490942_PlaylistManager.
                                           class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = PLAYLIST_FILE;
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = effectiveShuffleMode();
      expander.repeatMode = effectiveRepeatMode();
      // The class name serves as the playlist id; the same id is used when onCreate builds the
      // playlist directly.
      expander.playlistId = getClass().getName();
      Audio490942_PlaylistManager.setCurrentPlaylist(expander.build());

      int audioFilesResId = R.array.Audio490942_track_files;
      int titlesResId = R.array.Audio490942_track_titles;
      int descriptionsResId = R.array.Audio490942_track_descriptions;
      int trackTypesResId = R.array.Audio490942_track_types;
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", audioFilesResId);
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      startRefreshAction();
   }


   /**
    * Inflates the music controls, wires the buttons to onClick, and sets up the list. Saved state
    * restores the info-dialog, title and refresh flags. Then the playlist comes from one of three
    * paths: a load or expansion already running, a new load of the saved file, or direct
    * construction from resources.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = android.support.v4.content.LocalBroadcastManager.
                getInstance(this);

      setToolbarTitle(R.string.Audio490942_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated layout keeps the id given in its own root.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }


      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // Becomes true when the info dialog was open or an info fetch was pending before recreation;
      // it shortens the maximum load age below.
      boolean showingInfo = false;

      recycler =
                (RecyclerView) findViewById(R.id.recycler);
      // Rows do not change the list's own size, so the RecyclerView skips re-measuring itself on
      // data changes.
      recycler.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      if (savedInstanceState != null) {
         // These keys must match the ones written in onSaveInstanceState.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.
                   getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            showingInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.
                   getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.
                   getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Only a restored title is shown; otherwise the title waits for updateSeekBar or a
         // broadcast.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshing = savedInstanceState.
                   getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.
                   getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.
                   getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // Read only on a fresh start, so a rotation does not start the track again.
         if (savedInstanceState == null)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingRefresh = false;
      // A load or expansion already in progress is not repeated; its broadcast will deliver the
      // playlist. Expandability is computed only on a fresh start, since a restart restored it
      // from the bundle, and the spinner shows only during expansion.
      if (Audio490942_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                      R.array.Audio490942_track_types,
                      R.array.Audio490942_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio490942_PlaylistManager.isExpanding(this)) {
            startRefreshAction();
         }
      } else {
         playlistExpandable = Playlist.isExpandable(this,
                   R.array.Audio490942_track_types, R.array.Audio490942_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;
            long startupExpire;
            // A saved playlist up to one day old is accepted normally. When the info dialog was in
            // use, 0 is passed as the age instead.
            if (!showingTrackInfo && !showingInfo) {
               startupExpire = ONE_DAY;
            } else {
               startupExpire = 0;
            }
            startPlaylistLoad(startupExpire);
         } else {

            // Not expandable: the playlist is built synchronously from the resource arrays and
            // shown at once, without the manager.
            final String PLAYLIST_JSON = "playlist_7";
            final String PLAYLIST_FILE = "Audio490942/" + PLAYLIST_JSON;

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.key = PLAYLIST_FILE;
            expander = expander.withResources(this,
                                         R.array.Audio490942_track_files,
                                         R.array.Audio490942_track_titles,
                                         R.array.Audio490942_track_descriptions,
                                         R.array.Audio490942_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = effectiveShuffleMode();
            expander.repeatMode = effectiveRepeatMode();
            expander.playlistId = getClass().getName();
            playlist = expander.build();
            refreshList();

         }
      }

      // Volume buttons on this activity will control stream volume for music
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // A content ad is placed in its layout; onDelayedAdLoad repeats this.
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);


      Display rotateDisplay = ((WindowManager) getSystemService(Context.
                WINDOW_SERVICE)).getDefaultDisplay();
      if (rotateDisplay != null) {

         lastRotation = rotateDisplay.getRotation();
      }
      // -1 makes applyColors derive colours from the toolbar theme until a swatch arrives.
      applyColors(-1);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saving here means a return to the screen scrolls back to the same row.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * For expandable playlists, returning to the screen refreshes the ad and checks the manager. An
    * EXPANDED status re-runs the expansion, while SAVED reloads the file with the one-day limit.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio490942_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(ONE_DAY);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * The scroll offset is read live from the dialog only while it is open. Otherwise the key is
    * not written, and onCreate's default gives 0 on restore.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshing);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Defaults to row 0, the top of the list, when no position was saved.
    */
   private void restoreListPosition() {
      SharedPreferences settings;

      settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
         int listIndex = settings.getInt(LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Saves the first fully visible row. -1, which the layout manager returns when no row is fully
    * visible, is stored as 0. The playlist's player state name and current index are saved
    * alongside when a playlist exists.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.
                   findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
         if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX, listIndex);

               if (playlist != null) {
                  AudioService.PlayerState playerState = playlist.playerState;
                  editor.putString(PLAYER_STATE, playerState.name());
                  int currentPlaylistIndex = playlist.getCurrentIndex();
                  editor.putInt(CURRENT_TRACK, currentPlaylistIndex);
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Marks that the activity is being recreated for a configuration change rather than finishing.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Fills the info dialog before each display. The title falls back to track_has_no_title.
    * Artist, album, year, station info and description each show their heading, divider and text
    * when non-empty and hide all three otherwise.
    */
   @Override protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == TRACK_INFO_DIALOG) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView view =
                      (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
               String text = (trackInfoTitle != null &&
                         trackInfoTitle.length() > 0) ? trackInfoTitle :
                         getString(R.string.track_has_no_title);
               view.setText(text);
            }

            View heading =
                      trackInfoView.findViewById(R.id.artist_heading);
            View divider =
                      trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)
                      trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null &&
                      trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoArtist);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)
                      trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null &&
                      trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoAlbum);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)
                      trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null &&
                      trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoYear);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.
                      findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.
                      findViewById(R.id.shoutcast_line);
            view = (TextView)
                      trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                      trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoShoutcast);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)
                      trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                      trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoDescription);
                  view.setVisibility(View.VISIBLE);
                  final ScrollView scrollView =
                            (ScrollView) trackInfoView.
                                      findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll runs after the new description text is laid out;
                     // scrolling before layout has no content height to scroll into.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == GET_TRACK_INFO) {
         // Starts the metadata fetch when the progress dialog is prepared. Live streams use
         // FetchArtInfoTask unless the URL already failed, in which case empty station info is
         // shown at once. Bundled assets use AssetInfoTask and other files use StreamInfoTask.
         // Each path ends by swapping the progress dialog for TRACK_INFO_DIALOG.
         final AudioItem audioItem = trackInfoItem;
         if (audioItem != null) {
            if (audioItem.type.isLive()) {
               if (isNewUrl(audioItem.uri)) {
                  trackInfoItem = audioItem;
                  FetchArtInfoTask.DownloadListener2 listener = new FetchArtInfoTask.DownloadListener2() {
                      @Override
                      public void onInfoLoaded(ShoutcastInfo info) {
                          postTrackInfo(audioItem, info);
                      }

                      @Override
                      public void onError(String url, int code) {
                          // Only unparsable pages and non-station URLs are remembered, so isNewUrl
                          // skips those on the next request; other error codes record nothing.
                          if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                              lastBadHtml = url;
                          }
                      }
                  };
                  FetchArtInfoTask metadataTask = new FetchArtInfoTask(listener);
                  loadTask = metadataTask;
                  metadataTask.execute(new String[] { audioItem.uri });
               } else {
                  postTrackInfo(audioItem, ShoutcastInfo.empty());
               }
            } else {

               trackInfoItem = audioItem;
               TrackInfoCallback listener = new TrackInfoCallback() {
                   @Override
                   public void onTrackInfoLoaded(final AudioInfo info) {
                       // Clearing these first lets a later context-menu request start a new fetch.
                       loadTask = null;
                       trackInfoItem = null;
                       if (handler != null) {
                           handler.post(new Runnable() {
                               @Override
                               public final void run() {
                                   removeDialog(GET_TRACK_INFO);
                                   // An empty tag title falls back to the playlist title.
                                   trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                   // A null result leaves artist, album and year null, so
                                   // onPrepareDialog hides those sections.
                                   trackInfoArtist = info == null ? null : info.artist;
                                   trackInfoAlbum = info == null ? null : info.album;
                                   trackInfoYear = info == null ? null : info.year;
                                   // Station info is empty for non-live tracks, so that section is
                                   // hidden; the scroll offset resets for the new content.
                                   trackInfoShoutcast = "";
                                   trackInfoDescription = audioItem.description;
                                   trackInfoScrollY = 0;
                                   showingTrackInfo = true;
                                   showDialog(TRACK_INFO_DIALOG);
                               }
                           });
                       }
                   }
               };
               if (audioItem.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  loadTask = assetTask;
                  try {
                     String contentUrl = audioItem.uri;
                     // Assets live under the playlist folder: folder "music" and URI "a.mp3" open
                     // "music/a.mp3". A null or empty folder uses the URI as it is.
                     String start = playlist != null ? playlist.folder : null;
                     if (start != null && !"".equals(start)) {
                        contentUrl = start + "/" + contentUrl;
                     }
                     assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(contentUrl) });
                  } catch (IOException e) {
                     e.printStackTrace();
                     loadTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override public void run() {
                              postTrackInfo(audioItem, ShoutcastInfo.empty());
                           }
                        });
                     }
                  }

               } else {
                  StreamInfoTask streamTask = new StreamInfoTask(listener);
                  loadTask = streamTask;
                  streamTask.execute(new String[] { audioItem.uri });
               }
            }
         } else {
            // With no pending item, for example after a restore without one, the progress dialog
            // is simply removed.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override public void run() {
                     removeDialog(GET_TRACK_INFO);
                  }
               });
            }
         }
      }
   }

   /**
    * False for a null URL and for the last URL whose station info could not be parsed.
    */
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * TRACK_INFO_DIALOG inflates the view kept in trackInfoView; both OK and cancel clear
    * showingTrackInfo. GET_TRACK_INFO is an indeterminate progress dialog whose cancel aborts the
    * running task and removes the dialog, so the next showDialog builds and prepares it afresh.
    */
   @Override protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(Audio490942.this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(Audio490942.this).
                      setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                         }
                      }
                                                               ).
                      setOnCancelListener(new DialogInterface.
                                          OnCancelListener() {
                         // Cancel is the same result as pressing OK since there aren't
                         // any choices or anything to make
                         @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                         }
                      }).create();
            break;

         case GET_TRACK_INFO:
            ProgressDialog progressDialog =
                      new ProgressDialog(
                                Audio490942.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.
                      getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.
                      setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                            if (loadTask != null) {
                               loadTask.cancel(true);
                               loadTask = null;
                               trackInfoItem = null;
                               removeDialog(GET_TRACK_INFO);
                            }
                         }
                      });
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Clears the fetch state immediately, then on the handler's thread replaces the progress dialog
    * with the info dialog filled from the item and station info.
    */
   void postTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
      loadTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(GET_TRACK_INFO);
               setTrackInfo(item, shoutcastInfo);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               isNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * Real station info extends the title with the current song after a blank line, for example
    * "Radio", a blank line, then "Song", when the song title is non-empty. It also lists online
    * status, listeners, peak, maximum and bitrate one per line. The != test compares object
    * identity with the value returned by ShoutcastInfo.empty().
    */
   private void setTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
      String shoutcastInfo;
      if (result != null &&
                result != ShoutcastInfo.empty()) {
         String newLine = System.getProperty("line.separator");

         String title = result.getSongTitle();
         trackInfoTitle = (title.length() > 0) ? audioItem.title +
                   newLine + newLine + result.getSongTitle() : audioItem.title;

         shoutcastInfo = getString(result.online != 0 ?
                   R.string.metadata_status_online :
                   R.string.metadata_status_offline) + newLine +
                   getString(R.string.metadata_current_listeners,
                             result.currentListeners, result.uniqueListeners) + newLine +
                   getString(R.string.metadata_peak_listeners,
                             result.
                                       peakListeners) + newLine +
                   getString(R.string.metadata_max_listeners,
                             result.
                                       maxListeners) + newLine +
                   getString(R.string.metadata_bitrate,
                             result.
                                       bitrate);
      } else {
         trackInfoTitle = audioItem.title;
         shoutcastInfo = "";
      }
      trackInfoShoutcast = shoutcastInfo;
      // Station entries have no tag data, so artist, album and year are emptied to hide those
      // sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;

   }

   @Override
   protected void setContentView() {
      // The layout must contain the views this class looks up, including the music-controls stub,
      // seek bar and recycler.
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Gives the service a newly loaded playlist while keeping its current track. If the service's
    * playlist is identical to the local one, only the player state is copied. A different playlist
    * with another identity is left alone, and the method returns. For the same playlist, the
    * service's index is kept if it still points at its current item; otherwise the item is found
    * in the loaded playlist by item, then by URI, for example moving from index 3 to 5.
    */
   private void syncPlaylistWithService(Playlist loadedPlaylist) {
      int newCurrentIndex;

      if (audioService != null && loadedPlaylist != null) {

         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();

            if (!servicePlaylist.isIdenticalTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                  return;
               }
               // Same playlist, so we need to translate index from the old playlist to the new one.
               newCurrentIndex =
                         servicePlaylist.getCurrentIndex();
               if (newCurrentIndex == -1 ||
                         !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex),
                                     audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     newCurrentIndex = loadedPlaylist.indexOf(currentItem);
                     if (newCurrentIndex == -1) {
                        newCurrentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     newCurrentIndex = -1;
                  }
               }
               // An index of -1 or one outside the loaded playlist leaves the loaded playlist's
               // own current index unchanged.
               if (loadedPlaylist.isValidIndex(newCurrentIndex)) {
                  loadedPlaylist.setCurrentIndex(newCurrentIndex);
               }
            }
            loadedPlaylist.playerState = audioService.getState();
         }
         // Runs even when the service had no playlist, so the service then receives the loaded
         // one.
         audioService.setPlaylist(loadedPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * The "material" argument is passed straight to the shared helper.
    */
   @Override protected boolean isParentReachable() {
      return activityHelper.isReachable(this,
                                                      "material");
   }

   /**
    * The playlist is handed over through the manager's static current-playlist setter before the
    * SAVE intent is started; the intent itself carries only the file name.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.action.SAVE", null,
                                 Audio490942.this, Audio490942_PlaylistManager.
                                           class);
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio490942_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }


   /**
    * Asks the manager to load the saved file, passing the maximum age. The answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.action.LOAD", null,
                                 this, Audio490942_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

      intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Produces "audio_event": the lower-cased "Audio" joined to "event" by an underscore.
    */
   private static String getEventName() {
      return ("Audio".toLowerCase() + "_" + "event");
   }

   /**
    * Negative positions are ignored.
    */
   @Override
   public void onItemClick(int index) {
      if (index >= 0) {
         playTrack(index);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Moves the playlist cursor, then fetches the row's item from the adapter; without an item
    * nothing starts. With the service connected it installs this playlist without auto-start and
    * sends the play action for the index. It then refreshes the seek bar if bound or binds again
    * otherwise. Without a connected service only the cursor moves, which is why auto-play waits
    * for onServiceConnected.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(index) : null;
      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(),
                      null, Audio490942.this, audioService.getClass());
            i.putExtra(TRACK_INDEX, index);
            startService(i);
            // Forces the title view to be looked up again on the next update.
            titleView = null;
            if (serviceBound) {
               updateSeekBar();
            } else {
               serviceBinding = true;
               bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }

   /**
    * A missing TelephonyManager counts as a phone. Otherwise any phone type other than
    * PHONE_TYPE_NONE does; devices without telephony report NONE.
    */
   private boolean isPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.
                          TELEPHONY_SERVICE);
      return (telephonyManager == null ||
                telephonyManager.
                          getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Only the three RingtoneManager types are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      String result;

      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return result;
   }

   /**
    * Before Android 6.0 the write-settings permission is granted at install, so only newer
    * versions ask Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
             Settings.System.
                       canWrite(this) : true;
   }

   /**
    * Stores the pending request, then explains it. OK opens the system screen where the user
    * grants this package write access, and the outcome is checked in onActivityResult. Cancel, the
    * back key or any other button drops the request.
    */
   private void requestWriteSettingsPermission(int soundType, int itemIndex) {
      permissionRequest = soundType;
      pendingItemIndex = itemIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog,
                                       int whichButton) {
                      switch (whichButton) {
                         case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                      new Intent(Settings.
                                            ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                            startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                            break;

                         case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequest = -1;
                            pendingItemIndex = -1;
                            break;

                         default:
                            permissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                      }
                   }
                },
                new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                      // Canceling is the same as "Cancel" button
                      permissionRequest = -1;
                      pendingItemIndex = -1;
                   }
                }
                       );
   }

   /**
    * The grant is rechecked with canWriteSettings after the settings screen returns. If granted,
    * the pending request continues to the storage permission step; if not, it is discarded.
    */
   @Override
   public void onActivityResult(int reqCode, int resultCode, Intent data) {
      if (reqCode == WRITE_SETTINGS_RESULT) {
         if (canWriteSettings()) {
            if (permissionRequest != -1 && pendingItemIndex != -1) {
               checkPermissionThenSet(permissionRequest, pendingItemIndex);
            }
         } else {
            permissionRequest = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(reqCode, resultCode, data);
   }

   /**
    * Both buttons share one listener, which tells them apart by the button argument.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {

      new android.support.v7.app.AlertDialog.Builder(Audio490942.this).
                setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Only MEDIA_MOUNTED counts; read-only, removed or unmounted storage all return false.
    */
   private static boolean isExternalStorageReady() {
      String storageState = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(storageState);
   }

   /**
    * Requires mounted storage, a playlist, a valid index and a non-live item. Ringtones are also
    * refused on devices without telephony. Each refusal shows a toast. Otherwise
    * SetRingtoneService receives the item, the playlist folder and the ringtone type; its outcome
    * is broadcast to SetRingtoneReceiver.
    */
   private void setSound(int index, int soundType) {
      if (isExternalStorageReady()) {
         AudioItem audioItem;
         if (playlist != null) {
            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            } else {
               audioItem = null;
            }
            if (audioItem != null) {
               if (audioItem.type.isLive()) {
                  Toast.makeText(this, getString(R.string.
                                                                       unable_to_set_live_stream,
                                                                       getSoundTypeName(soundType)),
                                         Toast.LENGTH_LONG).show();
               } else {
                  if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                      Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.
                                                        unable_to_set_no_external_storage,
                                                        getSoundTypeName(soundType)),
                                Toast.
          LENGTH_LONG).show();
      }
   }


   /**
    * The seek bar is looked up on every call because onStop clears the reference. Without a
    * service, or with the service on another playlist, every control resets to idle with the
    * no_track title. Otherwise the bar's maximum becomes the track duration, position and total
    * time are shown, and progressRunnable starts while playing.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {

         if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // The service title replaces the text only when no title is shown yet or the
               // placeholder is, so a now-playing text from a broadcast is not overwritten.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getTitle());
               }

               String position;
               final int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  position = TimeFormatter.format(pos);
               } else {
                  seekBar.setProgress(0);
                  position = "0:00";
               }
               setCurrentTime(position);
               int durationMS = audioService.getDuration();
               String duration = "0:00";
               // An unknown duration, reported as -1, shows as "0:00".
               if (durationMS != -1) {
                  duration = TimeFormatter.format(durationMS);
               }
               setTotalTime(duration);

               if (audioService.isPlaying()) {
                  // Start updating the seekbar (every second)
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Only user drags seek, and only when this playlist is the one playing; the
            // elapsed-time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Zeroes the bar and the elapsed time; used when playback stops.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * True whenever the service holds the same playlist as this screen, whether it is playing,
    * paused or stopped.
    */
   private boolean isCurrentPlaylistPlaying() {
      return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * False when the cache service is not connected or the name is empty; otherwise the file at the
    * cache service's path must exist.
    */
   private boolean cachedFileExists(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Play and pause swap visibility, exactly one shown. A true argument counts only when the
    * service is on this playlist, so another screen's playback never shows the pause button here.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      if (isPlaying) {
         isPlaying = isCurrentPlaylistPlaying();
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Each entry's item id is the row position and its group selects the action in
    * onContextItemSelected. A ringtone entry also requires a device with telephony.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
               String title = item.title;
               menu.setHeaderTitle(title);
               menu.add(MENUGROUP_TRACK_INFO, position, 0,
                         R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
               menu.add(PERMISSIONS_REQUEST_SET_RINGTONE, position, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
               menu.add(PERMISSIONS_REQUEST_SET_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
               menu.add(PERMISSIONS_REQUEST_SET_ALARM, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
               menu.add(MENUGROUP_SHARE, position, 0,
                         R.string.audio_context_menu_share);
            }
         }
      }
   }

   // Blinks the current time while playback is paused
   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Stopping needs the current-time view; the view is made visible so a stop during a hidden
    * blink phase does not leave it invisible.
    */
   private void stopBlinking() {
      if (blinker != null) {
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.
                      setVisibility(View.VISIBLE);   // in case it was invisible at the time of stopping
         }
      }
   }

   /**
    * Handles playlist manager results. LOADED adopts the manager's playlist with the effective
    * modes, syncs it with the service, shows it and saves it. NOT_LOADED falls back to an
    * expansion. EXPANDED adopts the result the same way and stops the spinner. ERROR stops the
    * spinner only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {


      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean startPlayback = false;
            // Decided before the local playlist is replaced: the service gets the new playlist
            // only if it has none or holds the old local one.
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               startPlayback = true;
            }
            Playlist.RepeatMode repeatMode = effectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = effectiveShuffleMode();
            Playlist loadedPlaylist = Audio490942_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();
               updateIndicators();
               // Saving here keeps the file current with the modes just applied. The EXPANDED
               // branch has no save because its request already set SAVE_AFTER_EXPANDING.
               savePlaylistFile();
               if (startPlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();
               if (audioService != null && isCurrentPlaylistPlaying()) {
                  if (audioService.getState() == AudioService.PlayerState.Paused) {
                     startBlinking();
                  }
               }

            }
         } else if ("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean startPlayback = false;
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               startPlayback = true;
            }
            Playlist.RepeatMode repeatMode = effectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = effectiveShuffleMode();
            Playlist loadedPlaylist = Audio490942_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();
               updateIndicators();
               if (startPlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAction();
         } else if ("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
            if (message != null) {
               // valueOf throws for a status name outside PlaylistStatus.
               PlaylistStatus status = PlaylistStatus.valueOf(message);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Creates the adapter on first use, with this activity as click and context-menu listener, and
    * later just swaps its playlist. The scroll position is then restored. A pending auto-play or
    * refresh track starts only when the service is stopped, or paused on another playlist, so
    * playback already running here is not interrupted. The flags are cleared either way once a
    * service is connected.
    */
   private void refreshList() {
      if (recycler == null) {
         return;
      }
      if (recycler.getAdapter() == null) {
         recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490942));
      } else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist =
                      playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                      (audioService.isPaused() && !isCurrentPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingRefresh = false;
         } else if (pendingRefresh) {
            boolean isCurrentPlaylist =
                      playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                      (audioService.isPaused() && !isCurrentPlaylist)) {
               playTrack(0);
            }
            pendingRefresh = false;
         }
      }
   }


   /**
    * Reconciles cache entries for every playlist item with the files on disk and with the player's
    * state off the main thread, returning whether anything changed. doInBackground reads activity
    * without a null check, so the field must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio490942 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;


         if (currentPlaylist != null && activity.cacheService != null) {
            // Existence checks run only on wifi; without it, exists is false, so pinned items are
            // unflagged and downloaded items reset to NONE.
            final boolean wifi = ConnectionState.isWifi();
            boolean cellular = ConnectionState.isOnline();
            if (activity.audioService != null) {
               AudioItem currentItem;
               boolean isCurrentPlaylist = activity.playlist.
                         isSamePlaylist(activity.audioService.getPlaylist());
               if (isCurrentPlaylist) {
                  currentItem = activity.audioService.getCurrentItem();
               } else {
                  // When the service plays another playlist, items are compared against
                  // AudioItem.empty() instead of the service's track.
                  currentItem = AudioItem.empty();
               }

               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     boolean forceCurrent = audioItem.isSameAs(currentItem);
                     if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        boolean isLocal = cacheItem.pinned;
                        if (isLocal) {
                           // A pinned item whose file is missing loses its flag. A DOWNLOADED item
                           // is pinned when its file is found and set back to NONE when it is not.
                           boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                           if (!exists) {
                              activity.cacheService.setItemFlag(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                           if (exists) {
                              activity.cacheService.setItemFlag(url, true);
                           } else {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued entry starts downloading when online, but only for
                        // downloadable, non-live items.
                        if (cellular && state == CacheItem.CacheState.QUEUED) {
                           boolean autoCache = audioItem.isDownloadable();
                           if (autoCache && !audioItem.type.isLive()) {
                              activity.cacheService.downloadIfAbsent(audioItem.uri);
                           }
                        } else {
                           // A row still marked playing or streaming that is not the current track
                           // of this playlist is set to STOPPED.
                           if (state == CacheItem.CacheState.PLAYING ||
                                     state ==
                                     CacheItem.CacheState.STREAMING) {
                              if (!isCurrentPlaylist || !forceCurrent) {
                                 activity.cacheService.
                                           setItemState(url, CacheItem.CacheState.
                                                 STOPPED);
                                 changed = true;
                              }
                           }
                        }
                     }

                     // The current track's row mirrors the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and no change when stopped.
                     if (isCurrentPlaylist && forceCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              service = activity.cacheService;
                              state = CacheItem.CacheState.STREAMING;
                           } else {
                              service = activity.cacheService;
                              state = CacheItem.CacheState.PLAYING;
                           }
                           service.setItemState(url, state);
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           service = activity.cacheService;
                           state = CacheItem.CacheState.PAUSED;
                           service.setItemState(url, state);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Can't be currently playing anything
               int count = activity.playlist.size();
               // With no player service connected, only the file and pin checks run.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  final AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String url = audioItem.uri;
                     if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        boolean isLocal = cacheItem.pinned;
                        if (isLocal) {
                           boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                           if (!exists) {
                              activity.cacheService.setItemFlag(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean exists = wifi && activity.cachedFileExists(cacheItem.fileName);
                           if (exists) {
                              activity.cacheService.setItemFlag(url, true);
                           } else {
                              activity.cacheService.
                                        setItemState(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         return changed;
      }

      /**
       * The list is redrawn only when something changed and the task was not cancelled; the result
       * is the Boolean from doInBackground.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recycler != null) {
            RecyclerView.Adapter adapter = activity.recycler.
                      getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates the
    * title, buttons, progress and blinking for the new state, then redraws the rows.
    * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows
    * its message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isCurrentPlaylistPlaying()) {
            return;
         }

         if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
            intent.getIntExtra(PLAYER_TYPE, 0);
            // The STATE extra must hold a PlayerState constant name; valueOf throws for a null or
            // unknown name.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(message);
            switch (state) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getTitle());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // A stopped player clears a real title but leaves the no_track placeholder in
                  // place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               default:
                  break;
            }
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               final int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         } else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder. When stopped with a real title showing, the title
            // is cleared instead of showing the new text.
            if (message == null || message.length() == 0) {
               message = getString(R.string.no_track);
            } else if (audioService != null &&
                      audioService.getState() == AudioService.PlayerState.Stopped &&
                      statusText != null && !statusText.equals(getString(R.string.no_track))) {
               message = "";
            }
            setTrackTitle(message);
         } else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Both ringtone outcomes are received and need no screen update.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action)) {
            /* Nothing to do */
         } else if ("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action)) {
            /* Nothing to do */
         }
      }
   }

   /**
    * Binds the cache service and records bindService's result at once, so a repeat onStart does
    * not bind again. Binds the player unless bound or already binding, then registers the player,
    * ringtone and playlist receivers with the local broadcast manager. Finally it brings the seek
    * bar in line with the service state.
    */
   @Override
   public void onStart() {
      super.onStart();
      if (!cacheBound) {
         cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      playerType = PodcastPreferences.getPlayerType(this);


      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent i = new Intent("com.mivorio.dev710560.app899058.audio.action.START",
                   null, this, AudioService.class);
         i.putExtra(PLAYER_TYPE, 0);

         bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter audioFilter = new
                   IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new
                   IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new
                   IntentFilter("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      updateSeekBar();
   }

   @Override
   public void onStop() {
      super.onStop();
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // An expandable playlist is saved on leaving unless the manager is already saving or
      // expanding.
      if (playlistExpandable && !Audio490942_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistFile();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // The binding flag is reset only together with a live connection.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again.
      titleView = null;
      seekBar = null;
      stopRefreshAction();
   }

   /**
    * Cancels any info fetch, stops the blinker and drops the service reference before the
    * superclass tears down.
    */
   @Override
   public void onDestroy() {
      if (loadTask != null) {
         loadTask.cancel(true);
         loadTask = null;
      }
      trackInfoItem = null;
      blinker.stop();
      audioService = null;
      super.onDestroy();
   }

   /**
    * Loads the content ad again once the superclass's delayed load fires.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);
   }

   /**
    * The item id is the playlist position and -1 marks entries not built here, which go to the
    * superclass. Track info marks the item and shows the progress dialog, whose preparation starts
    * the fetch. Sound entries check write-settings access, then storage permission.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int index = item.getItemId();
      final int groupId = item.getGroupId();
      boolean handled = index != -1;
      if (handled) {
         AudioItem audioItem;
         switch (groupId) {
            case MENUGROUP_TRACK_INFO:
               if (playlist != null) {

                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     trackInfoItem = audioItem;
                     showDialog(GET_TRACK_INFO);
                  }
               }
               break;

            case PERMISSIONS_REQUEST_SET_RINGTONE:
               if (ringtoneAllowed) {
                  if (canWriteSettings()) {
                     checkPermissionThenSet(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                  } else {
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                  }
               }
               break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     checkPermissionThenSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                  } else {
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                  }
               }
               break;

            case PERMISSIONS_REQUEST_SET_ALARM:
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     checkPermissionThenSet(PERMISSIONS_REQUEST_SET_ALARM, index);
                  } else {
                     requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, index);
                  }
               }
               break;
            case MENUGROUP_SHARE:
               Intent sendIntent = null;
               if (shareAllowed) {
                  if (playlist != null) {
                     audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        String shareableMessage = describeItem(audioItem);
                        if (shareableMessage.length() == 0) {
                           shareableMessage = getString(R.string.listening_to,
                                     AppSettings.getAppName(Audio490942.this,
                                               appId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareableMessage);

                     } else {
                        Toast.makeText(Audio490942.this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(Audio490942.this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                  }
                  if (sendIntent != null) {
                     startActivity(sendIntent);
                  }
               }
               break;

            case MENUGROUP_CACHE_ADD:
               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     boolean cacheable = audioItem.isDownloadable() && !audioItem.type.isLive();
                     if (cacheable) {
                        // Each PendingIntent gets a fresh request code, since PendingIntents
                        // differing only in extras would otherwise match and replace one another.
                        // The play intent runs when the download completes, and the load intent
                        // lets the service restore this playlist.
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        Intent i = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY",
                                  null, this, AudioService.class);
                        i.putExtra(TRACK_INDEX, index);
                        i.putExtra(PLAYER_TYPE, 0);
                        if (thisPlaylist != null) {
                           i.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        i.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX",
                                   Audio490942_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           i.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio490942_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent restoreIntent = PendingIntent.
                                  getService(this, RequestCodes.next(), loadIntent, 0);
                        i.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", restoreIntent);
                        PendingIntent intent = PendingIntent.
                                  getService(this, requestCode, i, 0);
                        if (intent != null) {
                           if (cacheService != null) {
                              // With the cache service connected the download starts directly;
                              // otherwise a DOWNLOAD intent carries the URI, the auto-play flag
                              // and the play intent.
                              cacheService.download(audioItem.uri, false, true, intent);
                           } else {
                              Intent cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null,
                                                              getApplicationContext(), AudioCacheService.class);
                              cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                              cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                              cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", intent);
                              startService(cacheIntent);
                           }
                           getEventName();
                           getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(Audio490942.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               break;
            // Downloads without auto-play, limited to downloadable, non-live items.
            case MENUGROUP_CACHE_DOWNLOAD:
               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                     if (cacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     } else {
                        cacheService.downloadIfAbsent(audioItem.uri);
                     }
                  }
               }
               break;
            // Cancelling a download needs a connected cache service; without one the entry does
            // nothing.
            case MENUGROUP_CACHE_REMOVE:
               if (playlist != null && cacheService != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case MENUGROUP_CACHE_STOP:
               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {

                     if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                     } else {
                        Intent cacheStopIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null,
                                                            getApplicationContext(), AudioCacheService.class);
                        cacheStopIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                        startService(cacheStopIntent);
                     }
                  }
               }
               break;
            case MENUGROUP_PLAY:
            case MENUGROUP_DELETED:
               playTrack(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; the service gets no auto-start so nothing restarts afterwards.
            case MENUGROUP_STREAMING_PAUSE:
               if (audioService != null) {
                  if (playlist != null) {
                     if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                           audioService.startIndex = 0;
                           audioService.setAutoStart(false);
                           Intent i = new Intent(audioService.getPauseAction(),
                                     null, Audio490942.this, audioService.getClass());
                           startService(i);
                        }
                     }
                  }
               }
               break;
            case MENUGROUP_STREAMING_SEEK_TO_BEGINNING:
               if (audioService != null) {
                  boolean updateNeeded = false;
                  if (playlist != null) {
                     // The current track seeks to 0 and its cached size resets. Another row only
                     // has its cached size reset, which needs the cache service. The list redraws
                     // when either happened.
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                           cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        updateNeeded = true;
                     } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        updateNeeded = true;
                     }
                     if (updateNeeded) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
               }
               break;
            case MENUGROUP_STREAMING_STOP:
               if (audioService != null) {
                  if (playlist != null) {
                     if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                           audioService.startIndex = 0;
                           audioService.setAutoStart(false);
                           Intent i = new Intent(audioService.getStopAction(),
                                     null, Audio490942.this, audioService.getClass());
                           startService(i);
                        }
                     }
                  }
               }
               break;

            default:
               handled = false;
               break;
         }
      }
      if (handled) {
         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

    /**
     * Static, so it holds the activity only through the explicit owner. Removes the progress
     * dialog and shows a failure toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Audio490942 owner;

    	TrackInfoErrorRunnable(Audio490942 owner)
    	{
    		this.owner = owner;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(GET_TRACK_INFO);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
