/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and per-track
 * actions for them through two bound services: an AudioService that plays a Playlist and an
 * AudioCacheService that keeps download records and saved play positions. The playlist is either
 * built directly from resource arrays or, when those arrays make it expandable, loaded or expanded
 * by a playlist manager service that answers with local broadcasts; each answer swaps a new list
 * into the field `playlist`, the adapter and the audio service. onStart binds both services and
 * registers four broadcast receivers, and onStop saves, unbinds and unregisters them, so they live
 * only between those two calls. Track info dialogs, ringtone permission requests and autoplay keep
 * their progress in fields that survive recreation through the saved instance state.
 */
package com.ixlerel.dev14624.app1091379;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click listener for the player buttons, as the adapter's episode-selection
 * listener and as the adapter's context-menu builder, so every row action comes back to a method
 * here keyed by position.
 */
public class Podcast_1609030714_a229c7f309 extends AndromoActivity implements
		View.OnClickListener,
		PodcastTrackAdapter.OnEpisodeSelectedListener,
		PodcastTrackAdapter.ContextMenuPopulator {

	/**
	 * Gates the download entries in the context menu; while false, rows offer no download or
	 * download-and-play actions, though cancel, stream and playback entries still appear.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Wraps the play intent as a service PendingIntent. With flags 0, Android hands back an
	 * existing PendingIntent whose intent matches apart from extras, so callers pass a fresh
	 * request code to keep each track index and title apart.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int startTrackIndex, String startTitle, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, startTrackIndex, startTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the start track, player type 2, the playlist
	 * id when one is given, the manager's action prefix and, nested inside, a PendingIntent that
	 * asks the playlist manager to load the saved JSON playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int startTrackIndex, String startTitle) {
		Intent playIntent = new Intent("com.ixlerel.dev14624.app1091379.audio.action.PLAY", null, context,
				AudioService.class);
		
		playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TRACK_INDEX", startTrackIndex);
		playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYLIST_MANAGER_PREFIX", 
				Podcast_1609030714_a229c7f309_PlaylistManager.getActionPrefix());

		// A null or empty title adds no TITLE extra, so the service gets no title rather than a
		// blank one.
		if (startTitle != null && !startTitle.isEmpty()) {
			playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TITLE", startTitle);
		}
		
		// Each call takes a new request code from RequestCodes, so this nested load intent does
		// not replace one handed out earlier.
		Intent intent = Podcast_1609030714_a229c7f309_PlaylistManager.createLoadIntent(context, 
				"Podcast_1609030714_a229c7f309_playlist.json");
		playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYLIST_LOAD_INTENT", 
				PendingIntent.getService(context, RequestCodes.next(), intent, 0));
		
		return playIntent;
	}
	
    /**
     * Opens the episode detail screen for the tapped row; negative positions, which RecyclerView
     * reports for rows no longer bound, are ignored.
     */
    @Override
	public final void onEpisodeSelected(int position) {
		if (position < 0) { return; }

		Intent intent;
		
		intent = new Intent(Podcast_1609030714_a229c7f309.this,
				Podcast_1609030714_a229c7f309_Episode.class);
		
		// CLEAR_TOP reuses an episode screen already on the back stack instead of stacking a
		// second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Publishes this playlist as the manager's current one before the launch, since the intent
		// itself carries only the index.
		Podcast_1609030714_a229c7f309_PlaylistManager.setCurrentPlaylist(playlist);
		
		// The launch is deferred through AdHelper, which runs the ActivityStarter once any ad step
		// is over.
		AdHelper.runAfterAd(this, new ActivityStarter(this, intent));
	}

	/**
	 * Receives the two results that SetRingtoneService broadcasts; it matches both actions and
	 * takes no action for either, so the outcome is not shown here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14624.app1091379.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev14624.app1091379.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The trackInfo fields hold the text that onPrepareDialog puts into the track info dialog (id
	 * 2); they are written by showTrackInfo and kept across recreation in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); non-null means a fetch is
	 * pending, and onSaveInstanceState stores it so onCreate knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch; cancelled and cleared on destroy or when the progress dialog is
	 * cancelled.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of a stream whose metadata query last failed; isNewHtml returns false for it so dialog 3
	 * shows empty stream info instead of querying again. Marked volatile so writes from another
	 * thread are seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track types need expansion by the playlist manager; it turns on the
	 * refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the audio service are ready; onCreate
	 * resets it to false and updateAdapter or the service connection clears it after acting.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, valid only after onCreateOptionsMenu; null while the menu is not built
	 * or when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open; it decides whether onPrepareDialog fills the
	 * dialog and whether the description scroll offset is saved.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private CacheManager adapterSource;

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppDetails.resolveNameId, and it is passed
	 * to AppDetails.getName for share text.
	 */
	int themeColor = -1;
	private int toolbarSwatch;

	private String statusText;
	private TextView trackTitleView;
	private boolean audioServiceBindRequested;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Ringtone, notification and alarm actions (context groups 1 to 3) run only when their flag is
	 * true; share entries and the share action follow the last two flags.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionShown = true;
	
	/**
	 * Keeps the text in statusText so it can be saved, then writes it to the title view; the view
	 * is looked up again whenever trackTitleView has been cleared, as playTrackAt and onStop do.
	 */
	private void setStatusText(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * Same lazy view lookup as setStatusText; nothing is shown if the layout has no current-time
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Ringtone request kept while permission dialogs are open: the type is 1 ringtone, 2
	 * notification, 3 alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
    }
    
	/**
	 * Makes trackIndex current in the local playlist, then, only when the adapter yields an item
	 * and the audio service is connected, hands the playlist to the service and sends a PLAY
	 * intent for that index. Nothing is sent while the service is unbound.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) { playlist.setCurrentIndex(trackIndex); }
		PodcastTrackAdapter adapter;
		adapter = (PodcastTrackAdapter) recyclerView.getAdapter();
		
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		
		// The item is taken from the adapter, not the playlist, so the index must be valid for the
		// list the adapter shows.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setRefreshNeeded(true);
			
			Intent playIntent;
			playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// Resumes where the cache service last recorded progress for this uri; a negative
				// value means no saved position and no SEEK_TO is added.
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.SEEK_TO", seekTo);
				}
			}
			// Started as well as bound, so playback can outlive this activity's binding.
			startService(playIntent);
			
			// Clearing the cached view makes the next setStatusText look it up again.
			trackTitleView = null; // Force refresh
			
			// Binds with the same intent when no connection exists; the flag stops onStart from
			// issuing a second bind meanwhile.
			if (!audioServiceBound) { 
				audioServiceBindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Asks SetRingtoneService to install the track as a ringtone, notification or alarm sound
	 * after checks in order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and telephony for ringtones. Each failed check shows a toast and stops.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item itself, the playlist folder and the sound
					// type; its result arrives through SetRingtoneReceiver.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.ixlerel.dev14624.app1091379.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.ixlerel.dev14624.app1091379.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.ixlerel.dev14624.app1091379.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lower-cases the activity type, giving "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Keeps the share entry as an always-shown action with its icon, or removes it when
	 * shareActionShown is false. The refresh entry is kept only when needRefreshAction is set; if
	 * a spinner was requested before the menu existed, it is started now that the item can be
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareActionShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) { 
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null) {
		            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The base class gets the inflater as well, so it can add its own entries to the same
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Replaces the refresh item's view with a progress layout. If the menu is not built yet, the
	 * flag remembers the request; for example, a call from onCreate finds refreshMenuItem null,
	 * sets the flag true, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean needToStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			needToStart = false;
		}
		
		// Remember to start once the menu item exists
		startProgressWhenReady = needToStart;
	}

	/**
	 * Restores the normal refresh icon and drops any deferred start, so a spinner asked for
	 * earlier will not appear when the menu is rebuilt.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop need a connected service; previous and
	 * next send service actions only while the service plays this playlist, otherwise they just
	 * move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current index, or index 0 when no playlist is loaded
				// yet.
				playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 2);
				startService(playIntent);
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
			// When another playlist is playing, skipping must not disturb it, so only this list's
			// selection moves.
			if (isPlayingThisPlaylist()) {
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step; with
			// no playlist the mode counts as OFF, so the first tap chooses ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
	 * Runs the toolbar actions; handled turns false for unknown items and for the repeat items
	 * when no playlist exists, and those cases are passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
    	Intent intent;
    	switch (item.getItemId()) {
        	case R.id.goto_current_track:
				// Opens the detail screen for the current track only if the service is playing
				// this same playlist and a current index exists; otherwise a no_current_track
				// toast appears.
				if (playlist != null && audioService != null) {
        			boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					
					if (isPlayingThis && currentTrack != -1) {
						intent = new Intent(Podcast_1609030714_a229c7f309.this, 
								Podcast_1609030714_a229c7f309_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						Podcast_1609030714_a229c7f309_PlaylistManager.setCurrentPlaylist(playlist);
		    			startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
        		} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
        		break;
            // The scroll position is saved first so that updateAdapter, which restores it when the
            // expanded list arrives, returns the user to the same row.
            case R.id.refresh:
            	// Save scroll position
            	saveScrollPosition();
            	
            	refreshPlaylist();
            	            	
            	getEventName();
            	getActivityTitleForAnalytics();
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
            	} else {
            		handled = false;
            	}
                break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	} else {
            		handled = false;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	} else {
            		handled = false;
            	}
            	break;
            case R.id.shuffle_mode_off:
            	Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            	handled = false;
            	break;
            case R.id.shuffle_mode_on:
            	playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
            	handled = false;
            	break;
            case R.id.preferences:
    			intent = new Intent(Podcast_1609030714_a229c7f309.this, 
    					PodcastPreferences.class);
    			startActivity(intent);
            	break;
            case R.id.stop:
            	if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
            	break;
            // Share text uses, in order: the service's now-playing text plus the current item's
            // uri while the service is active, ignoring the no_track placeholder; else a
            // description of this playlist's current track; else a listening_to line naming the
            // app.
            case R.id.share:
            	String listeningTo = "";
            	if (audioService != null && audioService.isActive()) {
            		String description = audioService.getNowPlayingText();
            		if (description != null && description.length() > 0 
            				&& !description.equals(getString(R.string.no_track))) {
            			listeningTo = getString(R.string.listening_to, description);
            		}
    				AudioItem currentItem = audioService.getCurrentItem();
    				if (currentItem != null) {
    					// A space separates the now-playing text from the uri only when some text
    					// came before it.
    					if (listeningTo.length() > 0) {
    						listeningTo += " ";
    					}
    					listeningTo += currentItem.uri;
    				}
            	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        			listeningTo = describeTrack(playlist.getCurrentItem());
            	}
    			if (listeningTo.length() == 0) { 
    				String appName = AppDetails.getName(this, themeColor);
    				listeningTo = getString(R.string.listening_to, appName);
    			}
    			
    			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    			shareIntent.setType("text/plain");
    			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            	
    			startActivity(shareIntent);
            	break;
            default:
            	handled = false;
    	}
    	
    	return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback cursor on every pause, since the activity may be killed
	 * after this point.
	 */
	@Override
	public void onPause() {
        super.onPause();
        
        // Save scroll position
    	saveScrollPosition();
		
        retainingInstance = false;
    }

	/**
	 * Stores the first fully visible row under listIndex, along with the playlist state name and
	 * current track; -1, reported when no row is fully visible, is stored as 0. commit writes
	 * synchronously before returning.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or row 0 when nothing was saved; it does nothing until a layout
	 * manager exists.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()	{
		return getString(R.string.Podcast_1609030714_a229c7f309_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
    }

	@Override
	protected void onUserLeaveHint() {
		// Do nothing.
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request code 50 comes back from the system write-settings screen. If the permission is now
	 * held and a request is pending, the sound is set; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if(requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Before Android M apps hold WRITE_SETTINGS from install, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
				? Settings.System.canWrite(this) 
				: true);
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, reads the autoplay request, and
	 * gets a playlist in one of three ways: a manager load for expandable lists, a direct build
	 * from resources otherwise, or, when the manager is already busy, waiting for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1609030714_a229c7f309_activity_title); 

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row sizes do not depend on adapter contents, so RecyclerView can skip relayout of itself
		// when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Only resolved once; -1 is the unset marker.
		if (themeColor == -1) {
			themeColor = AppDetails.resolveNameId(this);
		}

		boolean isGettingTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog was fetching when the activity was
			// recreated, which affects the playlist load age below.
			if (pendingTrackItem != null) { isGettingTrackInfo = true; }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			boolean fromNotification;
			// -1 when the intent names no track; otherwise updateAdapter or the service connection
			// plays that index once and resets it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification
					= intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// Handle our playlist expansion manually
		if (!Podcast_1609030714_a229c7f309_PlaylistManager.isLoadingOrExpanding(this)) {
			// The track type and file arrays decide whether the list must be expanded by the
			// manager service or can be built on the spot.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Podcast_1609030714_a229c7f309_track_types, R.array.Podcast_1609030714_a229c7f309_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean gettingDetail = isGettingTrackInfo || showingTrackInfo;
				// A saved list up to a day old is accepted. While track info is shown or being
				// fetched, a maximum age of 0 is passed instead.
				startPlaylistLoad(gettingDetail ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable list is built synchronously from four parallel resource arrays
				// of files, titles, descriptions and types, then shown right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast_1609030714_a229c7f309/podcast_playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast_1609030714_a229c7f309_track_files,
						R.array.Podcast_1609030714_a229c7f309_track_titles, R.array.Podcast_1609030714_a229c7f309_track_descriptions, 
						R.array.Podcast_1609030714_a229c7f309_track_types);
				resourceBuilder.type = Playlist.Type.MANUAL;
				resourceBuilder.playbackOrder = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309_Episode";
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			// On recreation these values were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Podcast_1609030714_a229c7f309_track_types, R.array.Podcast_1609030714_a229c7f309_track_files);
    			needRefreshAction = playlistExpandable;
			}
			// An expansion already running in the manager gets its spinner back; it stops when the
			// EXPANDED or ERROR broadcast arrives.
			if (Podcast_1609030714_a229c7f309_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		
		// Remember device rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation is recorded only if a default display is available.
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation(); 
		}
	}

	/**
	 * Repeats the content ad load from onCreate once the base class signals the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels any metadata fetch so its listener does not act on a destroyed activity, then drops
	 * the service reference before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Scroll offset of the track info description; saved while the dialog shows and reapplied in
	 * onPrepareDialog, while showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Creates the track info dialog (id 2) and the progress dialog (id 3). The track info view is
	 * kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
	 * scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this).setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i ) {
								// Closing with OK or by cancel clears showingTrackInfo, so the
								// dialog is not reopened or refilled after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a fresh one; if no fetch is running, the dialog is only dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(id);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	View trackInfoView;

	/**
	 * Fills the track info dialog from the trackInfo fields, or, for the progress dialog, starts
	 * the fetch each time it is shown; showDialog calls this on every show, not only the first.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog(id, dialog);
    	switch (id) {
    		case 2:
				// Each section below shows its heading, divider and text when the field has text
				// and hides all three when it is null or empty.
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						// An empty or missing title is replaced by the track_has_no_title string,
						// so the title row never shows blank.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						
						textView.setText(title);
					}
					
					// Artist
					View dividerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) { 
							textView.setText(trackInfoArtist); 
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (dividerView != null) { dividerView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Album
					dividerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) { 
							textView.setText(trackInfoAlbum); 
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (dividerView != null) { dividerView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Year
					dividerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) { 
							textView.setText(trackInfoYear); 
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (dividerView != null) { dividerView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
		        	
					// SHOUTcast
					dividerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) { 
							textView.setText(trackInfoShoutcast); 
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (dividerView != null) { dividerView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Description
					dividerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) { 
							textView.setText(trackInfoDescription); 
							textView.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the dialog has laid out the
							// text; scrolling earlier would be clamped against an unmeasured
							// height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (dividerView != null) { dividerView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
    			break;
    		case 3:
    			// Picks the fetch by item kind: live streams query stream metadata, assets read
    			// their file descriptor, and other items are read from their uri. Without a
    			// pending item a TrackInfoUnavailable runnable is posted instead.
    			if (pendingTrackItem != null) {
    				AudioItem item = pendingTrackItem;
					if (item.trackType.isLiveStream()) {
						// A stream whose uri equals lastBadHtml skips the query and shows empty
						// metadata directly.
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							ShoutcastMetadataTask query = new ShoutcastMetadataTask(
									new Podcast_1609030714_a229c7f309_StreamInfoListener(this, item));
							trackInfoTask = query;
							query.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						Podcast_1609030714_a229c7f309_FileInfoListener listener
								= new Podcast_1609030714_a229c7f309_FileInfoListener(this, item);
						// Assets live under the playlist folder when one is set; for example
						// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". An IOException
						// clears the fetch state and posts a file-info fallback instead.
						if (item.isAsset()) {
							AssetMetadataTask query = new AssetMetadataTask(listener);
							trackInfoTask = query;
							try {
								String path = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
							    query.execute(getAssets().openFd(path));
							} catch (IOException e) {
							    e.printStackTrace();
							    trackInfoTask = null;
							    pendingTrackItem = null;
							    if (handler != null) {
							    	handler.post(new Podcast_1609030714_a229c7f309_FileInfoFallback(this, item));
							    }
							}
						} else {
							RemoteMetadataTask query = new RemoteMetadataTask(listener);
							trackInfoTask = query;
							query.execute(item.uri);
						}
					}
    			} else if (handler != null) {
    				handler.post(new Podcast_1609030714_a229c7f309_TrackInfoUnavailable(this));
    			}
    			break;
    	}
	}

	/**
	 * Request codes 1, 2 and 3 are the pending permission types, so each grant resumes the
	 * matching ringtone, notification or alarm action; an empty result array means the request was
	 * cancelled. The pending fields are cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, 
			String[] permissions, int[] grantResults ) {
		switch (requestCode) {
			case 1 : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2 : {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3 : {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener that tells them apart by button id; the cancel listener
	 * covers back presses and outside taps.
	 */
	private void showPermissionDialog(
			String message, 
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, onClickListener)
		        .setNegativeButton(android.R.string.cancel, onClickListener)
		        .setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Only expandable playlists react: an EXPANDED status fetches the list again, a SAVED status
	 * reloads the file if under a day old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Podcast_1609030714_a229c7f309_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			} 
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, fetch and refresh state read back in onCreate; the pending item is
	 * written only when a fetch is under way.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is read only while the info dialog is open; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the play mode and seek bar, binds the audio and cache services if neither bound
	 * nor requested, and registers each receiver only when its field is null; onStop unregisters
	 * and nulls them, so each start registers them once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayMode(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The requested flag prevents a second bind while the first has not yet connected.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev14624.app1091379.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Started before binding, so the cache service keeps running after this activity
			// unbinds.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// When already bound, the shared cache file is preloaded and this playlist's own cache
			// file is made current again, as the connection callback does on first bind.
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.setCurrent("Podcast_1609030714_a229c7f309_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1091379.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1091379.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev14624.app1091379.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Updates the player bar from the audio service's broadcasts, but only while the service is
     * playing this playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			
			// Skip if we're not playing this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
            if ("com.ixlerel.dev14624.app1091379.broadcast.STATE_CHANGED".equals(action)) {
            	final String state = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.STATE");
            	final int playerState = intent.getIntExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 0);
            	// Refresh list
        		RecyclerView.Adapter adapter;
        		adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
	            	final int position 
	            			= intent.getIntExtra("com.ixlerel.dev14624.app1091379.extra.SEEK_POSITION", 0);
	            	// Moves the seek bar and time label to the position in milliseconds the
	            	// broadcast carries, 0 if it has none.
	            	seekBar.setProgress(position);
	    			setCurrentTimeText(FormatUtils.formatMillis(position));
            	}
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// audioService is known to be non-null here, since isPlayingThisPlaylist checked
            	// it above.
            	setStatusText(audioService.getNowPlayingText());
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.ERROR".equals(action)) {
            	final String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setStatusText(errorMessage);
            	}
            }
		}
    }
    
    private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies the playlist manager's results: LOADED and EXPANDED put the manager's current
     * playlist in place with the saved repeat mode, NOT_LOADED starts an expansion, and ERROR
     * stops the spinner only for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Decided before the field is replaced, so it compares the service's list with the
            	// one being swapped out; a service with no playlist yet also counts.
            	boolean isPlaying = audioService != null 
    					&& (audioService.getPlaylist() == null 
    					|| audioService.getPlaylist().isSamePlaylist(playlist));
            	// Repeat mode is read back from the preference written by setRepeatMode,
            	// defaulting to OFF; valueOf throws on a stored name that is not a RepeatMode
            	// constant.
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
            			"com.ixlerel.dev14624.app1091379.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
            	Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
            	
				Playlist currentPlaylist = Podcast_1609030714_a229c7f309_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
		
					handOverPlaylist(playlist);
		
					updateAdapter();
					// A freshly loaded list is written back to the file at once, refreshing the
					// saved copy.
					savePlaylist();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
		    			audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
            } else if ("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	refreshPlaylist();
            } else if ("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean isPlaying = audioService != null 
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSamePlaylist(playlist));
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
            			"com.ixlerel.dev14624.app1091379.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
            	Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

            	Playlist currentPlaylist = Podcast_1609030714_a229c7f309_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist != null) {
            		// No save follows here, since refreshPlaylist's EXPAND intent asks the manager
            		// to save after expanding.
            		playlist = currentPlaylist;
                	playlist.repeatMode = repeatMode;
    		    	playlist.playbackOrder = playbackOrder;
	
					handOverPlaylist(playlist);
		
					updateAdapter();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
		    			audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
            	}

				stopRefreshAnimation();
            } else if ("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.broadcast.ERROR".equals(action)) {
            	final String status = intent.getStringExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.STATUS");
            	if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus cachedStatus = PlaylistStatus.valueOf(status);
					switch (cachedStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
                        default:
                            break;
					}
				}
            }
		}
    }

	// Passes a newly loaded playlist to the audio service, keeping the current track and player state
	private void handOverPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.resetCache();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it is set and still points at the item the
					// service is playing.
					if (oldIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldIndex = newPlaylist.indexOf(currentItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					// An index not found (-1) leaves the new list's own current index in place.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// Carries the service's playback state into the new list, so the rows show playing
				// or paused correctly.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, deletions of tracks in
     * this playlist show a toast, a load of either cache file starts a CacheSyncTask, and errors
     * with text appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		// Refresh list
        		RecyclerView.Adapter adapter;
        		adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADED".equals(action)
            		|| "com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	final String uri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && playlist != null) {
            		playlist.indexOfUri(uri);
            	}
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DELETED".equals(action)) {
            	final String uri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && playlist != null
            			&& playlist.indexOfUri(uri) != -1) {
            		Toast.makeText(Podcast_1609030714_a229c7f309.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            	}
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.LOADED".equals(action)) {
            	final String filename = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
            	if (filename == null) {
            		return;
            	}
            	
            	// These names match the files preloaded and made current in onStart and the cache
            	// connection; other cache files are ignored.
            	boolean cacheLoaded = filename.equals("audio_cache.dat") 
            			|| filename.equals("Podcast_1609030714_a229c7f309_cache.dat");
        		
            	if (cacheLoaded) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
            	}
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ERROR".equals(action)) {
            	String errorText = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE");
            	if (errorText != null && errorText.length() > 0) {
            		Toast.makeText(Podcast_1609030714_a229c7f309.this, 
            				errorText, Toast.LENGTH_LONG).show();
            	}
            }
		}
    }
    
    /**
     * Runs on a background thread to bring cache records in line with the files on disk and with
     * the audio service's state, then redraws the list on the main thread only if some record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		public CacheSyncTask () {
			super();
		}
		
		@Override
		protected Object doInBackground(Object[] arguments) {
			boolean contentUpdated = false;
			// One list for the whole pass: a load or an expansion may replace the field meanwhile.
			final Playlist playlist = Podcast_1609030714_a229c7f309.this.playlist;
			
			if (playlist != null && audioCacheService != null) {
		        // The file check decides whether files are looked for on disk; the resume option
		        // decides whether queued downloads are started again.
		        final boolean fileSystemCheck = CachePreferences.isFileCheckEnabled();
		        final boolean resumeDownloads = CachePreferences.isResumeDownloadsEnabled();
				
				boolean isLocal;
		        // With a connected service the pass also resumes queued downloads and rewrites
		        // play statuses; without one it only checks download records.
		        if (audioService != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
		        	// When another playlist is playing, AudioItem.empty() is compared instead of
		        	// the service's current item.
		        	AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

					int len = playlist.size();
					for (int i = 0; i < len; i++) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// pass at the next item.
						if (isCancelled()) { 
						    break; 
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasEntry(uri)) {
				
								final CacheItem cacheItem = audioCacheService.getItem(uri);
								// Two repairs: a record marked downloaded whose file is gone loses
								// the mark, and a DOWNLOADED status without the mark either gains
								// it or, if the file is gone, drops to NONE.
								if (cacheItem.downloaded) {
									// With the file check preference off, isLocal is always true:
									// the records are kept without looking for the files.
									isLocal = !fileSystemCheck || isCachedFileOnDisk(cacheItem.fileName);
									if (!isLocal) {
										audioCacheService.setDownloaded(uri, false);
										contentUpdated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									isLocal = !fileSystemCheck || isCachedFileOnDisk(cacheItem.fileName);
									if (isLocal) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									contentUpdated = true;
								}
								
								CacheItem.Status status = cacheItem.status;
								
								// Queued downloads restart only for remote items that are not live
								// streams.
								if (resumeDownloads && status == CacheItem.Status.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A stale PLAYING or STREAMING status on an item that is not
                                    // the one now playing becomes STOPPED.
                                    if (!playingThis || !isCurrent) {
										audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										contentUpdated = true;
									}
								}
							}
				
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state its record is
							// left as it is.
							if (playingThis && isCurrent) {
								CacheItem.Status playStatus;
								if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
								} else if (audioService.isPaused()) {
									playStatus = CacheItem.Status.PAUSED;
								} else {
									continue;
								}

								audioCacheService.setStatus(uri, playStatus);
								contentUpdated = true;
							}
						}
					}
		        } else {
		        	int len = playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) { 
						    break; 
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasEntry(uri)) {
				
								final CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									isLocal = !fileSystemCheck || isCachedFileOnDisk(cacheItem.fileName);
									if (!isLocal) {
										audioCacheService.setDownloaded(uri, false);
										contentUpdated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									isLocal = !fileSystemCheck || isCachedFileOnDisk(cacheItem.fileName);
									if (isLocal) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									contentUpdated = true;
								}
							}
						}
					}
		        }
			}
			
			return contentUpdated ? true : false;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is read as a Boolean, so doInBackground must return one; redraws happen
			// only for uncancelled passes that changed something.
			if (!isCancelled() && ((Boolean)result)) {
        		if (recyclerView != null) {
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
        		}
 			}
		}

		@Override
		protected void onCancelled() {
			return;
		}
    }

	private CacheSyncTask cacheSyncTask;

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise tests the
	 * file inside the cache service's directory.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the sync pass, unbinds both services, unregisters all four receivers and drops cached views,
	 * undoing what onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
        if (playlistExpandable
				&& !Podcast_1609030714_a229c7f309_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true); 
        	cacheSyncTask = null; 
		}

        // Unbinding, also of a bind not yet connected, clears both flags, so the next onStart binds again.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
		
		// The adapter is detached from the cache service before the unbind, so rows stop reading
		// from it.
		PodcastTrackAdapter adapter = (PodcastTrackAdapter) recyclerView.getAdapter();
        if (adapter != null) {
    		adapter.setCacheProvider(null);
    	}
    	
		// The save is requested while the service reference is still held, since it is nulled just
		// below.
		AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
        
        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        
        if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        
        if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        
        // Cleared so the next setStatusText and onStart look the views up again.
        trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private Toast toast = null;

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE, which
	 * PlaylistManagerReceiver reads back for new lists, and shows message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs;
		prefs = getSharedPreferences("com.ixlerel.dev14624.app1091379.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) { 
			if (message != null && message.length() > 0) {
				// A single Toast is reused, so repeated taps replace the text at once instead of
				// queueing toasts.
				if (toast == null) {
        			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
		        	toast.show();
				}
			}
		}
	}
	
	private int mainFlagsA = -536870913;
	private int mainFlagsB = -536870913;

	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
        	} else {
        		playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        	}
		}
		return playbackOrder;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		if (parentChecker.isReachable(this, "material")) { 
			return true;
		}
		
		return false;
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
	 * fills the trackInfo fields from the item and any stream metadata, and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					// Identity test: the shared empty instance means no usable metadata, so only
					// the item's title is shown.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
    					String multiline = System.getProperty("line.separator");
						
						// A current song title goes under the item title after a blank line, for
						// example "Live Show", empty line, "Song A".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + multiline 
									+ multiline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// Builds five lines: online or offline by streamStatus being non-zero,
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + multiline 
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + multiline 
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + multiline 
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + multiline 
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Stream info has no artist, album or year, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id names the action in
	 * onContextItemSelected and its item id is the row position; apart from share, entries need a
	 * connected cache service. Remote, uncached downloadable items get download, stream and
	 * playback entries; other items get play, pause, stop, rewind and delete entries.
	 */
	@Override
	public final void populateContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) { return; }

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			// Downloadable means remote, not stream-only and not yet in the cache.
			boolean downloadableFound = item != null ? (item.isRemote() && !item.isStreamOnly() && !audioCacheService.isCached(item.uri)) : false;
			if (downloadableFound) {
				String uri = item.uri;
				if (downloadEnabled) {
					boolean canDownload = false;
					if (audioCacheService != null) {
						CacheItem.Status status = audioCacheService.getStatus(uri);
						// A download is offered unless the item is already queued, downloading,
						// downloaded or playing; download-and-play is also hidden while it is
						// streaming.
						if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
								&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
							canDownload = true;
						}
					}
					
					if (canDownload) {
				        // Download and play
                        if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
	                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
				        // Download only
				        menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
					
				boolean downloadInProgress = audioCacheService != null
						&& audioCacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
				if (downloadInProgress) {
			        // Cancel download
			        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				
				boolean streamable = false;
				if (audioCacheService != null) {
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					CacheItem.Status status = audioCacheService.getStatus(uri);
					if (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
						streamable = true;
					}
				}
				
				if (streamable) {
					// Stream
			        menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				boolean controlsNeeded = false;
				
				// Playback controls apply only to the row that is current in the playlist the
				// service is playing.
				boolean playingThis = audioService != null;
				if (playingThis) { playingThis = playlist.isSamePlaylist(audioService.getPlaylist()); }
				if (playingThis) { controlsNeeded = playlist.isCurrentIndex(position); } 

				if (controlsNeeded && audioService.isPlaying()) {
			        // Pause
			        menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}

				if (controlsNeeded && (audioService.isPlaying() || audioService.isPaused())) {
			        // Stop
			        menu.add(17, position, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getCurrentPosition() > 0) {
				        // Rewind
				        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
			        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean controlsNeeded = false;
				
				boolean playingThis = audioService != null;
				if (playingThis) { playingThis = playlist.isSamePlaylist(audioService.getPlaylist()); }
				if (playingThis) { controlsNeeded = playlist.isCurrentIndex(position); } 
				
				// This branch reads the playlist's own state, which handOverPlaylist and
				// onServiceConnected keep in step with the service.
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this row is current and already playing.
				if (!controlsNeeded || state != AudioService.PlaybackState.Playing) {
			        // Play
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				
				if (controlsNeeded) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
				        // Pause
				        menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (state != AudioService.PlaybackState.Stopped) {
				        // Stop
				        menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getCurrentPosition() > 0) {
				        // Rewind
				        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getProgress(item.uri) > 0) {
				        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				
				if (item != null && audioCacheService.isCached(item.uri)) {
			        // Delete downloaded file
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		
		if (shareAllowed) {
	        // Share
	        menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Runs the action chosen in the row menu: the group id selects it and the item id gives the
	 * position; item id -1 and unknown groups go to the base class, and handled groups return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			boolean playingThis;
			switch (item.getGroupId()) {
				case 1:
					// Setting a sound needs WRITE_SETTINGS on Android M and later; without it the
					// user is first sent to the system screen, and the request resumes in
					// onActivityResult.
					if (ringtoneAllowed) {
			    		if (canWriteSettings()) {
							setSoundWithPermission(1, item.getItemId());
			    		} else {
			    			requestWriteSettingsPermission(1, item.getItemId());
			    		}
					}
					break;
				case 2:
					if (notificationAllowed) {
			    		if (canWriteSettings()) {
			    	    	setSoundWithPermission(2, item.getItemId());
			    		} else {
			    			requestWriteSettingsPermission(2, item.getItemId());
			    		}
					}
					break;
				case 3:
					if (alarmAllowed) {
			    		if (canWriteSettings()) {
			    	    	setSoundWithPermission(3, item.getItemId());
			    		} else {
			    			requestWriteSettingsPermission(3, item.getItemId());
			    		}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null)  {
					        AudioItem audioItem = playlist.getItem(item.getItemId());
					        if (audioItem != null) {
								String listeningTo 
										= describeTrack(audioItem);
						    	if (listeningTo.length() == 0) {
						    		String appName = AppDetails.getName(this, themeColor);
				    				listeningTo = getString(R.string.listening_to, appName);
						    	}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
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
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							// The progress dialog's onPrepareDialog reads pendingTrackItem, so it
							// must be set before showDialog.
							pendingTrackItem = audioItem;
				        	showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.trackType.isLiveStream()) {
							// A fresh request code keeps this track's autoplay intent from being
							// merged with one made for another track.
							int requestCode = RequestCodes.next();
							PendingIntent autoPlayIntent = Podcast_1609030714_a229c7f309
									.createPlayPendingIntent(this, playlist, item.getItemId(), audioItem.title, requestCode);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								} else {
									// Without a bound cache service the download is sent as a
									// DOWNLOAD intent carrying the same uri and autoplay intent.
									Intent intent;
									intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.trackType.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent;
								intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(audioItem.uri, false);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Stream and play both start the track through playTrackAt, which resumes at
					// any saved position.
					playTrackAt(item.getItemId());
					
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the current row of the playlist the service is
					// playing; other rows are ignored.
					playingThis = audioService != null && playlist != null;
					if (playingThis) { playingThis = playlist.isSamePlaylist(audioService.getPlaylist()); }
					if (playingThis) { playingThis = playlist.isCurrentIndex(item.getItemId()); }
					if (playingThis) {
						audioService.playerType = 2;
						audioService.setRefreshNeeded(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					playingThis = audioService != null && playlist != null;
					if (playingThis) { playingThis = playlist.isSamePlaylist(audioService.getPlaylist()); }
					if (playingThis) { playingThis = playlist.isCurrentIndex(item.getItemId()); }
					if (playingThis) {
						audioService.playerType = 2;
						audioService.setRefreshNeeded(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					boolean cachingNeeded = false;

					if (audioService != null && playlist != null) {
						playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingThis) { playingThis = playlist.isCurrentIndex(item.getItemId()); } 
						
						if (playingThis) {
							audioService.playerType = 2;
							audioService.setRefreshNeeded(true);
							// Rewinding the playing row seeks the service to 0 and zeroes the
							// saved progress; for other rows only the saved progress is zeroed,
							// which needs the cache service.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
							}
							cachingNeeded = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
							cachingNeeded = true;
						}
						
						if (cachingNeeded) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							// As with downloads, a missing cache binding is bridged by a DELETE
							// intent to the service.
							if (audioCacheService == null) {
								Intent intent;
								intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DELETE", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.delete(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
            return super.onContextItemSelected(item);
        }
		
		return true;
	}

	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		String title;
		String album;
		String artist;
		String date;
		
		if (item != null)  {
			title = item.title;
			if (title != null && title.length() > 0) {
				album = item.source;
		    	artist = item.author;
		    	date = item.pubDate;
		    	
		    	boolean hasAlbum = album != null && album.length() > 0;
		    	boolean hasArtist = artist != null && artist.length() > 0;
		    	boolean hasDate = date != null && date.length() > 0;
		    	
		    	// Parts are joined by ", " only between parts present; a lone date goes in
		    	// directly, giving for example "Ep 1 (Jan 5)".
		    	if (hasAlbum || hasArtist || hasDate) {
		    		title += " (";
		    		if (hasAlbum) {
		        		title += album;
		    			if (hasArtist) {
		        			title += ", " + artist;
		    			}
		    			if (hasDate) {
		    				Date dateObj;
		    				dateObj = DateParser.parse(date);
		    				title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    			}
		    		} else if (hasArtist) {
		        		title += artist;
		    			if (hasDate) {
		    				Date dateObj;
		    				dateObj = DateParser.parse(date);
		    				title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    			}
		    		} else if (hasDate) {
	    				Date dateObj;
	    				dateObj = DateParser.parse(date);
	    				title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    		}
		    		title += ")";
		    	}
		    	
		    	if (title.length() > 0) { 
		    		title += " ";
		    	}
		    	
		    	title += item.uri;
				trackInfo = title;
			} else {
				title = item.uri;
		    	if (title != null && title.length() > 0) { 
		        	trackInfo = item.uri;
		    	}
			}
	    }
		
		return getString(R.string.listening_to, trackInfo);
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only and all other states return false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { return true; }
		return false;
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; a missing manager is
	 * treated as having one.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null 
				&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		
		return true;
	}

	/**
	 * Keeps the request pending, then sets the sound at once if WRITE_EXTERNAL_STORAGE is held.
	 * Otherwise it asks for the permission, with an explanation dialog first when the platform
	 * advises one, using the type as request code so onRequestPermissionsResult can resume it.
	 */
	private void setSoundWithPermission( int permissionType, int trackIndex ) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		
	    // Check if we have write permission
	    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
	    	switch (permissionType) {
	    	case 1:
	        	// Set as ringtone
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case 2:
	        	// Save as notification sound
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case 3:
	        	// Save as alarm sound
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	    		break;
	    	}
			// Cleared after a direct run, since no permission callback will come to clear them.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
	    } else {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int button ) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the pending field rather
								// than the parameter for the request code.
								ActivityCompat.requestPermissions(Podcast_1609030714_a229c7f309.this, 
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    permissionType);
	        }
	    }
	}

	/**
	 * Keeps the request pending and explains why WRITE_SETTINGS is needed; OK opens the system
	 * screen for this package with request code 50, and any other outcome drops the request.
	 */
	private void requestWriteSettingsPermission( int permissionType, int trackIndex ) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int button ) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev14624.app1091379"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * -1 means no swatch was found, leaving the previous color in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryDarkColor) {
    	if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
    	}
	}

	/**
	 * False for null or for the uri whose stream metadata last failed.
	 */
	boolean isNewHtml( String requestUrlStr ) {
		return requestUrlStr != null 
				&& !requestUrlStr.equals(lastBadHtml);
	}

	/**
	 * True only when the service is connected, a playlist is loaded and both denote the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null 
				&&  playlist != null 
				&&  playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only if younger than
	 * maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.action.LOAD",
				null, this, Podcast_1609030714_a229c7f309_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILENAME",
				"Podcast_1609030714_a229c7f309_playlist.json");
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name, so the list is published as the manager's
	 * current playlist before the intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.action.SAVE",
				null, this, Podcast_1609030714_a229c7f309_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILENAME",
				"Podcast_1609030714_a229c7f309_playlist.json");
		Podcast_1609030714_a229c7f309_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Publishes an empty list with the same path and settings as the resource-built one, then
	 * sends EXPAND with the four resource arrays and a save-after flag; the spinner runs until
	 * EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast_1609030714_a229c7f309_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast_1609030714_a229c7f309/podcast_playlist_2";
		builder.type = Playlist.Type.MANUAL;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309_Episode";
		Podcast_1609030714_a229c7f309_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1609030714_a229c7f309_track_files);
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1609030714_a229c7f309_track_titles);
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1609030714_a229c7f309_track_descriptions);
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1609030714_a229c7f309_track_types);
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILENAME",
				"Podcast_1609030714_a229c7f309_playlist.json");
		intent.putExtra("com.ixlerel.dev14624.app1091379.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the new playlist and cache
	 * service, restores the scroll position, then handles any autoplay request once the service is
	 * connected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PodcastTrackAdapter(this, this, this, playlist, audioCacheService));
		} else {
			PodcastTrackAdapter adapter = (PodcastTrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheProvider(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused while on another playlist; for example a service
				// paused on this same list is left alone, while one paused on a different list
				// starts autoTrack here.
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrackAt(autoPlayTrack);
				}
				// The requested track is consumed even when it was not played, so it is never
				// started later by surprise.
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Shows the go-to-current entry only when the service plays this playlist and a current index
	 * exists, the same test its handler uses.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem menuItem;
		
		menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean playingThis = false;
			if (playlist != null && audioService != null) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				playingThis = playingThis && currentTrack != -1; 
			}
			menuItem.setVisible(playingThis);
		}
	
		return super.onPrepareOptionsMenu(menu);
	}
    
	private ServiceConnection audioServiceConnection;
	{
		// On connect, a service with no playlist or an empty one gets this list; a service already
		// playing this playlist lends its instance, so the rows show its cursor and state. Then a
		// cache sync runs and any autoplay request is served.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected( ComponentName className, IBinder service ) {
				// Get the service instance from the binder
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceRef.get();
				audioServiceBound = true;
				
				if (playlist != null && audioService != null) {
	                Playlist localPlaylist = audioService.getPlaylist();
	
					if (localPlaylist == null || localPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setRefreshNeeded(true);
					} else if (playlist.isSamePlaylist(localPlaylist)) {
						// This playlist is already playing
			            playlist = localPlaylist;
							
						audioService.playerType = 2;
						audioService.setRefreshNeeded(true);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PodcastTrackAdapter) adapter).setPlaylist(localPlaylist);
						}
					}
					
                    cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					} else if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
                }
				
				// Rebuilds the menu so the go-to-current entry reflects the newly connected
				// service.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected( ComponentName name ) {
				// Only the flag is cleared; the service reference stays until onDestroy.
				audioServiceBound = false;
			}
		};
	}
	
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheServiceConnection;
	{
		// On connect, preloads the shared cache file and makes this playlist's cache file current,
		// flags the audio service for refresh when it plays this list, gives the adapter the cache
		// service and runs a sync pass.
		audioCacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected( ComponentName className, IBinder service ) {
				// Get the service instance from the binder
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceRef.get();
				audioCacheBound = true;
				
				audioCacheService.preload("audio_cache.dat");
				audioCacheService.setCurrent("Podcast_1609030714_a229c7f309_cache.dat");

				if (audioService != null && playlist != null) {
	                Playlist localPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(localPlaylist)) {
						audioService.setRefreshNeeded(true);
					}
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PodcastTrackAdapter) adapter).setCacheProvider(audioCacheService);
				}
				
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
			}

			@Override
			public void onServiceDisconnected( ComponentName name ) {
				audioCacheBound = false;
				
				// Rows lose the cache provider so they stop showing download state from a service
				// that is gone.
				adapterSource = null;
				PodcastTrackAdapter adapter = (PodcastTrackAdapter) recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.setCacheProvider(null);
	        	}
			}
		};
	}

	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean audioCacheBindRequested;
	private boolean audioCacheBound;
	
	/**
	 * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
	 * state the next tick will apply.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible = false;
	/**
	 * Built with the activity, so it posts to the main thread that creates activities.
	 */
	final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then re-posts itself every
     * 1000 ms while the service is playing; once playback pauses or stops it stops rescheduling. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) { return; }
			if (seekBar != null) {
    			int position = audioService.getCurrentPosition();
    			if (position != -1) {
	            	seekBar.setProgress(position);
	            	setCurrentTimeText(FormatUtils.formatMillis(position));
    			} else {
    				seekBar.setProgress(position);
	            	setCurrentTimeText("0:00");
    			}
    			if (audioService.isPlaying()) {
    				seekBar.postDelayed(progressUpdater, 1000L);
    			}
    		}
		}
    };
	
}
