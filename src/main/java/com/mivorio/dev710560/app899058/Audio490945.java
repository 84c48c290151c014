/*
 * Shows an audio playlist in a RecyclerView and controls playback by sending Intents to a bound
 * AudioService, while a bound AudioCacheService keeps records of downloaded copies of tracks. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by the
 * playlist manager service, which hands each result back through a static slot plus a local
 * broadcast. onStart binds both services and registers three local broadcast receivers, and onStop
 * releases them in turn and may ask the manager to save the list to PLAYLIST_FILE. Player
 * broadcasts drive the seek bar, clocks, title and play/pause buttons, and manager broadcasts swap
 * in a new Playlist and pass it to the player. Shuffle and repeat modes live in shared preferences
 * and are mirrored onto both the activity's list and the service's list.
 */
package com.mivorio.dev710560.app899058;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and row
 * context-menu callback, so the adapter reports plain row positions back to this activity, which
 * maps them to playlist indexes.
 */
public class Audio490945 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	
  /**
   * A statusBarColor of -1 means the swatch carried no color, so the control bar keeps its
   * background; the text tint is applied either way, and applyThemeColors reads it from the theme
   * when it is also -1.
   */
  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int toolbarTextColor) {
    if (statusBarColor != -1) {
      toolbarColor = statusBarColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(toolbarTextColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Audio490945_activity_title);
    return title;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String type = "Audio";
    return type;
  }

  /**
   * Order matters here: the stub is inflated before any control is looked up, and the saved bundle
   * is read before the playlist branch because it decides how old a saved playlist file may be.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio490945_activity_title);

    // With an inflated id of -1 (View.NO_ID), the inflated root keeps the id from its own layout
    // instead of taking the stub's id.
    ViewStub vs = findViewById(R.id.music_controls);
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      vs.setInflatedId(-1);
      View view = vs.inflate();
      if (view == null) {
        vs.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps their
    // visibility later; each lookup is null-checked so a layout without a given control still
    // works.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The recycler view is used without a null check here and in several handlers, so the layout
    // must contain R.id.recycler.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when a track-info lookup was still pending when the state was saved; together with an
    // open info dialog it makes the playlist load below pass a maximum age of 0 instead of one
    // day.
    boolean restartRequiredPosition = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
      lastBadHtml = savedInstanceState.getString(KEY_TRACK_INFO_BAD_HTML_URL);
      pendingTrackItem = savedInstanceState.getParcelable(KEY_PENDING_TRACK_ITEM);
      if (pendingTrackItem != null) {
        restartRequiredPosition = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      // The saved title text is put back into the title view right away, so an error or status
      // message survives rotation.
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restored so that onCreateOptionsMenu can show the refresh spinner again once the menu item
      // exists.
      startProgressWhenReady = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_SHOWING);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    }
    // AutoPlayTrack is only read on a fresh start, so a recreated activity does not pick up the
    // extra a second time; -1 means no track was asked for, and the value is consumed in
    // refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
    Intent intent = getIntent();
    if (intent != null) {
      if (savedInstanceState == null)
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // When the playlist manager is idle, an expandable list is loaded from its saved file and a
    // plain list is built right here from the resource arrays; when a load or expand is running,
    // its result arrives later through PlaylistManagerReceiver, so only flags and the spinner are
    // restored.
    if (!Audio490945_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio490945_track_types, R.array.Audio490945_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a normal cold start with no dialog open passes DAY_IN_MILLIS (86,400,000); with
        // the info dialog showing or a lookup pending, 0 is passed instead.
        long maxAgeMillis = 0L;
        if (!showingTrackInfo && !restartRequiredPosition) {
          maxAgeMillis = DAY_IN_MILLIS;
        }
        loadPlaylistFile(maxAgeMillis);
      } else {
        // For a non-expandable list the Playlist is built synchronously from the four resource
        // arrays, using the saved shuffle and repeat modes and the class name as playlist id, then
        // shown through refreshAdapter.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio490945/playlist_10";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            R.array.Audio490945_track_files,
            R.array.Audio490945_track_titles,
            R.array.Audio490945_track_descriptions,
            R.array.Audio490945_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.playlistId = this.getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      // A manager job is already running: the flags are only recomputed on a fresh start, because
      // after recreation they came from the bundle above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio490945_track_types, R.array.Audio490945_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion in progress shows the refresh spinner, or defers it through
      // startProgressWhenReady if the menu is not built yet.
      if (Audio490945_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Routes the hardware volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Passing -1 makes applyThemeColors take the tint from the toolbar theme attribute.
    applyThemeColors(-1);
  }

  /**
   * Sets normalTint from the argument, or from the toolbar theme's active color when the argument
   * is -1, then derives accentTint as the theme's inactive color for that tint, falling back to
   * normalTint when the attribute is missing. Transport buttons and time and title labels get
   * normalTint; the shuffle and repeat indicators get accentTint. If the argument is -1 and the
   * attribute is absent, normalTint keeps its earlier value.
   */
  private void applyThemeColors(int tint) {
    if (tint == -1) {
      int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (attrId != 0) {
        normalTint = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, attrId));
      }
    } else {
      normalTint = tint;
    }
    accentTint = normalTint;
    int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (attrId != 0) {
      accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, attrId), normalTint);
    }
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalTint);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalTint);
    }

    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalTint);
    }
  }

  @Override
  public void onItemClick(int position) {

    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so playTrack never
    // receives them.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Transport buttons send the service's own action strings through startService rather than
   * calling it directly, and Play, Pause and Stop do nothing until the playback service has
   * connected.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play always hands this activity's list to the service and asks for the list's current
        // index, or 0 when there is no list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Previous and Next only go to the service when it is playing this same list; otherwise the
      // local cursor moves and the rows redraw, so the next Play starts from the new current
      // index.
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles
      // OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each change is stored in preferences and
      // announced with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Every item's id is the row position and its group id names the action, which is how
   * onContextItemSelected finds both the track and the action. Each entry appears only when its
   * enabled flag is set, and the ringtone entry also needs a device with a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    final AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && isCallCapable()) {
      menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Item ids carry the row position set when the menu was built; an id of -1 is not a row, so
    // the superclass handles such items.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    if (menuItem.getGroupId() == TRACK_INFO_GROUP) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          // The item is parked in pendingTrackItem and the progress dialog shown; preparing that
          // dialog in onPrepareDialog is what starts the actual lookup.
          pendingTrackItem = item;
          showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
        }
      }
      return true;
    }

    switch (menuItem.getGroupId()) {
      // The codes 1, 2 and 3 mean ringtone, notification and alarm sound in
      // requestStoragePermission and onRequestPermissionsResult. On API 23 and above without the
      // write-settings right, the user is first sent to the system settings screen, and
      // onActivityResult continues with the storage step.
      case RINGTONE_GROUP:
        {
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        }
      case NOTIFICATION_SOUND_GROUP:
        {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        }
      case ALARM_SOUND_GROUP:
        {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        }
      case SHARE_GROUP:
        {
          // Sends a plain-text ACTION_SEND built from the selected row's item; a missing playlist
          // or item only shows a toast and no chooser is started.
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String nowPlaying = getNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(this, sourceId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
      case 11:
        {
          // download the track and play it once downloaded
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            // Live items and items that are not downloadable are skipped. A PLAY PendingIntent is
            // handed to the cache as the autoplay action, carrying the track index, playlist id,
            // manager key prefix, title, and a second PendingIntent that asks the manager to load
            // PLAYLIST_FILE.
            if (item != null && item.isDownloadable() && !item.type.isLive()) {
              // Each PendingIntent gets its own code from RequestCodes.next(); the platform reuses
              // an existing PendingIntent whose request code and intent both match.
              int requestCode = RequestCodes.next();
              Playlist playlistCopy = playlist;
              String trackTitle = item.title;
              Intent playIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra(EXTRA_TRACK_INDEX, position);
              playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
              if (playlistCopy != null) {
                playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", playlistCopy.id);
              }
              playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490945_PlaylistManager.getKeyPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", trackTitle);
              }
              Intent loadIntent = Audio490945_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
              playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playReceiver = PendingIntent.getService(this, requestCode, playIntent, 0);
              // With the cache service bound it is called directly; otherwise the same request
              // goes out as a DOWNLOAD intent with AUTOPLAY true, which also starts the service.
              if (playReceiver != null) {
                if (uiCacheService != null) {
                  uiCacheService.download(item.uri, false, true, playReceiver);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", playReceiver);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
      case 12:
        {
          // download the track
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            // Same download without autoplay: the bound path calls downloadIfAbsent, while the
            // unbound path sends a DOWNLOAD intent with AUTOPLAY false.
            if (item != null && item.isDownloadable() && !item.type.isLive()) {
              if (uiCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                uiCacheService.downloadIfAbsent(item.uri);
              }
            }
          }
          break;
        }
      case 13:
        {
          // cancel the download
          if (playlist != null && uiCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              uiCacheService.cancelDownload(item.uri);
            }
          }
          break;
        }
      // Both codes play the row's track exactly like a row tap.
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // pause the current track
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        // stop the current track
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        {
          // rewind the track to its start
          if (audioService != null && playlist != null) {
            boolean changed = false;
            // For the current track of the playing list the player seeks to 0; for any row, a
            // bound cache service also has the stored size for that row's URI set to 0. changed
            // records whether the rows need redrawing.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (uiCacheService != null) {
                uiCacheService.setItemSize(playlist.getUri(position), 0);
              }
              changed = true;
            } else if (uiCacheService != null) {
              uiCacheService.setItemSize(playlist.getUri(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
      case 19:
        {
          // delete the cached file
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              // Deletes the cached copy directly when the cache service is bound, or through a
              // DELETE intent carrying the URI when it is not.
              if (uiCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                startService(intent);
              } else {
                uiCacheService.deleteItem(item.uri);
              }
            }
          }
          break;
        }
      default:
        // Unknown groups go to the superclass and its result is returned instead of true.
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Saves the scroll position, player state and current index on every pause; retainingInstance is
   * cleared here and set again only if onRetainCustomNonConfigurationInstance runs afterwards.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Releases what onStart set up: the cache binding, the playback binding and the three receivers,
   * so the next onStart can bind and register them again without duplicates.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    
    // An expandable list is written back to PLAYLIST_FILE unless the manager is already saving or
    // expanding.
    if (playlistExpandable && !Audio490945_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    if (uiCacheTask != null) {
      uiCacheTask.cancel(true);
      uiCacheTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      // serviceBinding is cleared too, otherwise onStart would treat a bind as still in flight and
      // never bind again.
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached title view and seek bar are dropped so that setTrackTitle and updatePlaybackUi
    // look them up again after the next start.
    titleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  private static boolean sEnabled = true;

  /**
   * Handles broadcasts from the player; every action is ignored unless the service is playing this
   * activity's list, so playback started from another screen leaves this UI untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return; // We're not interested
      }
      if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // The STATE extra must hold the name of a PlayerState constant, since valueOf throws for
        // any other value, null included.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
          // Preparing already shows the pause button, takes the title from the service and resets
          // the bar and clock to zero for the incoming track.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            String currentTime = "0:00";
            setCurrentTime(currentTime);
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused makes the current-time label blink until another state calls stopBlinking.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          case Stopped:
            {
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();
              // Stopped blanks the title unless it already reads no_track, so the placeholder text
              // stays visible.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          default:
            break;
        }

        // Every state change redraws all rows so each row can reflect the new player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra becomes both the seek bar progress and, through TimeFormatter, the
          // clock text; a missing extra reads as 0.
          int currentPosition = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        }
      } else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track; a non-empty text is blanked while the player
        // is stopped and the title is not already no_track, matching the Stopped case above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
        // Error messages replace the track title and are kept in statusText like any other title.
        String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles results from the playlist manager. LOADED and EXPANDED both take the list from the
   * manager's static slot, keep the current shuffle and repeat modes and pass the list to the
   * service; LOADED also saves it and refreshes the playback UI, while EXPANDED hides the spinner.
   * NOT_LOADED falls back to expanding from the resource arrays.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playing is computed before the field is replaced, since afterwards the comparison would
        // be against the new list; it is also true when the service holds no list at all.
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Modes are read before the swap as well, because getShuffleMode and getRepeatMode can
        // fall back to the current playlist's own modes.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio490945_PlaylistManager.getLoadedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // setAndIndex aligns the new list's current track with the service's; when playing,
          // setPlaylist is then called again, which also resets startIndex to 0.
          setAndIndex(playlist);
          refreshAdapter();
          setShuffleIcons();
          savePlaylistToFile();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          // Restarts the blinking label when the freshly loaded list is the one the service holds
          // in a paused state.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpand();
      } else if ("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio490945_PlaylistManager.getLoadedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setAndIndex(playlist);
          refreshAdapter();
          setShuffleIcons();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshItem();
      } else if ("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides the
        // spinner, other statuses leave it as it is.
        String statusStr = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles, off the main thread, the cache service's record for every playlist item with the
   * file on disk and with the player's current state, then redraws the rows if any record changed.
   * The activity field must be set before execute, since doInBackground reads all state through
   * it.
   */
  final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

    Audio490945 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... unused) {
      boolean listChanged = false;
      if (activity.playlist != null && activity.uiCacheService != null) {
        // cacheAllowed comes from ConnectionState.isWifi() and autoDownload from isOnline(); with
        // cacheAllowed false every pinned item is unflagged and every DOWNLOADED item reset to
        // NONE, whether or not its file exists.
        boolean cacheAllowed = ConnectionState.isWifi();
        boolean autoDownload = ConnectionState.isOnline();
        if (activity.audioService != null) {
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When this list is not the one playing, the current item is AudioItem.empty(), and
          // isCurrentAudioItem is only ever used together with playing, so no row is treated as
          // current.
          AudioItem currentAudioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          for (int index = 0; index < n; index++) {
            // Cancellation is checked once per item; after cancel(true) the partial result is
            // returned, and AsyncTask then calls onCancelled instead of onPostExecute.
            if (isCancelled()) {  // cancelled by client
              return listChanged; // exit now
            }
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
              if (activity.uiCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.uiCacheService.getItem(url);
                // A pinned record loses its flag when its file is missing; an unpinned DOWNLOADED
                // record is flagged when its file exists and reset to NONE when not, and both
                // outcomes count as a change. Example: a DOWNLOADED record with an empty fileName
                // is reset to NONE.
                if (cacheItem.pinned) {
                  boolean exists = cacheAllowed && activity.uiCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      (new File(activity.uiCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (!exists) {
                    activity.uiCacheService.setItemFlag(url, false);
                    listChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = cacheAllowed && activity.uiCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      (new File(activity.uiCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (exists) {
                    activity.uiCacheService.setItemFlag(url, true);
                  } else {
                    activity.uiCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  listChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued records start downloading only when online and only for downloadable,
                // non-live items; PLAYING or STREAMING records that are not this list's current
                // track are marked STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.uiCacheService.downloadIfAbsent(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!playing || !isCurrentAudioItem) {
                    activity.uiCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    listChanged = true;
                  }
                }
              }
              // The current track's record follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped player leaves the record unchanged.
              if (playing && isCurrentAudioItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.uiCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.uiCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }
                  listChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.uiCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  listChanged = true;
                }
              }
            }
          }
        } else {
          int n = activity.playlist.size();
          for (int index = 0; index < n; index++) {
            if (isCancelled()) {  // cancelled by client
              return listChanged; // exit now
            }
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (activity.uiCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.uiCacheService.getItem(url);
                if (cacheItem.pinned) {
                  boolean exists = cacheAllowed && activity.uiCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      (new File(activity.uiCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (!exists) {
                    activity.uiCacheService.setItemFlag(url, false);
                    listChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = cacheAllowed && activity.uiCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      (new File(activity.uiCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (exists) {
                    activity.uiCacheService.setItemFlag(url, true);
                  } else {
                    activity.uiCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  listChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.uiCacheService;
      }
      return listChanged;
    }

    @Override
    protected void onPostExecute(Boolean listChanged) {
      // Redraws only when the task was not cancelled and some record changed; a missing recycler
      // view or adapter is skipped.
      if (!isCancelled() && listChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * On connect the service is taken from the binder's serviceRef and the two lists are reconciled:
   * an empty service receives this activity's list without autostart, while a service that already
   * holds the same list wins, so the activity and its adapter switch to the service's instance and
   * share its current index and state.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();
      // The time label resumes blinking when reconnecting to a player that is paused on this list.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist playingList = audioService.getPlaylist();
        if (playingList == null || playingList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(playingList)) {
          playlist = playingList;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playingList);
          }
        }
        // A pending autoplay runs here only if a playlist already exists; otherwise refreshAdapter
        // runs it when the list arrives. A specific AutoPlayTrack takes priority over the generic
        // start at track 0.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      setShuffleIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Makes audio_cache.dat the active cache file and calls mergeAndDelete with the per-activity
   * file name Audio490945_cache.dat each time the service connects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      uiCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      uiCacheService.setCurrentCache("audio_cache.dat");
      uiCacheService.mergeAndDelete("Audio490945_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // cacheStateListener is dropped along with the binding.
      cacheStateListener = null;
    }
  };

  /**
   * True when url is non-null and differs from lastBadHtml, the last URL recorded as unparsable or
   * not a station; the live-track lookup uses it to avoid fetching that URL again. A null url
   * gives false.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Unlike onCreate, the expander here is built without withResources; the result goes into the
   * manager's static slot before the EXPAND intent is sent, and the resource arrays are passed by
   * id in the extras. SAVE_AFTER_EXPANDING asks the manager to write the result to PLAYLIST_FILE,
   * and the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490945_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio490945/playlist_10";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = this.getClass().getName();
    Audio490945_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490945_track_files);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490945_track_titles);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490945_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490945_track_types);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved scroll
   * position. Autoplay is settled here too: a requested track starts only if the player is
   * stopped, or paused on a different list, so a list already playing is not interrupted, and the
   * request is consumed either way. Example: AutoPlayTrack 3 arrives while the service plays this
   * same list, so nothing starts and autoPlayTrack becomes -1.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490945));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending request the method returns before the flag is cleared, which leaves
        // pendingAutoPlay false anyway.
        if (!pendingAutoPlay) {
          return;
        }
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  // Hands the new playlist to the service, keeping the current track position when it is the same list
  private void setAndIndex(Playlist p) {
    if (audioService == null || p == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    // When the service already holds a list, the current index of p is aligned with the service's
    // current track; a service list that is a different playlist returns early, before
    // setPlaylist. The identity check compares against the playlist field, which both callers have
    // already set to p.
    if (servicePlaylist != null) {
      Playlist.prepare();
      if (!servicePlaylist.isIdenticalTo(playlist)) {
        if (!servicePlaylist.isSamePlaylist(p)) {
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        // Example: the service's index 2 no longer points at its current item, which sits at index
        // 4 of p, so index becomes p.indexOf(current) = 4; if neither the item nor its URI is
        // found, -1 fails isValidIndex and p keeps its own index.
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            index = p.indexOf(current);
            if (index == -1) {
              index = p.indexOfUri(current.uri);
            }
          } else {
            index = -1;
          }
        }
        if (p.isValidIndex(index)) {
          p.setCurrentIndex(index);
        }
      }
      // p takes on the service's player state, which saveListState stores later.
      p.playerState = audioService.getState();
    }
    audioService.setPlaylist(p);
    audioService.startIndex = 0;
  }

  /**
   * The list reaches the manager through its static slot, not through the intent, so
   * setLoadedPlaylist must run before the service handles SAVE.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.action.SAVE", null, this, Audio490945_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio490945_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * The manager answers through PlaylistManagerReceiver; maxAgeMillis is passed through unchanged
   * as MAX_AGE_MILLISECS.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.action.LOAD", null, this, Audio490945_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Moves the playlist cursor first, then takes the item at the same index from the adapter; with
   * no item, such as an out-of-range index or no adapter yet, nothing is sent. The PLAY intent
   * carries only the index, and the service learns the list from setPlaylist just before it.
   */
  private void playTrack(int index) {

    AudioItem item = null;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (listAdapter != null) {
      item = (AudioItem)listAdapter.getItem(index);
    }
    if (item == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, index);
      startService(intent);
      // titleView is cleared so the next updatePlaybackUi takes the title from the service instead
      // of keeping the old text.
      titleView = null;
      // A service that is reachable but no longer bound, as after onServiceDisconnected, is bound
      // again with the same PLAY intent; otherwise the UI refreshes at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Reads the row index saved by saveListState from the activity's private preferences, defaulting
   * to the top row.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int savedIndex = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus the
   * playlist's player state name and current index; commit() writes synchronously on the calling
   * thread.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, index);
          if (playlist != null) {
            editor.putString(KEY_PLAYLIST_STATE, playlist.playerState.name());
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt(KEY_CURRENT_TRACK, currentTrack);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The common guard for player-driven UI: true only when both the service and a playlist exist
   * and the service's list is the same playlist as this activity's.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Expands the refresh action view when the menu item exists; before onCreateOptionsMenu has run,
   * it only sets startProgressWhenReady so menu creation can show the spinner later.
   */
  private void showRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * A true argument is downgraded to false when the service is not playing this list, so this
   * screen shows Play while another list plays; exactly one of the two buttons is visible
   * afterwards.
   */
  private void updatePlayPauseButtons(boolean playing) {
    if (playing) {
      playing = isCurrentPlaylistPlaying();
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Looks the seek bar up afresh on each call and rebuilds the bar, clocks, title and buttons from
   * the service. With a track, the bar's max becomes the duration and a position or duration of -1
   * shows 0:00; without the service playing this list, everything is reset to the no_track state
   * and the rows redrawn.
   */
  private void updatePlaybackUi() {

    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService != null && isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(true);
      int currentPosition = 0;
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The service title is only taken when nothing meaningful is shown, so a status or error
        // text set by a broadcast is kept.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getTitle());
        }
        currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Starts the once-a-second tick; progressRunnable reposts itself only while isPlaying()
          // stays true.
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        seekBar.setProgress(currentPosition);
      }
      // Only drags by the user seek, and only while this list is the one playing, but the clock
      // follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // The button state follows the service's own playing flag, downgraded by
      // updatePlayPauseButtons when another list plays.
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      int currentPosition = 0;
      seekBar.setProgress(currentPosition);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    String eventName = "Audio";
    eventName = eventName.toLowerCase();
    eventName += "_event";
    return eventName;
  }

  /**
   * Only expandable lists are refreshed on return: a manager status of EXPANDED runs the expansion
   * again, SAVED reloads the file accepting one up to a day old, and other statuses leave the list
   * as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio490945_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Binds the cache service, storing bindService's return value as cacheBound right away, and the
   * playback service, guarded by serviceBinding so a bind in flight is not repeated. Then the
   * three receivers are registered with the local broadcast manager and the playback UI is
   * refreshed; PLAYER_TYPE 0 goes with the START intent.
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
      Intent intent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Clears the running lookup and pending item at once, then fills the track-info fields and shows
   * TRACK_INFO_DIALOG through handler, which posts to the thread that created the activity.
   * Without a handler nothing is shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
        String title;
        String shoutcast;

        // With station info the title gains the current song after a blank line, and
        // trackInfoShoutcast lists online status, current and unique listeners, peak and max
        // listeners and bitrate, one per line. Example: item title Radio and song Tune give Radio,
        // an empty line, then Tune. The empty() comparison is by reference.
        if (info != null && info != ShoutcastInfo.empty()) {
          String eol = System.getProperty("line.separator");

          boolean haveTitle = info.getSongTitle().length() > 0;
          title = haveTitle ? (item.title + eol + eol + info.getSongTitle()) : item.title;

          shoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
          shoutcast += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
          shoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
          shoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
          shoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
          title = item.title;
          shoutcast = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // The scroll offset restarts at the top for each new item, and artist, album and year are
        // cleared because this path has no tag data.
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
        isNewBadHtml(item.uri);
      }
    });
  }

  /**
   * Marks that the activity is being kept across a configuration change; onPause clears the flag
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Removes the share and refresh items when not wanted and keeps a reference to refresh; a
   * spinner requested before the menu existed is shown now. The superclass overload taking the
   * inflater and false is called instead of the plain one.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is only kept when a refresh action is needed, so showRefreshItem and
    // hideRefreshItem become no-ops on the item otherwise.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;

    int itemId = item.getItemId();
    switch (itemId) {

      case R.id.share:
        {
          // Share text prefers the service's title plus the current item's shareable URI, then the
          // playlist's current item, then the app name. Example: title Song with a shareable URI
          // gives the listening_to text for Song followed by a space and the URI.
          String nowPlaying = "";
          if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getTitle();
            if (trackTitle != null && trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track))) {
              nowPlaying = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item2 = audioService.getCurrentItem();
            if (item2 != null && item2.hasShareableUri()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += item2.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = getNowPlayingText(playlist.getCurrentItem());
          }
          if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(this, sourceId));
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          startActivity(shareIntent);
          handled = true;
          break;
        }

      case R.id.goto_current_track:
        // The go-to-current-track item only shows the no_current_track toast and counts as
        // handled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first so refreshAdapter can return to it after the expanded
        // list arrives.
        saveListState();
        startPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, null);
          break;
        }

      case R.id.shuffle_mode_off:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, null);
          break;
        }

      // Repeat choices only apply when a playlist exists; otherwise handled stays false and the
      // superclass also gets the item.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * is about to show; any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem smm = menu.findItem(R.id.shuffle_mode);
    if (smm != null) {
      SubMenu smenu = smm.getSubMenu();
      if (smenu != null) {
        MenuItem smitem = smenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (smitem != null) {
          smitem.setChecked(true);
        }
      }
    }
    MenuItem rmm = menu.findItem(R.id.repeat_mode);
    if (rmm != null) {
      SubMenu rmenu = rmm.getSubMenu();
      if (rmenu != null) {
        int repeatModeId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            break;
        }
        MenuItem rmitem = rmenu.findItem(repeatModeId);
        if (rmitem != null) {
          rmitem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Managed dialogs: the info dialog inflates its view once and keeps it in trackInfoView for
   * onPrepareDialog to fill, and both OK and cancel clear showingTrackInfo. The progress dialog's
   * cancel stops a running lookup and removes the dialog so it is built anew next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }
          )
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }
          )
          .create()
          ;

        break;

      case GET_TRACK_INFO_PROGRESS_DIALOG:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                }
              }
            });
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * For the info dialog, each section (artist, album, year, trackInfoShoutcast, description) shows
   * its heading, divider and text only when its text is non-empty; an empty title shows
   * track_has_no_title instead. The description's scroll offset is applied after layout by posting
   * to the scroll view.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descHeading = trackInfoView.findViewById(R.id.description_heading);
          View descLine = trackInfoView.findViewById(R.id.description_line);
          TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descHeading != null) {
              descHeading.setVisibility(View.VISIBLE);
            }
            if (descLine != null) {
              descLine.setVisibility(View.VISIBLE);
            }
            if (descText != null) {
              descText.setText(trackInfoDescription);
              descText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descHeading != null) {
              descHeading.setVisibility(View.GONE);
            }
            if (descLine != null) {
              descLine.setVisibility(View.GONE);
            }
            if (descText != null) {
              descText.setVisibility(View.GONE);
            }
          }
        }
        break;

      case GET_TRACK_INFO_PROGRESS_DIALOG:
        {
          // Preparing the progress dialog starts the lookup for pendingTrackItem: live items fetch
          // station info unless their URL already failed, asset items read tags from the packaged
          // asset, and other items go to StreamInfoTask. Each path ends either in showTrackInfo or
          // in a posted runnable that removes the progress dialog and shows TRACK_INFO_DIALOG.
          final AudioItem item = pendingTrackItem;
          if (item != null) {
            if (item.type.isLive()) {
              // A live URL already recorded in lastBadHtml skips the network and shows the dialog
              // with only the playlist title and description.
              boolean needGetInfo = isNewBadHtml(item.uri);
              if (needGetInfo) {
                pendingTrackItem = item;
                FetchArtInfoTask.DownloadListener2 liveCallback = new FetchArtInfoTask.DownloadListener2() {
                    @Override
                    public void onInfoLoaded(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }

                    @Override
                    public void onError(String url, int code) {
                        // Only unparsable and not-a-station replies record the URL, so later
                        // lookups for that station skip the fetch.
                        if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                            lastBadHtml = url;
                        }
                    }
                };
                FetchArtInfoTask artInfoTask = new FetchArtInfoTask(liveCallback);
                trackInfoTask = artInfoTask;
                artInfoTask.execute(new String[]{item.uri});
                return;
              }
              showTrackInfo(item, ShoutcastInfo.empty());
              return;
            }
            pendingTrackItem = item;
            TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                @Override
                public void onTrackInfoLoaded(final AudioInfo info) {
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                                // An empty tag title falls back to the playlist title.
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                // A null info leaves artist, album and year null, which
                                // onPrepareDialog treats like empty text and hides.
                                trackInfoArtist = info == null ? null : info.artist;
                                trackInfoAlbum = info == null ? null : info.album;
                                trackInfoYear = info == null ? null : info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            };
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
              trackInfoTask = assetTask;
              try {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                // opens a.mp3 as is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                AssetFileDescriptor afd = getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[]{afd});
                return;
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, ShoutcastInfo.empty());
                    }
                  });
                }
                return;
              }
            }
            StreamInfoTask cacheLookupTask = new StreamInfoTask(trackInfoCallback);
            trackInfoTask = cacheLookupTask;
            cacheLookupTask.execute(new String[]{item.uri});
            return;
          }
          // Without a pending item, as after a cancelled lookup, the progress dialog is just
          // removed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
              }
            });
          }
        }
        break;

      default:
    }
  }

  /**
   * Stops any lookup and the blinker and drops the service reference; bindings and receivers were
   * already released in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    blinker.stop();
    audioService = null;
    super.onDestroy();
  }

  /**
   * Writes everything onCreate reads back. The scroll offset is only written while the info
   * dialog's view exists and is showing; otherwise onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(KEY_PENDING_TRACK_ITEM, pendingTrackItem);
    }
    outState.putString(KEY_TRACK_INFO_BAD_HTML_URL, lastBadHtml);
    outState.putBoolean(KEY_TRACK_INFO_SHOWING, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScroll != null) {
        trackInfoScrollY = trackInfoScroll.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_REFRESH_ACTION_SHOWING, startProgressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops the blinker and forces the time label visible, since a blink may have left it INVISIBLE;
   * nothing happens before setCurrentTime has looked the label up.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The saved preference comes first; the playlist's mode, then the service's, then SEQUENTIAL are
   * used only when no preferences object is returned, because getSavedShuffleMode otherwise
   * defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // The stored name must match a ShuffleMode constant, since valueOf throws for any other
      // string.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // The stored name must match a RepeatMode constant; a missing key yields OFF.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * Applies the mode to the activity's list, shuffling it when turning shuffle on, and to the
   * service's list, which is shuffled only when its order differs from the activity's list or
   * there is no activity list. Then the icon is updated, the mode stored and the message toasted
   * when non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
    }
    Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null) {

      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist != null && !audioPlaylist.hasSameOrder(playlist)) ||
            (playlist == null)) {
          audioPlaylist.shuffle();
        }
      }
    }
    setShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sends the mode to the service through setRepeatMode and sets it on the playlist field
   * directly, then updates the icon, stores the mode and toasts the message when non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    setRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Refreshes both indicators from the effective modes, used after the service connects or a new
   * list arrives.
   */
  private void setShuffleIcons() {
    setShuffleIcon(getShuffleMode());
    setRepeatIcon(getRepeatMode());
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with normalTint; any other mode resets the
   * drawable and uses accentTint, so the accent color marks the off state.
   */
  private void setShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (mode) {
        case SHUFFLE:
          shuffleIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK and ALL_TRACKS show their own drawable in normalTint; OFF shows the repeat-all
   * drawable in accentTint.
   */
  private void setRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (mode) {
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          repeatIcon.setColorFilter(colorPrimary);
          repeatIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The request code picks the sound type, and the track is the one stored in pendingTrackIndex by
   * requestStoragePermission; a denied or empty result does nothing, and both pending fields are
   * cleared in every case, the superclass path included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * One Toast is reused so quick mode changes replace its text instead of queuing separate toasts;
   * null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * statusText mirrors the title so it survives recreation and so receivers can compare it with
   * no_track.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Builds title (artist, album, year) followed by the URI when shareable, leaving out empty parts
   * and the parentheses when all three are empty; an item without a title gives just its URI.
   * Example: title Song, no artist, album LP, year 1999 gives Song (LP, 1999). The result is
   * always wrapped in the listening_to string, null items included.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      if (title == null || title.length() <= 0) {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = item.uri;
        }
      } else {
        nowPlaying = title;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          nowPlaying += " (";
          if (haveArtist) {
            nowPlaying += artist;
            if (haveAlbum) {
              nowPlaying += ", " + album;
            }
            if (haveYear) {
              nowPlaying += ", " + year;
            }
          } else if (haveAlbum) {
            nowPlaying += album;
            if (haveYear) {
              nowPlaying += ", " + year;
            }
          } else if (haveYear) {
            nowPlaying += year;
          }
          nowPlaying += ")";
        }
        if (item.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * The label is looked up on first use and cached; the blinker and stopBlinking use the same
   * cached view.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
			
  int sourceId = -1;
  private String statusText;
  /**
   * The last URL whose lookup reported an unparsable or non-station reply; volatile so a write
   * from the lookup callback is seen by other threads, and kept across recreation through the
   * bundle.
   */
  volatile String lastBadHtml;
  /**
   * True when the refresh spinner was asked for before its menu item existed.
   */
  private boolean startProgressWhenReady;
  LoadTask trackInfoTask;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Context menu group ids; the ringtone, notification and alarm values 1, 2 and 3 match the
   * request codes passed to requestStoragePermission.
   */
  private static final int TRACK_INFO_GROUP = 6;

  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_SOUND_GROUP = 2;
  private static final int ALARM_SOUND_GROUP = 3;
  private static final int SHARE_GROUP = 4;

  /**
   * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * File the playlist manager loads from, saves to and expands into.
   */
  private static final String PLAYLIST_FILE = "Audio490945_playlist.json";
  /**
   * Keys in the getPrefs() preferences file; KEY_PLAYLIST_MODE holds the shuffle mode name.
   */
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Keys in the activity's own preferences, written by saveListState and read by
   * restoreListScroll.
   */
  private static final String KEY_PLAYLIST_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String LIST_INDEX = "listIndex";

  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev710560.app899058.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app899058.extra.PLAYER_TYPE";
  private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

  private AudioService audioService;
  private AudioCacheService uiCacheService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The list the adapter shows; it can be replaced by the service's instance on connect or by the
   * manager's result, so other code must read it through this field each time.
   */
  private Playlist playlist;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  private Audio490945.CacheSyncTask uiCacheTask;
  private boolean cacheBound;

  private PendingLoad cacheStateListener;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private MenuItem refreshItem;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private View trackInfoView;
  AudioItem pendingTrackItem;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private boolean pendingAutoPlay;
  /**
   * Track index from the AutoPlayTrack extra; -1 when none was given or it has been used.
   */
  private int autoPlayTrack = -1;
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  /**
   * Ringtone request waiting on a permission answer, with codes 1 to 3 as in the context menu
   * groups; both fields are -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private int displayRotation = -1;
  private Toast toast = null;
  private int toolbarColor;
  private int normalTint = 0xdfffffff;
  private int accentTint = 0xdfffffff;

  /**
   * serviceBound is set once the connection callback runs; serviceBinding marks a bind request in
   * flight so onStart does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private boolean retainingInstance;

  /**
   * Switches for the context menu entries; of the four, only sharing is on by default.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;

  private boolean showShareAction = true;

  private final Handler handler = new Handler();

  /**
   * Keys in the saved instance state bundle, written by onSaveInstanceState and read back in
   * onCreate.
   */
  private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
  private static final String KEY_PENDING_TRACK_ITEM = "GettingTrackInfo";
  private static final String KEY_TRACK_INFO_BAD_HTML_URL = "LastBad7Html";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_REFRESH_ACTION_SHOWING = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  private boolean blinkVisible = false;

  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  // Toggles the current time text to make it blink while paused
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
   * Reads the position from the service on each tick and reposts itself every 1000 ms while
   * playing, so the loop ends by itself once playback stops; a position of -1 shows 0:00, and
   * SeekBar clamps the -1 progress to its minimum.
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      String currentTime;
      if (seekBar != null) {
        int currentPosition = audioService.getPosition();

        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          currentTime = TimeFormatter.format(currentPosition);
          setCurrentTime(currentTime);
        } else {
          seekBar.setProgress(currentPosition);
          currentTime = "0:00";
          setCurrentTime(currentTime);
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Only API 23 and above have the runtime write-settings check; older versions always return
   * true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Remembers the request and track, then shows a rationale dialog before asking, asks directly,
   * or, when WRITE_EXTERNAL_STORAGE is already granted, sets the sound at once and clears the
   * pending fields. When asking, the fields stay set for onRequestPermissionsResult.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio490945.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package under
   * REQUEST_CODE; cancelling or dismissing the explanation clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent2 = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent2.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
              startActivityForResult(intent2, REQUEST_CODE);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The result code is not used; canWriteSettings is queried again, and when it passes with a
   * request still pending the flow moves on to the storage permission step.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not live and, for TYPE_RINGTONE, the device has a phone radio; the first failure
   * shows its toast and stops. Then SetRingtoneService receives the item, the playlist folder and
   * the type.
   */
  private void setRingtone(int index, int type) {
    if (!isStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(index)) {
      item = playlist.getItem(index);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLive()) {
      String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    } else if (!isCallCapable() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * PHONE_TYPE_NONE means the device cannot take calls, so ringtones are refused; with no
   * TelephonyManager the device is treated as call-capable.
   */
  private boolean isCallCapable() {
    boolean callCapable = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      callCapable = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return callCapable;
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException, and the callers shown only pass the three types handled here.
   */
  private String getRingtoneTypeName(int type) {
    int id = 0;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * Request code for the write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_CODE = 50;

  /**
   * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; used as the maximum age of the
   * saved playlist file on ordinary starts and restarts.
   */
  private static final long DAY_IN_MILLIS = 86400000L;

    static final class TrackInfoDownloadListener implements FetchArtInfoTask.DownloadListener2 {
        final Audio490945 owner;
        final AudioItem item;

        TrackInfoDownloadListener(Audio490945 activity, AudioItem item) {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(ShoutcastInfo info) {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int reason) {
            // keep the returned page for these two failure codes
            if (reason == FetchArtInfoTask.ERROR_NOT_A_STATION || reason == FetchArtInfoTask.ERROR_UNPARSABLE) {
                owner.lastBadHtml = html;
            }
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio490945 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio490945 activity, AudioItem item) {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoAlbum = owner.trackInfoArtist = owner.trackInfoYear 
                = owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Audio490945 owner;
        final AudioItem item;

        TrackInfoLoadCallback(Audio490945 activity, AudioItem item) {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(AudioInfo info) {
            owner.removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoAlbum = owner.trackInfoArtist = owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingTrackItem = null;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }
}
