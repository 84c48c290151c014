/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and lets
 * the user fetch track details, share, download and set tracks as ringtone, notification or alarm
 * sounds. Playback runs in a bound AudioService and downloads in a bound AudioCacheService; both
 * bindings are made in onStart and released in onStop. The playlist comes either straight from
 * resource arrays or from Audio490961_PlaylistManager, which loads, expands or saves it in the
 * background and reports back by local broadcast to PlaylistManagerReceiver. AudioServiceReceiver
 * mirrors player state into the seek bar, time labels and title, but only while the service holds
 * this activity's playlist. Shuffle and repeat choices are kept in SharedPreferences and pushed to
 * both the local playlist and the service's playlist whenever they change.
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

import com.mivorio.dev710560.app899058.AudioService.PlayerState;
import com.mivorio.dev710560.app899058.CacheItem.CacheState;
import com.mivorio.dev710560.app899058.Playlist.RepeatMode;
import com.mivorio.dev710560.app899058.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter, which is why refreshPlaylistView passes this
 * three times when it creates the adapter.
 */
public class Audio490961 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
	/**
	 * Context-menu group ids pick the action, while the item id of each added entry carries the
	 * row position, which onContextItemSelected reads back as the track index.
	 * onCreateItemContextMenu adds entries from groups 1, 2, 3, 4 and 6; onContextItemSelected
	 * also dispatches groups 11 to 19.
	 */
	private static final int MENU_RINGTONE_GROUPID = 1;
	private static final int MENU_NOTIFICATION_GROUPID = 2;
	private static final int MENU_ALARM_GROUPID = 3;
	private static final int MENU_SHARE_GROUPID = 4;
	private static final int MENU_TRACK_INFO_GROUPID = 6;
	private static final int MENU_PLAY_TRACK_GROUPID = 11;
	private static final int MENU_DOWNLOAD_TRACK_GROUPID = 12;
	private static final int MENU_CANCEL_DOWNLOAD_GROUPID = 13;
	private static final int MENU_START_TRACK_GROUPID = 14;
	private static final int MENU_RESTART_TRACK_GROUPID = 15;
	private static final int MENU_PAUSE_TRACK_GROUPID = 16;
	private static final int MENU_STOP_TRACK_GROUPID = 17;
	private static final int MENU_REMOVE_PLAYBACK_POSITION_GROUPID = 18;
	private static final int MENU_REMOVE_FROM_CACHE_GROUPID = 19;

	/**
	 * These three codes have two jobs: they are the runtime-permission request codes for
	 * WRITE_EXTERNAL_STORAGE, and onRequestPermissionsResult and setRingtoneWithPermission map
	 * each one to a RingtoneManager type (ringtone, notification or alarm).
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * One helper is shared by all instances, and isParentReachable asks it about this activity
	 * with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();


	/**
	 * Set only by onToolbarSwatchReady, when the swatch supplies a primary color other than -1,
	 * and used as the background of the music controls bar.
	 */
	private int toolbarColor;


	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh progress should be shown but the menu item does not exist yet;
	 * onCreateOptionsMenu checks it and expands the action view once the item is inflated. It is
	 * saved and restored with the instance state.
	 */
	private boolean progressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * May be swapped for the service's own Playlist instance in onServiceConnected, or for the
	 * manager's shared playlist in PlaylistManagerReceiver; after such a swap the activity and the
	 * service work on the same object.
	 */
	private Playlist currentPlaylist;

	private PendingLoad cacheTask;
	private boolean cacheBound;

	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast, so quick repeated taps on shuffle or repeat replace
	 * the message instead of queuing new ones.
	 */
	private Toast toast = null;
	/**
	 * Both tints start as the same placeholder and are replaced in applyToolbarColors, which runs
	 * at the end of onCreate and again from onToolbarSwatchReady.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean needIconSync = true;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Created when the activity is constructed, so posted work runs on that thread; metadata
	 * callbacks post to it before they touch dialogs or fields.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Content for the track-info dialog. These fields are written before showDialog, read by
	 * onPrepareDialog, and saved in onSaveInstanceState so a recreated activity can refill a
	 * dialog that was open.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Row to start playing once both the playlist and the service are ready; -1 means none. It is
	 * read from the launching intent only on a fresh start, so recreation does not replay it, and
	 * it is cleared once consumed.
	 */
	private int autoPlayTrack = -1;
	private boolean startFromBeginning;
	private boolean playlistExpandable;
	private int displayRotation = -1;
	/**
	 * Last text put in the title view. It is saved across recreation and compared against the "no
	 * track" string to decide whether a new title should replace it.
	 */
	private String statusText;

	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Item whose details are being fetched. It is saved as a Parcelable, and onCreate counts a
	 * restored value as a restart, which changes the maximum age passed to loadPlaylist.
	 */
	AudioItem pendingItem;
	LoadTask metadataTask;
	/**
	 * Holds the URL of the last station whose info fetch failed as unparsable or as not a station;
	 * isNewHtml uses it to skip fetching that URL again. It is volatile because the task callback
	 * writes it.
	 */
	volatile String lastErrorHtml;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;


	/**
	 * Returns true when no TelephonyManager is available; only a device reporting PHONE_TYPE_NONE
	 * counts as having no radio. The result hides the ringtone menu entry and makes setRingtone
	 * refuse the ringtone type.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onItemClick(int position)
	{
		// Rejects negative positions such as RecyclerView.NO_POSITION (-1) before they reach
		// playTrack and the playlist cursor.
		if (position < 0) return;

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id, so the selected action can find the track
	 * later. A row without an AudioItem gets the generic header and no track-info entry. The
	 * ringtone entry needs both its flag and a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist == null) return;
		if (!currentPlaylist.isValidIndex(position)) return;
		AudioItem item = currentPlaylist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO_GROUPID, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneRadio())
		{
			menu.add(MENU_RINGTONE_GROUPID, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(MENU_NOTIFICATION_GROUPID, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(MENU_ALARM_GROUPID, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(MENU_SHARE_GROUPID, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Always yields "audio_event", because "Audio" is lowercased before the suffix is appended.
	 */
	private static String analyticsEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio490961_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. The grant is read again through
	 * canWriteSettings rather than from resultCode. When it is granted and a choice is still
	 * pending, the flow moves on to the storage-permission step; when it is refused, the pending
	 * choice is cleared. A grant with no pending choice leaves the fields untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			boolean granted = canWriteSettings();
			if (granted)
			{
				int permissionRequestCode = this.permissionRequestCode;
				int pendingTrackIndex = this.pendingTrackIndex;

				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				this.permissionRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Settings.System.canWrite exists from API 23 onward, so older devices are treated as already
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Both fields are -1 when nothing is pending. Together they carry the chosen sound type and
	 * track across the write-settings screen, the rationale dialog and the permission prompt, and
	 * every terminal path resets them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Play hands the current playlist to the service, then sends the play action with the
	 * playlist's current index (0 when there is no playlist). Previous and next go to the service
	 * only when it holds this playlist; otherwise they move only the local cursor and redraw the
	 * list so the highlight follows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as "on", so a tap always lands on one of
				// the two modes.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF, with a toast naming the new mode.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Entries added by onCreateItemContextMenu use a row position (0 or more) as item id, so an id
	 * of -1 marks a menu item from elsewhere, which goes to the base class. Every recognised group
	 * reports the event as handled, even when a null check means nothing is done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		final int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			handled = super.onContextItemSelected(item);
		}
		else
		{
			final int groupId = item.getGroupId();
			switch (groupId)
			{
				// Only records the item and shows the progress dialog. The fetch itself starts in
				// onPrepareDialog, so it restarts there if the dialog is recreated.
				case MENU_TRACK_INFO_GROUPID:
				{
					if (currentPlaylist != null)
					{
						AudioItem aItem = currentPlaylist.getItem(trackIndex);
						if (aItem != null)
						{
							pendingItem = aItem;
							showDialog(DIALOG_LOAD_TRACK);
						}
					}
					handled = true;
					break;
				}
				// The ringtone, notification and alarm branches all pass through two gates:
				// write-settings access, which may send the user to the system screen and resume
				// in onActivityResult, and then the storage permission in
				// setRingtoneWithPermission.
				case MENU_RINGTONE_GROUPID:
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
						}
					}
					handled = true;
					break;
				}
				case MENU_NOTIFICATION_GROUPID:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
						}
					}
					handled = true;
					break;
				}
				case MENU_ALARM_GROUPID:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackIndex);
						}
					}
					handled = true;
					break;
				}
				// Shares plain text for the chosen row through ACTION_SEND. A missing item or a
				// missing playlist shows a toast and sends nothing.
				case MENU_SHARE_GROUPID:
				{
					if (shareMenuEnabled)
					{
						Intent menuSendIntent = null;

						if(currentPlaylist != null) {
							AudioItem aItem = currentPlaylist.getItem(trackIndex);
							if (aItem != null)
							{
								String nowPlaying = buildNowPlayingText(aItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(this, fallbackTitleId));
								}
								menuSendIntent = new Intent(Intent.ACTION_SEND);
								menuSendIntent.setType("text/plain");
								menuSendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (menuSendIntent != null) startActivity(menuSendIntent);
					}
					handled = true;
					break;
				}
				// Plays a downloadable, non-live track by way of the cache service. A
				// PendingIntent for the AudioService play action, carrying the index, playlist id,
				// manager prefix, optional title and a nested PendingIntent that reloads the
				// playlist file, goes with an autoplay download request. Each PendingIntent gets
				// its own RequestCodes.next() value, so the two do not match each other and
				// neither replaces the other.
				case MENU_PLAY_TRACK_GROUPID:
				{
					if (currentPlaylist != null)
					{
						AudioItem aItem = currentPlaylist.getItem(trackIndex);
						if (aItem != null && aItem.isDownloadable() && !aItem.type.isLive())
						{
							int requestId = RequestCodes.next();
							Playlist playlist = currentPlaylist;
							String title = aItem.title;

							Intent playIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490961_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
							}
							Intent loadIntent = Audio490961_PlaylistManager.createLoadIntent(this, "Audio490961" + "_playlist.json");
							playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (pendingIntent != null)
							{
								// When the cache service is bound it is called directly; otherwise
								// the same request is sent as a DOWNLOAD start command with the
								// source URI, autoplay true and the PendingIntent as extras.
								if (cacheService != null)
								{
									cacheService.download(aItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", aItem.uri);
									intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				}
				// Same routing as the play-after-download case, but without autoplay; the bound
				// path calls downloadIfAbsent, and the unbound path starts the service with
				// AUTOPLAY false.
				case MENU_DOWNLOAD_TRACK_GROUPID:
				{
					if (currentPlaylist != null)
					{
						AudioItem aItem = currentPlaylist.getItem(trackIndex);
						if (aItem != null && aItem.isDownloadable() && !aItem.type.isLive())
						{
							if (cacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", aItem.uri);
								intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								cacheService.downloadIfAbsent(aItem.uri);
							}
						}
					}
					handled = true;
					break;
				}
				// Cancelling needs a bound cache service; when it is not bound the selection is
				// still reported as handled but nothing happens.
				case MENU_CANCEL_DOWNLOAD_GROUPID:
				{
					if (currentPlaylist != null && cacheService != null)
					{
						AudioItem aItem = currentPlaylist.getItem(trackIndex);
						if (aItem != null)
						{
							cacheService.cancelDownload(aItem.uri);
						}
					}
					handled = true;
					break;
				}
				case MENU_REMOVE_FROM_CACHE_GROUPID:
				{
					if (currentPlaylist != null)
					{
						AudioItem aItem = currentPlaylist.getItem(trackIndex);
						if (aItem != null)
						{
							if (cacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", aItem.uri);
								startService(intent);
							}
							else
							{
								cacheService.deleteItem(aItem.uri);
							}
						}
					}
					handled = true;
					break;
				}
				case MENU_START_TRACK_GROUPID:
				case MENU_RESTART_TRACK_GROUPID:
				{
					playTrack(trackIndex);

					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				// When the row is the service's current track in this playlist, the service start
				// index is reset, auto-start is turned off and playback seeks to 0. The cache
				// entry's size is set to 0 in both cases, and in the non-current case that happens
				// only when the cache service is bound. The list is redrawn only when something
				// changed.
				case MENU_REMOVE_PLAYBACK_POSITION_GROUPID:
				{
					boolean changed = false;
					if (audioService != null && currentPlaylist != null)
					{
						boolean activeItem = false;
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
							activeItem = true;
						if (activeItem)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				}
				case MENU_PAUSE_TRACK_GROUPID:
				{
					// Pause and stop act only when the row is the service's current track of this
					// same playlist; for any other row the command is ignored but still reported
					// as handled.
					if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				case MENU_STOP_TRACK_GROUPID:
				{
					if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}

		return handled;
	}

	/**
	 * Order matters: controls are inflated and wired first, then the RecyclerView, then saved
	 * state is restored, then the launch intent is read, and only after that is the playlist
	 * source chosen, because that choice reads the restored flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio490961_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// NO_ID makes the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View subView = stub.inflate();
			if (subView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that row changes do not resize the RecyclerView itself, which lets it skip a
		// relayout when the adapter is notified.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// get the args
		boolean justRestarted = false;
		// A track-info dialog that was open, or a fetch that was pending, counts as a restart; the
		// playlist load below then passes 0 instead of one day as the maximum age.
		if (savedInstanceState != null)
		{
			boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			if (showingTrackInfo) justRestarted = true;

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) justRestarted = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back into the view right away, before any service broadcast
			// arrives.
			if (statusText != null) setTrackTitle(statusText);

			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromBeginning = false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved file
		// and the result arrives as a broadcast, while a fixed playlist is built right here from
		// the resource arrays. If the manager is busy, its broadcast will deliver the playlist
		// once onStart has registered the receiver.
		if (!Audio490961_PlaylistManager.isLoadingOrExpanding(this))
		{
			// not running: load the saved playlist or build one from the resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio490961_track_types, R.array.Audio490961_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long expired = 0L;
				if (showingTrackInfo || justRestarted) expired = 0L;
				else expired = 86400000L;
				loadPlaylist(expired);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key, expand mode and playlist id are set in expandPlaylist; the key and
				// the id tie the two code paths to the same playlist.
				expander.key = "Audio490961/playlist_18";

				expander = expander.withResources(this, R.array.Audio490961_track_files, R.array.Audio490961_track_titles, R.array.Audio490961_track_descriptions, R.array.Audio490961_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				currentPlaylist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// don't need to load it, someone else is (or did)
			if (savedInstanceState == null)
			{
				// On a fresh start the expandable flag is worked out again; after recreation the
				// restored values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio490961_track_types, R.array.Audio490961_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio490961_PlaylistManager.isExpanding(this))
			{
				showRefreshMenuItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 means the tints are taken from the toolbar theme; onToolbarSwatchReady may later
		// replace them.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog rv = null;

		switch (id)
		{
			// The track-info view is kept in a field so onPrepareDialog can fill it each time the
			// dialog is shown. Both OK and cancel clear showingTrackInfo, so a dismissed dialog is
			// not saved as open.
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				rv = builder.create();
				break;
			}
			case DIALOG_LOAD_TRACK:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next showDialog builds a new one and onPrepareDialog starts a new fetch.
				// When no task is recorded, the cancel does nothing more.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOAD_TRACK);
						}
					}
				});
				rv = dialog;
				break;
			}
			default:
			{
				rv = super.onCreateDialog(id);
				break;
			}
		}

		return rv;
	}

	/**
	 * When the share action is enabled it is forced into the toolbar with its icon; otherwise it
	 * is removed. The refresh item is kept only when refresh is needed, and a progress request
	 * made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady)
			{
				showRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch and drops the pending item so a late callback does not reopen
	 * dialogs. It also stops the blinking time label and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
			// The scroll position is saved before expansion so the rebuilt list can scroll back to
			// the same row through restoreListPosition.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// Uses the service's current title when it has a track, skipping the "no track" text,
			// and appends the item's URI when it can be shared. Example: title "Song" with a
			// shareable URI u gives the formatted "listening to" string for "Song", then a space,
			// then u. With no track it falls back to the local current item, and empty text falls
			// back to the app name.
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String name = audioService.getTitle();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, name);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(this, fallbackTitleId));
				}
				Intent menuSendIntent = new Intent(Intent.ACTION_SEND);
				menuSendIntent.setType("text/plain");
				menuSendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(menuSendIntent);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// Neither shuffle case sets handled, so the base class also sees these selections.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// This entry always shows the "no current track" toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the first fully visible row each time the activity leaves the foreground, and clears
	 * the configuration-change flag that onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section (artist, album, year, station info, description) shows its heading,
				// divider and text when its value is non-empty and hides all three otherwise. A
				// missing title shows the "no title" string instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its content; before that there would be nothing to scroll.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_LOAD_TRACK:
			{
				final AudioItem itemPassed = pendingItem;
				if (itemPassed != null)
				{
					// Live streams get station info instead of tags. A URL that last failed as
					// unparsable or as not a station is not fetched again and shows empty info. On
					// those errors the URL is remembered for next time.
					if (itemPassed.type.isLive())
					{
						if (isNewHtml(itemPassed.uri))
						{
							pendingItem = itemPassed;
							FetchArtInfoTask.DownloadListener2 callback = new FetchArtInfoTask.DownloadListener2() {
							    @Override
							    public void onInfoLoaded(ShoutcastInfo info) {
							        showTrackInfo(itemPassed, info);
							    }

							    @Override
							    public void onError(String url, int code) {
							        if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
							            lastErrorHtml = url;
							        }
							    }
							};
							FetchArtInfoTask task = new FetchArtInfoTask(callback);
							metadataTask = task;
							task.execute(itemPassed.uri);
						}
						else
						{
							showTrackInfo(itemPassed, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = itemPassed;
						// Shared by the asset and stream fetchers. It clears the task state, then
						// posts the dialog swap and field updates to the UI handler, so they run
						// on the handler's thread whichever thread the task calls back on.
						TrackInfoCallback callback = new TrackInfoCallback() {
						    @Override
						    public void onTrackInfoLoaded(final AudioInfo info) {
						        metadataTask = null;
						        pendingItem = null;
						        if (uiHandler != null) {
						            uiHandler.post(new Runnable() {
						                @Override
						                public final void run() {
						                    removeDialog(DIALOG_LOAD_TRACK);
						                    // An empty tag title falls back to the playlist title.
						                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : itemPassed.title;
						                    trackInfoArtist = info == null ? null : info.artist;
						                    trackInfoAlbum = info == null ? null : info.album;
						                    trackInfoYear = info == null ? null : info.year;
						                    trackInfoShoutcast = "";
						                    trackInfoDescription = itemPassed.description;
						                    trackInfoScrollY = 0;
						                    showingTrackInfo = true;
						                    showDialog(DIALOG_TRACK_INFO);
						                }
						            });
						        }
						    }
						};
						// Assets are opened through an AssetFileDescriptor, with the playlist's
						// folder prefixed when it is set. Example: folder "music" and uri "a.mp3"
						// open "music/a.mp3".
						if (itemPassed.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							metadataTask = task;

							try
							{
								String queryUrl = itemPassed.uri;
								String folder = currentPlaylist != null ? currentPlaylist.folder : null;
								//Add folder name if needed
								if (folder != null && !"".equals(folder))
								{
									queryUrl = folder + "/" + queryUrl;
								}

								AssetFileDescriptor afd = this.getAssets().openFd(queryUrl);
								task.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(itemPassed, null);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(callback);
							metadataTask = task;
							task.execute(itemPassed.uri);
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed in a posted step rather than while it is still being prepared.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_LOAD_TRACK);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null)
		{
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				int itemId = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null)
		{
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code picks the sound type, and the track comes from pendingTrackIndex. A
		// denial or an empty result array does nothing. The pending pair is cleared afterwards in
		// every case, including codes passed on to the base class.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// user returned
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio490961_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L); // one day
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The dialog's scroll offset is captured only
	 * while the info dialog is open; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastErrorHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Ignores every broadcast unless the service holds this activity's playlist, so a second
	 * playlist screen does not react to another one's playback. After each state change the whole
	 * list is redrawn so row indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);

				// PlayerState.valueOf throws on a null or unknown STATE extra, so the service must
				// always send a valid state name.
				switch (PlayerState.valueOf(stateName))
				{
					// Preparing resets position and time to zero and shows the pause button ahead
					// of playback; Paused starts the blinking time label, and Playing and Stopped
					// stop it.
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
					case Stopped:
					{
						// The seek bar field is null after onStop, so it is looked up again here
						// before being reset.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked when stopped unless it already shows the "no track"
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position uses the same units as the seek bar maximum, which
				// refreshPlayerControls sets from the service's duration; TimeFormatter turns it
				// into the label.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While the player is stopped, non-empty text is
				// replaced by an empty string unless the title currently shows "no track", which
				// keeps a stopped player from showing a stale title.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == PlayerState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playlist manager's results; the playlist itself is read from the manager's
	 * shared slot, not from the intent. NOT_LOADED falls back to expansion, and an ERROR with the
	 * ERROR_EXPANDING status only stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The match is worked out before currentPlaylist is replaced, because it compares
				// against the list the service held until now; a service with no playlist also
				// counts as a match.
				boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio490961_PlaylistManager.getSharedPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					// The loaded list takes the modes from preferences, so a saved file cannot
					// override the user's current shuffle and repeat choice.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded list straight back to its file through the manager.
					savePlaylistFile();

					if (playlistsMatch)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					refreshPlayerControls();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == PlayerState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio490961_PlaylistManager.getSharedPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// There is no save here: the EXPAND request already asks the manager to save
					// after expanding.
					if (playlistsMatch)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshMenuItem();
			}
			else if ("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws on an unknown status name, so the manager must send a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshMenuItem();
							break;
						}
					}
				}
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track if it plays the same list
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The check compares with the currentPlaylist field rather than the parameter; the
				// callers shown pass currentPlaylist. A service list for a different playlist
				// makes the method return early, and the service keeps its own list.
				if (!servicePlaylist.isIdenticalTo(currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					// The new list should point at the track the service is on. If the service's
					// own index is -1 or no longer matches its current item, that item is looked
					// up in the new list, first as an item and then by URI. Example: the service
					// plays X at index 3, and the new list has X at 5, so the cursor moves to 5.
					int syncIndex = servicePlaylist.getCurrentIndex();
					if (syncIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(syncIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							syncIndex = playlist.indexOf(item);
							if (syncIndex == -1)
							{
								syncIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							syncIndex = -1;
						}
					}
					if (playlist.isValidIndex(syncIndex))
						playlist.setCurrentIndex(syncIndex);
				}

				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOAD_TRACK = 3;

	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBinding is true from bindService until the connection is released in onStop, and
	 * onStart uses it to avoid binding twice; serviceBound becomes true once the connection
	 * arrives.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance is taken from the binder's serviceRef, so the activity calls
			// AudioService methods directly instead of through intents.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlayerControls();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == PlayerState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this activity's list without
				// auto-start. If it already holds the same playlist, the activity adopts the
				// service's instance and points the adapter at it, so both show one shared cursor.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (currentPlaylist.isSamePlaylist(servicePlaylist))
				{
					currentPlaylist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending launch track wins over starting from the beginning, and both requests
				// are used up here so a reconnect does not replay them.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				}
				else if (startFromBeginning)
				{
					playTrack(0);
					startFromBeginning = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// As soon as the cache connects, it is pointed at "audio_cache.dat" and mergeAndDelete
			// is called with this activity's own "Audio490961_cache.dat".
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio490961" + "_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clears the bound flag and drops cacheTask when the cache service disconnects.
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Background pass that brings each playlist row's cache entry into line with the files on disk
	 * and the player. The activity field must be set before execute, because doInBackground reads
	 * it with no null check. The result is true when any entry changed.
	 */
	final class PreloadTask extends AsyncTask
	{
		Audio490961 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// File presence is only checked when Wi-Fi is available; otherwise isPresent stays
			// false, so pinned entries lose their flag and downloaded entries are reset to NONE.
			boolean needsUpdate = false;

			if (activity.currentPlaylist != null && activity.cacheService != null)
			{
				boolean wifiAvailable = ConnectionState.isWifi();
				boolean networkAvailable = ConnectionState.isOnline();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// An empty item stands in when the service plays another playlist, so isSameAs
					// always has something to compare with and no row counts as current.
					AudioItem currentItem = AudioItem.empty();
					if (playingThisPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}

					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A pinned entry whose file is missing loses its flag. An unpinned
								// DOWNLOADED entry gets the flag when its file is present and is
								// reset to NONE when it is not.
								if (cacheItem.pinned)
								{
									// keep this one
									boolean isPresent = false;
									if (wifiAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isPresent = file.exists();
									}
									if (!isPresent)
									{
										activity.cacheService.setItemFlag(url, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean isPresent = false;
									if (wifiAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isPresent = file.exists();
									}
									if (isPresent)
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheState.NONE);
									}
									needsUpdate = true;
								}

								CacheState state = cacheItem.state;
								// With network access, queued downloads are resumed for
								// downloadable, non-live items. Rows marked PLAYING or STREAMING
								// that are not the service's current track of this playlist are
								// set to STOPPED.
								if (networkAvailable && state == CacheState.QUEUED)
								{
									// if we have network resume the download
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.cacheService.downloadIfAbsent(item.uri);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									if (!playingThisPlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemState(url, CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}

							// The current row's cache state follows the player: STREAMING or
							// PLAYING while it plays, PAUSED while paused.
							if (playingThisPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemState(url, CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheState.PLAYING);
									}
									needsUpdate = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemState(url, CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run; queued and playing states
					// are left alone.
					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.pinned)
								{
									// keep this one
									boolean isPresent = false;
									if (wifiAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isPresent = file.exists();
									}
									if (!isPresent)
									{
										activity.cacheService.setItemFlag(url, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean isPresent = false;
									if (wifiAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										isPresent = file.exists();
									}
									if (isPresent)
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheState.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			}

			return needsUpdate;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean wentWell = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (isCancelled() || !wentWell) return;

			if (activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * The only PreloadTask reference kept here; onStop cancels it and drops it.
	 */
	private PreloadTask preloadTask;

	/**
	 * Puts a freshly built playlist with the same key, modes and id into the manager's shared
	 * slot, then asks the manager to expand it from the four resource arrays and save the result
	 * to the playlist file. The result arrives as PLAYLIST_EXPANDED, and the refresh progress
	 * shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490961_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio490961/playlist_18";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio490961_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490961_track_files);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490961_track_titles);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490961_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490961_track_types);

		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490961" + "_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenuItem();
	}

	/**
	 * The cursor is moved first so the playlist handed to the service already points at the chosen
	 * row. Without an adapter item or a service only the cursor moves. If the service is not bound
	 * yet, it is bound with the same play intent; otherwise the controls are refreshed at once.
	 */
	private void playTrack(int index)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) selectedItem = (AudioItem)adapter.getItem(index);
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerControls();
			}
		}
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null) return;

		// The adapter is created once, with this activity as its three listeners, and later calls
		// only swap its playlist; the saved scroll row is then restored.
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio490961);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListPosition();


		// A pending launch track plays only when the service is stopped, or paused on a different
		// playlist, so it never interrupts this list's own playback. Example: the service is
		// paused on this same list, so nothing starts, but autoPlayTrack is still cleared.
		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = currentPlaylist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startFromBeginning)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = currentPlaylist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(0);
				}
			}

			startFromBeginning = false;
		}
	}

	/**
	 * Asks the manager to load the saved JSON file; files older than expiredMillis are treated by
	 * the manager's rules. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expiredMillis)
	{
		Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.action.LOAD", null, this, Audio490961_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490961" + "_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillis);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is handed over through the
	 * manager's shared slot before the service is started.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.action.SAVE", null, this, Audio490961_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490961" + "_playlist.json");
		Audio490961_PlaylistManager.setSharedPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list scroll position
	 * uses the activity's own getPreferences store.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are present. Example: "Song", "A",
	 * "B", "1999" gives "Song (A, B, 1999)"; only a year gives "Song (1999)". A shareable URI is
	 * appended after a space. With no title the URI alone is used, and with neither the "listening
	 * to" string gets empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear)
				{
					name += " (";
					if (haveAlbum || haveArtist)
					{
						if (haveAlbum) name += album;
						if (haveArtist)
						{
							if (haveAlbum) name += ", ";
							name += artist;
						}
						if (haveYear) name += ", " + year;
					}
					else if (haveYear) name += year;
					name += ")";
				}
				nowPlaying = item.hasShareableUri() ? (name.length() > 0 ? name + " " : name) + item.uri : name;
			}
			else
			{
				name = item.uri;
				if (name != null && name.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * loadRepeatMode supplies OFF as its default, so the fallbacks to the playlist, the service or
	 * OFF apply only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (currentPlaylist != null)
			{
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (currentPlaylist != null)
			{
				mode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored name is not a RepeatMode constant; the value is written
		// only by setRepeatMode with mode.name().
		return (prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null);
	}

	private ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * The new mode goes to the service, the local playlist and the icon, and is committed to
	 * preferences synchronously so a new instance reads it at once. A null or empty toast text
	 * skips the toast, as the options-menu callers do.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shuffling reorders the local list. The service's list is shuffled only when its order
	 * differs from the local one, or when there is no local list, which keeps it from being
	 * reshuffled when its order already matches.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String toastText)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
			if (playlistView.getAdapter() != null) playlistView.getAdapter().notifyDataSetChanged();
		}

		if (audioService != null)
		{
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null)
			{
				playlist.shuffleMode = mode;
				if (mode == ShuffleMode.SHUFFLE && ((currentPlaylist != null) ? !playlist.hasSameOrder(currentPlaylist) : true))
				{
					playlist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only while playback is running and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean weHavePlayback = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (weHavePlayback)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (weHavePlayback)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether or not it is actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; every other mode resets the
	 * icon and uses the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			final int shuffleIcon = R.drawable.ic_shuffle_black_24dp;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(shuffleIcon));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(shuffleIcon));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ALL_TRACKS and OFF use the same drawable and differ only by tint, while ONE_TRACK has its
	 * own icon.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			final int repeatOffIcon = R.drawable.ic_repeat_black_24dp;
			final int repeatSingleIcon = R.drawable.ic_repeat_one_black_24dp;
			final int repeatAllIcon = R.drawable.ic_repeat_black_24dp;
			switch (mode)
			{
				case OFF:
				{
					button.setImageDrawable(getResources().getDrawable(repeatOffIcon));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(repeatSingleIcon));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					button.setImageDrawable(getResources().getDrawable(repeatAllIcon));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(repeatOffIcon));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Saves the pending choice, then asks the user to confirm. OK opens the system write-settings
	 * screen for this package with request code 50, which returns to onActivityResult. Cancel, or
	 * backing out of the dialog, clears the pending choice.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String request = getString(R.string.write_settings_permission_request);
		showConfirmDialog(request, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second gate, for external storage. When the permission is missing, a rationale dialog may
	 * come first; in either case the request carries requestCode, so onRequestPermissionsResult
	 * can map it back to the sound type. When the permission is already granted, the type is
	 * chosen at once and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String request = getString(R.string.file_save_permission_request);
				showConfirmDialog(request, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored field rather than the parameter; the two are
								// equal because the method set the field on entry.
								ActivityCompat.requestPermissions(Audio490961.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							default:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_RINGTONE_PERMISSION:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION_PERMISSION:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM_PERMISSION:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks run in order: storage mounted, a playlist present, a valid row, not a live stream,
	 * and a phone radio for the ringtone type. Each failure shows its own toast. On success, the
	 * item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(int index, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if (currentPlaylist != null)
		{
			AudioItem item = (currentPlaylist.isValidIndex(index) ? (AudioItem)currentPlaylist.getItem(index) : null);
			if (item != null)
			{
				if (item.type.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; every caller shown
	 * passes one of them.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * After the timer stops, the time label is forced visible so blinking never leaves it hidden.
	 * Nothing happens until the label has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing has been saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, which occurs when no row is fully visible, is stored as 0. The player
			// state and current index of the playlist are stored next to the row.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);
					if (currentPlaylist != null)
					{
						edit.putString("playerState", currentPlaylist.playerState.name());
						edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	// -1 takes the color from the toolbar theme
	private void applyToolbarColors(int color)
	{
		// When the theme attribute is missing and color is -1, activeColor keeps its previous
		// value. The inactive tint is derived from the active one, or equals it when there is no
		// theme.
		if (color == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				color = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, resId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, resId), activeColor);
		}

		// Playback buttons, the title and the time labels take the active tint; shuffle and repeat
		// start with the inactive tint until updateShuffleIcon and updateRepeatIcon tint them for
		// their mode.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument;
	 * backing out of the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
									DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Used for live stations and as the fallback when an asset cannot be opened. The fetch state
	 * is cleared at once and the dialog work is posted. Artist, album and year are blanked so
	 * their sections hide.
	 */
	void showTrackInfo(final AudioItem itemLoaded, final ShoutcastInfo info)
	{
		metadataTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_LOAD_TRACK);

					String html = "";
					// The empty sentinel is compared by identity with ShoutcastInfo.empty(). Real
					// info adds the current song after a blank line under the station title and
					// builds station text with one line each for status, current and unique
					// listeners, peak, maximum and bitrate.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = itemLoaded.title + nl + nl + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = itemLoaded.title;
						}
						html = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = itemLoaded.title;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = html;
					trackInfoDescription = itemLoaded.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(itemLoaded.uri);
				}
			});
		}
	}

	/**
	 * Any non-null URL counts as new until a fetch of that URL has failed; a null URL never does.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastErrorHtml);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text survives to
		// onSaveInstanceState and to the "no track" checks.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * With the menu item present, its action view expands now. Otherwise the request is remembered
	 * in progressWhenActionReady for onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem()
	{
		boolean start = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}
		progressWhenActionReady = start;
	}

	private void hideRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenActionReady = false;
	}

	/**
	 * The seek bar is looked up on every call. While the service holds this playlist, its maximum
	 * is the track duration, a position or duration of -1 shows "0:00", and the title is replaced
	 * only when empty or "no track". If the player is running, progressUpdater is scheduled one
	 * second later. Otherwise every control is reset to the idle state.
	 */
	private void refreshPlayerControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}
					int time = audioService.getPosition();
					String displayTime = "";
					if (time != -1)
					{
						seekBar.setProgress(time);
						displayTime = TimeFormatter.format(time);
					}
					else
					{
						seekBar.setProgress(0);
						displayTime = "0:00";
					}
					setCurrentTime(displayTime);
					time = audioService.getDuration();
					if (time != -1)
					{
						displayTime = TimeFormatter.format(time);
					}
					else
					{
						displayTime = "0:00";
					}
					setTotalTime(displayTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					// Only moves made by the user seek, and only while the service holds this
					// playlist; progress set in code also fires this callback and is ignored here.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service reports playing. The loop ends when
	 * playback stops, or when onStop clears the seek bar field.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getPosition();
					String displayTime = "";
					if (time != -1)
					{
						seekBar.setProgress(time);
						displayTime = TimeFormatter.format(time);
					}
					else
					{
						seekBar.setProgress(time);
						displayTime = "0:00";
					}
					setCurrentTime(displayTime);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; Paused broadcasts
	 * start it and stopBlinking ends it.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeLabelVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	private boolean timeLabelVisible = false;
	/**
	 * Passed to AppSettings.getAppName as the fallback resource when share text is built from the
	 * app name.
	 */
	int fallbackTitleId = -1;

	/**
	 * Binds the cache service (the flag records whether bindService succeeded), then the audio
	 * service unless it is already bound or binding, and registers the three local receivers once
	 * each. The controls are refreshed last, before either connection has necessarily arrived.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		playbackType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490961.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerControls();
	}

	/**
	 * Teardown mirrors onStart. An expandable playlist is saved unless the manager is already
	 * saving or expanding. The cached title view and seek bar are dropped, which also ends the
	 * progressUpdater loop and makes the next calls look the views up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playlistExpandable)
		{
			if (!Audio490961_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistFile();
			}
		}

		if (preloadTask != null)
		{
			preloadTask.cancel(true);
			preloadTask = null;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshMenuItem();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout the base class inflates; onCreate expects it to contain the
		// music_controls stub and the recycler.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary)
	{
		// A primary color of -1 leaves the controls bar background unchanged. The secondary color
		// becomes the active tint, and -1 there falls back to the toolbar theme in
		// applyToolbarColors.
		int color = colorPrimary;
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(colorSecondary);
	}
}
