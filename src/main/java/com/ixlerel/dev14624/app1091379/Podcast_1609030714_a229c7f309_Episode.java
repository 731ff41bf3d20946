/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, stream,
 * download or delete its audio. onStart binds AudioService for playback and AudioCacheService for
 * offline copies and saved positions, and registers three local broadcast receivers. onStop
 * unbinds both and unregisters the receivers, so both service fields are null while the activity
 * is stopped. The episode on screen is trackIndex within playlist, and most checks compare that
 * pair with the service's own playlist and current index to tell whether this episode is the one
 * the player is on. Buttons, seek bar, time labels, status text and menu visibility are rebuilt
 * from service state on connect, on each broadcast and whenever showTrack switches episodes.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode, with a toolbar, whose parent class names come from the
 * activity_000_classes array resource.
 */
public class Podcast_1609030714_a229c7f309_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 belong to the long-press menu; onContextItemSelected switches on these same
     * values, and addMenuItem checks findItem first, so each id appears at most once per menu.
     */
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_PLAY_STREAM = 14;
    private static final int CTX_MENU_PLAY = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_REWIND = 18;
    private static final int CTX_MENU_DELETE = 19;

    /**
     * Static and set to true, so download entries in both menus depend only on the cache state of
     * the current episode.
     */
    private static boolean offlineDownloadEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate searches the parent class array; showTrack passes it to
     * ActivityUtils.getParentName.
     */
    int parentIndex = -1;
    /**
     * Index into playlist of the episode on screen; -1 means none yet. It is set by showTrack once
     * playlist.getItem returns an item, or read back from the saved "Track" key.
     */
    private int trackIndex = -1;
    /**
     * Last toolbar swatch color; onToolbarSwatchReady stores it only when the swatch is not -1.
     */
    private int toolbarColor;
    private boolean shareEnabled = true;
    /**
     * Filled from the playlist manager, or swapped for the service's own object when
     * isSamePlaylist matches, so that this screen and the player then share one playlist.
     */
    private Playlist playlist;
    /**
     * STREAM only until onStart reads the preference; used by the play button and the plain Play
     * context item.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Initial accent color; applyToolbarColor replaces it from the theme or from the swatch.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Both listeners stay attached to their own buttons; updatePlayPauseButtons moves one of them
     * onto buttonsView according to playback state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * Menu item references are taken in onCreateOptionsMenu and are null until the menu is first
     * built, so every method that touches them checks for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Used for all receiver registration; these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True from the bindService call until onStop; keeps onStart and startPlaybackService from
     * binding the player twice while a connection is pending.
     */
    private boolean playerBinding;
    /**
     * Set from the binder's serviceRef on connect, and cleared on disconnect and in onStop; every
     * use checks it for null.
     */
    private AudioService audioService;
    /**
     * On connect, reconciles this screen's playlist with whatever the player already holds before
     * refreshing the UI.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If serviceRef yields nothing the method returns early and playerConnected stays
            // false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;

            playerConnected = true;
            // The seek bar and times are refreshed before the playlist is reconciled, from
            // whatever the service holds at that moment.
            refreshProgress();

            // Three cases: an empty service gets our playlist; an equal one replaces ours, so
            // indexes and state agree; a different one is replaced only while it is not preparing,
            // playing or paused. Otherwise the service keeps its playlist.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this activity sends in its play and start
                    // intents and expects in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service object means later getCurrentIndex and state reads on
                    // playlist reflect live playback.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.state != AudioService.PlaybackState.Playing &&
                        servicePlaylist.state != AudioService.PlaybackState.Paused){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // update menu items if service states have changed
                supportInvalidateOptionsMenu();

                // Returning to a paused episode starts the blinking time label, but only when the
                // playlist's current item is the very item the service holds.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem == null) return;
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (currentItem.isSameAs(serviceItem))
                        startBlink();
                }
            } else {
                // Without a playlist of our own, the service's playlist is adopted only when it
                // was started with player type 2 from this activity class, by exact name or by its
                // classNameFragment, and its current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = Podcast_1609030714_a229c7f309_Episode.this.getClass().getName();
                        if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and reference are cleared; playerBinding stays as it was until onStop.
            playerConnected = false;
            audioService = null;
        }
    };

    /**
     * True only after onServiceConnected received a non-null service.
     */
    private boolean playerConnected;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;

    /**
     * cacheBound marks a live connection and cacheBinding a bind in progress; onStart uses both so
     * the cache service is bound once.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * On connect, loads the cache files and then restores status, saved position and menus for the
     * episode on screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set even when serviceRef yields null, so onStart will not bind again until onStop
            // clears it.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is preloaded and this podcast's file is made current;
                // onStart repeats both calls when the service is still bound.
                audioCacheService.preload("audio_cache.dat");
                audioCacheService.setCurrent("Podcast_1609030714_a229c7f309_cache.dat");

                if (playlist != null) {
                    // Status is shown first; the saved position is restored only when the player
                    // is not already on this episode, since then refreshProgress and
                    // progressUpdater drive the seek bar from the live position.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        boolean needToUpdateProgress = true;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            int serviceIndex = audioService.currentIndex;
                            if (playlist.isSamePlaylist(servicePlaylist) && serviceIndex == trackIndex)
                                needToUpdateProgress = false;
                        }
                        if (needToUpdateProgress) restoreProgress(currentItem.uri);
                    }
                    // Download, cancel and delete entries depend on cache state, which is only
                    // known now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each tick flips the current time label between visible and invisible; it runs while playback
     * of this episode is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each change, so successive ticks alternate.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Holds the state for the next blink tick, not the label's current visibility.
     */
    private boolean blinkVisible;

    /**
     * Views are looked up lazily and kept; onStop clears seekBar and statusText so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Polls the player once a second while it plays this episode; when playback pauses or stops it
     * does not reschedule itself, and refreshProgress starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                // Only the live position of this exact episode is shown; another track or playlist
                // leaves the seek bar alone.
                boolean isCurrent = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentIndex == trackIndex;
                if (isCurrent) {
                    int pos = audioService.getCurrentPosition();
                    // A position of zero or below shows 0:00, for example while the player has not
                    // advanced yet.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Positions are in milliseconds, so one update per 1000 ms advances the label
                // about one second each time.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Lazily finds the seek bar; returns null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache's status for a uri and falls back to the given one when the cache is
     * unbound or reports NONE. Example: DOWNLOADED from the cache wins over a PLAYING fallback,
     * while NONE yields PLAYING.
     */
    private CacheItem.Status resolveCacheStatus(String uri, CacheItem.Status fallback) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getStatus(uri);
        return status != CacheItem.Status.NONE ? status : fallback;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A toolbar color of -1 leaves the header and controls backgrounds as they are; the accent
     * color is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // update episode titlebar background + play/pause buttons
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(accentColor);
    }

    /**
     * Resolves the accent color and applies it to both button icons and the five text labels of
     * the controls and header.
     */
    private void applyToolbarColor(int swatchColor) {
        // -1 means: take the color from the toolbar theme
        if (swatchColor == -1) {
            // With -1, a label color is derived from the toolbar theme's primary color; if the
            // theme attribute is not set, accentColor keeps its previous value.
            int toolbarTheme = ScreenUtils.getThemeAttributeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ScreenUtils.getLabelColor(ScreenUtils.getThemePrimaryColor(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }

        // SRC_IN tints the whole icon shape with the accent color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609030714_a229c7f309_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before super, so the activity closes even when super would do something
     * else.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first; this activity's setContentView override supplies
        // audio_episode_main.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1609030714_a229c7f309_activity_title);

        // The controls stub is filled from episode_controls, and stays hidden if inflation yields
        // no view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout rather than
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the button area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The labeled break leaves both loops at the first array entry that, prefixed with the
        // package name and a dot, equals the fixed parent class name; no match leaves -1.
        if (parentIndex == -1) {
            int[] parentClassNamesArrayIds = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for (int arrayId : parentClassNamesArrayIds) {
                String[] arr = getResources().getStringArray(arrayId);
                String pkg = getPackageName() + ".";
                // search for the parent activity name in the current parent array
                for (int k = 0; k < arr.length; k++) {
                    if ("com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309".equals(pkg + arr[k])) {
                        foundIndex = k;
                        break search;
                    }
                }
            }
            parentIndex = foundIndex;
        }

        // A recreated activity gets its episode index back from the bundle written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // new intent data
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1609030714_a229c7f309_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // banner "in-content" ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme accent is applied at once; a later swatch from onToolbarSwatchReady overrides
        // it.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from current cache and player state; while either service is
     * unbound only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        // A remote episode not yet in the cache gets download, cancel and stream entries; local,
        // asset or cached ones get plain play, pause and stop.
        if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
            // show download options if we have a network audio file that is not cached yet
            if (offlineDownloadEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri()))
                addMenuItem(menu, CTX_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            // Streaming is offered only when the cache is not already streaming, downloading,
            // holding or playing this uri; for example NONE or CANCELLED allow it.
            boolean canStream = false;
            if (audioCacheService != null) {
                CacheItem.Status status = audioCacheService.getStatus(getCurrentUri());
                canStream =
                    status != CacheItem.Status.STREAMING &&
                    status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED &&
                    status != CacheItem.Status.PLAYING &&
                    status != CacheItem.Status.PAUSED;
            }

            if (canStream)
                addMenuItem(menu, CTX_MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
            if (isThisTrackPlaying() && audioService.isPlaying())
                addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
            if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
        } else {
            if (audioService == null) {
                if (!isThisTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
            } else {
                if (!isThisTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
                if (isThisTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind needs a seek bar past zero, and delete needs a cached copy; both are added in
        // either branch.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
        if (audioCacheService.isCached(getCurrentUri()))
            addMenuItem(menu, CTX_MENU_DELETE, R.string.audio_context_menu_delete);
    }

    /**
     * Acts on a long-press choice; play entries and a started download-and-play break out to the
     * analytics title lookup, while the other handled cases return true at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayMode playMode;
        switch (item.getItemId()) {
            case CTX_MENU_STOP:
                // Stop is sent only when the player holds this playlist, so another screen's
                // playback is not stopped from here.
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev14624.app1091379.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CTX_MENU_PAUSE:
                if (isThisTrackPlaying())
                    pausePlayback();
                return true;
            case CTX_MENU_PLAY: // Play or resume
                playMode = this.playMode;
                // Plays with the preference mode; a cached file plays from the cache whatever the
                // mode.
                playCurrentTrack(playMode);
                break;
            case CTX_MENU_PLAY_STREAM:
                playMode = PlayMode.STREAM;
                playCurrentTrack(playMode);
                break;
            case CTX_MENU_DOWNLOAD: {
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY false starts the service to do it.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false);
                else {
                    intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CTX_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // A fresh request code from RequestCodes.next is used for the pending
                        // intent that will start playback of this episode once the download
                        // finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playBackIntent = Podcast_1609030714_a229c7f309.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
                        if (audioCacheService != null)
                            audioCacheService.download(getCurrentUri(), false, true, playBackIntent);
                        else {
                            intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY_INTENT", playBackIntent);
                            startService(intent);
                        }
                        // Only a started download-and-play reaches the analytics call; a missing
                        // playlist or item returns true without acting.
                        break;
                    }
                }
                return true;
            }
            case CTX_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case CTX_MENU_DELETE:
                if (audioCacheService != null)
                    audioCacheService.delete(getCurrentUri());
                else {
                    intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case CTX_MENU_REWIND:
                // Rewind seeks the player to 0 and resets the saved position of the playlist's
                // current item; the seek bar resets only when the player is on this episode.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                            audioCacheService.setProgress(playlistItem.uri, 0);
                    }
                    if (getSeekBar() != null && isThisTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Item references are kept so updateMenuItems can change visibility later without waiting
        // for a menu rebuild.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        // offline downloads
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Sharing is pinned to the toolbar with its icon; with shareEnabled off the item is
        // removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The base class's three-argument variant finishes the menu setup and supplies the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes menu visibility on each rebuild. Example: screen shows index 3, player on index 5
     * of the same playlist, so Go to current track is visible; with player on 3 it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActive && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            }
        }

        if (offlineDownloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download needs a remote, uncached episode that is not already queued, downloading,
            // downloaded or playing; cancel needs it queued or downloading; delete needs a cached
            // copy.
            boolean needsDownload = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null)
                downloadItem.setVisible(needsDownload && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(needsDownload && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False while unbound; otherwise true for any status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.Status status = audioCacheService.getStatus(uri);
        return status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    /**
     * True only for DOWNLOADING; updateMenuItems uses this for the cancel entry, while
     * onPrepareOptionsMenu also counts QUEUED.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.Status status = audioCacheService.getStatus(uri);
        return status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * True for a queued or running download; false while unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.Status status = audioCacheService.getStatus(uri);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * NONE while the cache service is unbound; showTrack uses it to decide whether to hide the
     * download bar.
     */
    private CacheItem.Status getCacheState(String uri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);
        return CacheItem.Status.NONE;
    }

    /**
     * Toolbar menu actions; download, cancel, delete, stop and rewind mirror the long-press
     * entries of the same names.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.delete(getCurrentUri());
                else {
                    intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false);
                else {
                    intent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev14624.app1091379.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's own current index; -1 gives a no-current-track toast and no
            // playlist gives an error toast.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                // Opens the podcast preference screen; the new play mode is read in the next
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Builds shared text from the episode: the title, then author, source and date in
            // parentheses, then a space and the uri. Example: title T, author A, source S, no date
            // gives "T (A, S) " followed by the uri.
            case R.id.share: {
                String aText = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String title = playlistItem.title;
                        String author = playlistItem.author;
                        String source = playlistItem.source;
                        String pubDate = playlistItem.pubDate;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSource = source != null && source.length() > 0;
                        boolean hasPublishDate = pubDate != null && pubDate.length() > 0;

                        String aName = title;
                        if (hasAuthor || hasSource || hasPublishDate) {
                            Date d;
                            aName += " (";
                            if (hasAuthor) {
                                aName += author;
                                if (hasSource)
                                    aName += ", " + source;
                                if (hasPublishDate) {
                                    // A date that DateParser cannot parse is left out with its
                                    // comma; the parentheses are still written.
                                    d = DateParser.parse(pubDate);
                                    if (d != null)
                                        aName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasSource) {
                                aName += source;
                                if (hasPublishDate) {
                                    d = DateParser.parse(pubDate);
                                    if (d != null)
                                        aName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasPublishDate) {
                                d = DateParser.parse(pubDate);
                                if (d != null)
                                    aName += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            aName += ")";
                        }
                        aName += " ";
                        aText = aName + playlistItem.uri;
                    }
                    // With a playlist, the subject becomes the composed text; without one it stays
                    // the activity title.
                    subject = aText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The subject is put into the listening_to string as the plain text of a send
                // intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);

                return true;
            }
            case R.id.stop:
                // Same guard as the Stop context item: only this playlist's playback is stopped.
                if (isPlaylistActive())
                    startService(new Intent("com.ixlerel.dev14624.app1091379.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            case R.id.rewind:
                // Same sequence as the Rewind context item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                            audioCacheService.setProgress(playlistItem.uri, 0);
                    }
                    if (getSeekBar() != null && isThisTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * setIntent makes a later getIntent see the new extras; the playlist is replaced only if the
     * manager has one, and a missing TRACK_INDEX leaves the shown episode as it was.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;
        setIntent(intent);
        Playlist playlist = Podcast_1609030714_a229c7f309_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
            this.playlist = playlist;
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1)
            showTrack(trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The in-content banner is loaded again when the base class runs its delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after super so the bundle carries the index for onCreate on recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if needed, shows an episode, binds both services and registers receivers;
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast_1609030714_a229c7f309_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            int trackIndex = -1;
            // An index already held wins over the intent extra, so a restored or browsed episode
            // is not replaced by the one the activity was opened with.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Read on every start, so a play mode changed in the preference screen applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The START intent carries player type 2; BIND_AUTO_CREATE creates the player service if
        // it is not running.
        if (!playerConnected && !playerBinding) {
            playerBinding = true; // prevent double binding
            Intent playerIntent = new Intent("com.ixlerel.dev14624.app1091379.audio.action.START", null, getApplicationContext(), AudioService.class);
            playerIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true; // prevent double binding
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.ixlerel.dev14624.app1091379.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.preload("audio_cache.dat");
                audioCacheService.setCurrent("Podcast_1609030714_a229c7f309_cache.dat");
            }
        }

        // Receivers are created only when absent; onStop nulls them, so each start registers a
        // fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1091379.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14624.app1091379.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Brings the seek bar and times up to date, from the player when it is already connected
        // or from the cache.
        refreshProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is requested before the cache reference is cleared below, while it may still be
        // set.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds even a pending bind, then resets flags and references so the next onStart binds
        // again.
        if (playerConnected || playerBinding) {
            unbindService(audioConnection);
            playerConnected = false;
            playerBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These two views are looked up again after restart; the other cached views are kept.
        seekBar = null;
        statusText = null;
    }

    /**
     * Current seek bar position in milliseconds, or 0 without a seek bar; play requests send it as
     * the start offset.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Switches the screen to another episode; an index with no item changes nothing, and
     * trackIndex is updated before any view so later helpers use the new episode.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;

        String subtitle = "";
        // A parseable pubDate shows as a relative span with minute resolution; an unparseable one
        // shows the raw pubDate text.
        if (!(item.pubDate == null || item.pubDate.length() == 0)) {
            Date src = DateParser.parse(item.pubDate);
            Date now = new Date();
            subtitle = src != null ?
                    DateUtils.getRelativeTimeSpanString(src.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() :
                    item.pubDate;
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null)
            tv.setText(title);

        tv = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The label is one-based: index 0 in a playlist of 12 is passed as 1 and 12 to the
            // x_of_y string.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (subtitle != null && subtitle.length() > 0) {
            if (tv != null) {
                tv.setText(subtitle);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null)
            tv.setText(description == null ? getString(R.string.no_description) : description);

        TextView headerText = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        String s = "";
        if (s.length() > 0) {
            if (headerText != null)
                headerText.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (tv != null) {
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (headerText != null)
                headerText.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        // Status comes from the cache; the download bar stays only while this episode is
        // downloading.
        updateCacheStatus(item.uri);
        if (getCacheState(item.uri) != CacheItem.Status.DOWNLOADING)
            hideDownloadProgress();

        restoreProgress(item.uri);

        // duration is in seconds and the seek bar in milliseconds: a duration of 90 gives a max of
        // 90000 and a total label from formatSeconds; zero or below leaves both unchanged.
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Menus and playback UI are synced last, after the episode fields are on screen.
        updateGotoTrackItem();
        updateMenuItems();

        syncPlaybackState();

        getActivityTitleForAnalytics();
        title = "Podcast (" + ActivityUtils.getParentName(this, parentIndex) + ")";
    }

    /**
     * Applies the cache's saved position for a uri; positions of zero or below, or an unbound
     * cache, leave the seek bar as it is.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility and rebuilds the menu only if one of them
     * actually changed, so repeated broadcasts do not rebuild it each time.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean needsDownload = item != null && item.isRemote() && !audioCacheService.isCached(uri);

            boolean downloadVisible;
            boolean cancelVisible;
            boolean deleteVisible;
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                downloadVisible = needsDownload && canDownload(uri);
                if (visible != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                cancelVisible = needsDownload && isDownloading(uri);
                if (visible != cancelVisible) {
                    cancelDownloadItem.setVisible(cancelVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                deleteVisible = audioCacheService.isCached(getCurrentUri());
                if (visible != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    menuChanged = true;
                }
            }
        } else {
            // Without the cache service or playlist, all three entries are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            boolean deleteVisible = false;
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(deleteVisible);
                menuChanged = true;
            }
        }

        if (menuChanged) supportInvalidateOptionsMenu();
    }

    /**
     * Re-reads the seek bar and fills it from the live player when this prepared episode is
     * current, otherwise from the cache's saved position; it returns early without a seek bar or
     * player.
     */
    private void refreshProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;
        boolean isCurrent = playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
        if (audioService.isPrepared() && isCurrent) {
            // Service durations and positions are in milliseconds, so the same units serve seek
            // bar range and labels.
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getCurrentPosition();
            String time = "0:00";
            if (pos > 0) {
                seekBar.setProgress(pos);
                time = FormatUtils.formatMillis(pos);
            } else
                seekBar.setProgress(0);

            setCurrentTime(time);

            int dur = audioService.getDuration();
            time = "0:00";
            if (dur > 0)
                time = FormatUtils.formatMillis(dur);

            setTotalTime(time);

            // Starts the once-a-second progressUpdater only while actually playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int position = audioCacheService.getProgress(item.uri);
                String time = "0:00";
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = FormatUtils.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(time);
            } else
                seekBar.setProgress(0);
        }
        // Handles only user drags: the player seeks only when it is on this episode, while the
        // label and cached position always follow, so a later play starts from there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    boolean isCurrent =
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentIndex == trackIndex;
                    if (isCurrent)
                        audioService.seekTo(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentUri(), position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // The pause button shows only when the player is playing and on this episode.
        updatePlayPauseButtons(!audioService.isPlaying() || !isCurrent ? false : true);
    }

    /**
     * Caches the label after the first successful lookup.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Shows Go to current track when the player holds this playlist at another index; the menu is
     * rebuilt only if visibility changed.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean needsUpdate = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != needsUpdate) {
                gotoTrackItem.setVisible(needsUpdate);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the player holds this playlist, whatever its index or state.
     */
    private boolean isPlaylistActive() {
        boolean isActive = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isActive;
    }

    /**
     * Uses the playlist's own current index and needs no service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the player holds this playlist at this index, whether playing, paused or
     * stopped; callers add isPlaying or isPaused themselves.
     */
    private boolean isThisTrackPlaying() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Skips ids already in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int ctxMenuId, int strResId) {
        if (menu.findItem(ctxMenuId) == null)
            menu.add(Menu.NONE, ctxMenuId, Menu.NONE, strResId);
    }

    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other status shows its label.
     */
    private void showCacheStatus(CacheItem.Status status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
    }

    /**
     * getCurrentPosition() is used when bound. The -1 from an unbound player stores the status alone.
     */
    private void saveCacheState(String uri, CacheItem.Status status) {
        // Needs a uri, the cache service and a playlist; otherwise nothing is stored.
        if (uri != null && audioCacheService != null && playlist != null) {
            int position = audioService != null ? audioService.getCurrentPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgress(uri, position, status);
                return;
            }
            audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * An empty or null uri never matches.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Uri of the episode on screen, or an empty string when there is none; the receivers' length
     * checks then skip every broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Marks the episode PAUSED in the cache before sending PAUSE, and only when the player is on
     * this episode.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) return;
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex ? true : false;
        if (isCurrent) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
            startService(new Intent("com.ixlerel.dev14624.app1091379.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Order of choice: local file or asset plays; unsupported or non-remote stops; no cache shows
     * a toast; cached plays; STREAM mode streams; otherwise it downloads with autoplay. Before
     * that, a bound player is given this playlist with autoplay on.
     */
    private void playCurrentTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocalFile() || item.isAsset()) {
            Intent playIntent = new Intent("com.ixlerel.dev14624.app1091379.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 2);
            // Each play path sends the seek bar position as SEEK_TO and stores it in the cache, so
            // playback resumes where the seek bar stands.
            int position = getSeekPosition();
            playIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.SEEK_TO", position);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, position);
            CacheItem.Status status = CacheItem.Status.PLAYING;
            showCacheStatus(status);
            startPlaybackService(playIntent);
            return;
        }

        if (item.isUnsupported() || !item.isRemote())
            return;
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isCached(item.uri)) {
            Intent cacheIntent = new Intent("com.ixlerel.dev14624.app1091379.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            cacheIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TRACK_INDEX", trackIndex);
            cacheIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            cacheIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            CacheItem.Status status = CacheItem.Status.PLAYING;
            // The label says STREAMING instead of PLAYING when the player is already streaming
            // this same file.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                if (audioService.isStreaming())
                    status = CacheItem.Status.STREAMING;
            showCacheStatus(status);
            startPlaybackService(cacheIntent);
            return;
        }
        if (playMode == PlayMode.STREAM) {
            Intent streamIntent = new Intent("com.ixlerel.dev14624.app1091379.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            streamIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.TRACK_INDEX", trackIndex);
            streamIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            streamIntent.putExtra("com.ixlerel.dev14624.app1091379.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            CacheItem.Status status = CacheItem.Status.STREAMING;
            // The label says PLAYING instead of STREAMING when the player is already playing this
            // file from the cache.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                if (audioService.isPlayingFromCache())
                    status = CacheItem.Status.PLAYING;
            showCacheStatus(status);
            startPlaybackService(streamIntent);
            return;
        }
        // The download path needs a downloadable status, a non-empty uri and available external
        // storage, each failure stopping with no download.
        if (!canDownload(item.uri) || item.uri == null || item.uri.length() <= 0)
            return;
        if (!StorageUtils.isExternalStorageAvailable()) {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        // The position is saved first so the autoplay started after the download resumes from it.
        audioCacheService.setProgress(item.uri, getSeekPosition());
        // Autoplay with the play intent, as the context menu's download and play does.
        boolean success = audioCacheService.download(item.uri, false, true, Podcast_1609030714_a229c7f309.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
        if (!success)
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the player state to buttons, blink, seek bar and status line; Preparing shows buffering
     * only for a remote uncached episode and then returns without a status label.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        CacheItem.Status status = CacheItem.Status.STOPPED;
        if (state == AudioService.PlaybackState.Playing) {
            refreshProgress();
            stopBlink();
            // While playing, a cache status such as STREAMING or DOWNLOADED is preferred over a
            // plain PLAYING label.
            status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            status = CacheItem.Status.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
                return;
            }
            return;
        } else
            return;

        showCacheStatus(status);
    }

    /**
     * Exactly one of play and pause is shown, and a tap on the button area runs the matching
     * action.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

    }

    /**
     * Starts the player so playback outlives any binding, then binds if not connected; when
     * already connected it only refreshes the progress display.
     */
    private void startPlaybackService(Intent serviceIntent) {
        startService(serviceIntent);

        if (!playerConnected) {
            playerBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    /**
     * Resets the seek bar and time label to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Does nothing while the time label has not been found; otherwise it stops and leaves the
     * label visible, so a blink never leaves it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the download bar.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Writes free text to the status line, bypassing the status labels.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(msg);
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the preference play mode read in onStart.
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class inflates during onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Follows player broadcasts; state changes for another player type or item reset this screen's
     * controls, and only this episode's own state is shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app1091379.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev14624.app1091379.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev14624.app1091379.extra.CURRENT_ITEM");
                // Example: a broadcast with player type 1, or with the playlist's current index
                // different from trackIndex, resets the seek bar, shows play and stops blinking.
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                } else {
                    // The state extra must be an exact PlaybackState name for valueOf.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    CacheItem.Status status = CacheItem.Status.STOPPED;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        stopBlink();
                        status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheItem.Status.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        AudioItem item = null;
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                                setStatusMessage(context.getString(R.string.buffering));
                            return;
                        }
                        return;
                    } else
                        return;

                    showCacheStatus(status);

                    // Going to playing refreshes the Go to current track entry.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored; a matching one moves the seek bar and is
                // saved to the cache.
                String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.ixlerel.dev14624.app1091379.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now-playing text changes
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change from the player switches this screen to the new index unless it
                // already shows it.
                int trackIndex = intent.getIntExtra("com.ixlerel.dev14624.app1091379.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1609030714_a229c7f309_Episode.this.trackIndex)
                    showTrack(trackIndex);
            } else if ("com.ixlerel.dev14624.app1091379.broadcast.ERROR".equals(action) && audioService != null) {
                showCacheStatus(CacheItem.Status.ERROR);
            }
        }
    }

    /**
     * Follows cache broadcasts and updates status, download bar and menus, acting only on events
     * for the episode on screen or for its two cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILENAME");
                // A LOADED event for either the shared cache file or this podcast's file updates
                // the menus.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1609030714_a229c7f309_cache.dat")))
                    updateMenuItems();
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                    updateMenuItems();
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished and already-cached downloads both hide the bar, update menus and show
                // DOWNLOADED; saveCacheState also stores the player position when bound.
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    CacheItem.Status status = CacheItem.Status.DOWNLOADED;
                    showCacheStatus(status);
                    saveCacheState(fromUri, CacheItem.Status.DOWNLOADED);
                }
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted message shows at once; the delayed task then replaces it with
                    // the player or cache status and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheItem.Status.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheItem.Status.PAUSED);
                                    else if (audioCacheService != null)
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                } else if (audioCacheService != null)
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                updateMenuItems();
                            }
                        }, 4500); // 4.5 seconds
                    }
                    Toast.makeText(Podcast_1609030714_a229c7f309_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    CacheItem.Status status = CacheItem.Status.CANCELLED;
                    showCacheStatus(status);
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else {
                        CacheItem.Status status = CacheItem.Status.ERROR;
                        showCacheStatus(status);
                    }

                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev14624.app1091379.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.STATUS");
                    if (statusName != null) {
                        // The status extra must be an exact CacheItem.Status name for valueOf.
                        CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows file downloader broadcasts for the current episode's uri, showing byte progress,
     * cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev14624.app1091379.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev14624.app1091379.extra.TOTAL_BYTES", 0);

                    String text;
                    // With a known total, text and bar use both counts; with a total of 0 only the
                    // downloaded byte count is shown.
                    if (totalBytes > 0) {
                        text = FormatUtils.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(text);
                        // Both counts go through toProgressUnits, so the bar's ratio follows the
                        // byte counts.
                        int currPerc = FormatUtils.toProgressUnits(progressBytes);
                        int totalPerc = FormatUtils.toProgressUnits(totalBytes);
                        updateDownloadProgress(currPerc, totalPerc);
                    } else {
                        text = FormatUtils.formatByteCount(context,
                                progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(text);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    CacheItem.Status status = CacheItem.Status.CANCELLED;
                    showCacheStatus(status);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheItem.Status status = CacheItem.Status.ERROR;
                        showCacheStatus(status);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The bar stays visible while progress is below total and hides once it reaches it: 50 of 100
     * shows it, 100 of 100 hides it.
     */
    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

}
