/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step from the intent action. Each step records a PlaylistStatus through setStatus,
 * which keeps it in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the status checks below. Outcomes are sent as local broadcasts carrying
 * the filename, playlist id or status name. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which EXPAND and SAVE work on, so those requests need an earlier load or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand, before queuing, by flagging the running
 * store or builder.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1609030714_a229c7f309_PlaylistManager extends IntentService {	
	
	private static final String SHARED_PREFS_NAME = "com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager";
	private static final String ACTION_PREFIX = "com.ixlerel.dev14624.app1091379.Podcast_1609030714_a229c7f309.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";
		
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	 	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 
	
	private static final String EXTRA_FILENAME = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILENAME";	
	/**
	 * One day in milliseconds (60*60*24*1000 = 86,400,000). It is the staleness limit when a LOAD
	 * intent has no max-age extra. The value fits in an int and getLongExtra widens it to long.
	 */
	private static final int    EXTRA_DEFAULT_MAX_AGE = 60 * 60 * 24 * 1000;
	private static final String EXTRA_MAX_AGE = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev14624.app1091379.PlaylistManager.extra.STATUS";
	
	/**
	 * Process-wide current playlist. A successful load or expand writes it, as does
	 * setCurrentPlaylist. Expand, save and getCurrentPlaylist read it.
	 */
	private static Playlist sharedPlaylist = null;
		
	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
	 * broadcastError copies its name into the error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The store and builder of the latest request. onStartCommand and onDestroy reach them from
	 * the main thread to cancel work in progress, and onHandleIntent checks them once a step
	 * returns.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class. On this service instance, every
	 * later LOAD and EXPAND request therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
		
	private LocalBroadcastManager broadcastManager;
         
    public Podcast_1609030714_a229c7f309_PlaylistManager() {
        super("Podcast_1609030714_a229c7f309_PlaylistManager");
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any file that reads without
	 * error is reported FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609030714_a229c7f309_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);        	
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
    	return intent;
    }
    
    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows, and
     * readers polling readStatus already see it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);    	
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. Otherwise it maps the stored name back to the
     * enum, which works because saveStatus only writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
    	return result;
    }
    
    /**
     * Each of these checks rereads the preferences, so the answer reflects the last status any
     * instance committed.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	boolean result = false;    	
    	PlaylistStatus status = readStatus(ctx);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}    	
    	return result;
    }    
    
    static boolean isExpanding(ContextWrapper ctx) {
    	boolean result = false;    	
    	PlaylistStatus status = readStatus(ctx);
    	if (status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}    	
    	return result;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	boolean result = false;    	
    	PlaylistStatus status = readStatus(ctx);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		result = true;
    	}    	
    	return result;
    }
    
    /**
     * Lets callers install the playlist that a later EXPAND or SAVE request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }    
    
    static Playlist getCurrentPlaylist() {
    	return sharedPlaylist;
    }
    	
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);    	    	
		// Broadcast the playlist saved change locally.		
		broadcastManager.sendBroadcast(intent);    	
    }
    
    /**
     * The status extra is taken from the current status field, so callers set the error status
     * first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);    	
    }
    
	@Override
	public void onCreate() {
		super.onCreate();		
		// Every broadcast helper uses this manager. onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// While saving, the store is left running so a write in progress can finish. Otherwise the
		// store is flagged cancelled, and the builder is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. An IOException
	 * from save also ends as ERROR_SAVING with an error broadcast. On success, SAVED is stored
	 * before the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	// Save the changes in the playlist, and only if everything goes right broadcast the new one!
    	setStatus(PlaylistStatus.SAVING);
    	this.loader = new Playlist.PlaylistStore(playlist);
    	if (this.loader == null) return;
    	try {
    		this.loader.save(this,	filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    				
	}
 
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	// To know what we've got if something goes wrong.
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default applies only when the extra is absent; createLoadIntent
            	// always sets 0.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, EXTRA_DEFAULT_MAX_AGE);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// Load the playlist and retrieve it. NOT_FOUND or ERROR_LOADING or STALE or FRESH
            	Playlist playlist = loadPlaylist(filename, maxAge);
				// A CANCEL may arrive while the file is being read, either as the flag or as a
				// store marked cancelled. A builder left cancelled by an earlier expand on this
				// instance also counts. Any of these makes the result CANCELLED_LOADING, even when
				// a playlist was read.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
            		return;
				}							
            	if (playlist != null) {            		
            		// Broadcast the playlist loaded change locally.
            		if (playlist != null) {            			
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Published before the broadcast, so receivers calling getCurrentPlaylist
            			// get the playlist just loaded.
            			sharedPlaylist = playlist; 
		        		broadcastIntent.putExtra(EXTRA_FILENAME,
		        				filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(broadcastIntent);
					}
            	} else {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Holds whatever loadPlaylist left behind: NOT_FOUND, STALE or ERROR_LOADING.
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
				// The static is read once into a local, so the whole expansion works on one
				// playlist even if the static changes meanwhile. pid is kept for the error
				// broadcasts.
				Playlist sharedPlaylist = Podcast_1609030714_a229c7f309_PlaylistManager.sharedPlaylist;
            	// To know what we've got if something goes wrong.
				String pid = null;
				if (sharedPlaylist != null) {
					pid = sharedPlaylist.id;
				}
				// To know what we've got if something goes wrong.
        		String filename = null;
            	if (sharedPlaylist != null) {
            		// Each id must name a string array resource. 0 is used when the extra is
            		// missing.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);            		
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);            		
            		int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty-string test, so saveAfter can be true, and
            		// savePlaylist then ends with ERROR_SAVING.
            		boolean saveAfter = !"".equals(filename) && 
            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		Resources resources = null;
            		String[] files = null;
            		String[] titles = null;
            		String[] descrs = null;
            		String[] types = null;
            		
            		// The cancel flag is checked before any resource is read.
            		if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, pid);
    					return;
            		} else if (sharedPlaylist != null && (resources=this.getResources()) != null) {            			
            			// The builder starts from the current playlist's id and title and copies
            			// its author, image, description and category. build() then returns a
            			// playlist with the resource tracks added.
            			this.expander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.title);
						if (this.expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descrs = resources.getStringArray(descrResId);
							types = resources.getStringArray(typesResId);
							this.expander.author = sharedPlaylist.author;
							this.expander.imageUri = sharedPlaylist.imageUri;
							this.expander.description = sharedPlaylist.description;
							this.expander.category = sharedPlaylist.category;
							playlist = this.expander.addTracks(files,
									titles,
									descrs,
									types).build();
						}
					}
					// onStartCommand may cancel the builder while tracks are being added. In that
					// case the built result is discarded.
					if (this.expander != null && this.expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, pid);
	            		return;
            		}	            		
	            				
	            	if (playlist != null) {	            		
	            		// The status and AudioService are updated before the broadcast. The static
	            		// is also replaced, so receivers and an immediate save see the expanded
	            		// playlist.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(playlist);
	            		// Broadcast the playlist expanded change locally.
	            		if (playlist != null) {
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			Podcast_1609030714_a229c7f309_PlaylistManager.sharedPlaylist = playlist;
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		broadcastManager.sendBroadcast(broadcastIntent);
						}
			        	if (saveAfter) {
	            			savePlaylist(playlist, filename);
	            		}
	            	} else {
	            		// Reached when build() returned null, or when getResources() gave null and
	            		// no build ran.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, pid);
	            	}
	            	
            	} else {
            		// No current playlist to expand. pid is null here, so the error intent carries
            		// neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
	            		return;
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever the static holds. savePlaylist sets SAVING again and treats a
            	// null playlist as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = sharedPlaylist;
            	savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));           
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
       	if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	this.cancelled = true;
            	if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			stopSelf();
            }            
		}
       	return super.onStartCommand(startIntent, flags, startId);
    }    
    
    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(STATUS_KEY, this.status);
	}   
    
    /**
     * Returns the playlist only when it is read and fresh. Otherwise the status is STALE;
     * NOT_FOUND for FileNotFoundException, caught before the wider IOException; or ERROR_LOADING
     * for other IOExceptions or a failed store. A cancelled store returns null and leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		 PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		 Playlist result = null;
		 this.loader = new Playlist.PlaylistStore();
    	 if (this.loader == null) {
    		 return result;
    	 }
    	 try {
    		// Read before load, so time spent loading is not counted into delta.
    		long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.isFailed()) {
				if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}	
			long timestamp = this.loader.timestamp;
			// Example: with maxAge 86,400,000 and a file saved 90,000,000 ms ago, delta is above
			// the limit, so the result is STALE and null. A timestamp in the future gives a
			// negative delta and is also stale. A maxAge of 0 or less skips the test.
			long delta = now - timestamp;
			boolean stale = false;
			if (maxAge > 0) {
        		if (delta < 0L || delta > maxAge) { 
        			stale = true;
        		}
        	}
			if (!stale) {
				result = this.loader.getPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				// AudioService is told only about fresh loads.
				AudioService.onPlaylistLoaded(result);
				return result;
			} else {
				newStatus = PlaylistStatus.STALE;
			}			
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}	 
		setStatus(newStatus);    	
    	return result;
	}
    
}
