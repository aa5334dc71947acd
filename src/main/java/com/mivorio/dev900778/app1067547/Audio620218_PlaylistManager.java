/*
 * Runs playlist commands one at a time on the IntentService worker thread: LOAD reads a file,
 * EXPAND rebuilds the shared playlist from string-array resources, and SAVE writes the shared
 * playlist to a file. A CANCEL command is handled on the main thread in onStartCommand, so it can
 * interrupt the command currently running. Each step writes a PlaylistStatus to a field and to
 * shared preferences, which the static read helpers consult from other components. Results go out
 * as local broadcasts carrying the filename, playlist id or status, while the playlist itself
 * passes through the static sSharedPlaylist. That field links the commands, so EXPAND and SAVE
 * need an earlier LOAD or setSharedPlaylist.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists on a background thread and keeps
 * the current status in shared preferences, so it can be checked from
 * the static helpers of this class.
 */
public class Audio620218_PlaylistManager extends IntentService {
	/**
	 * Prefix for both the command actions and the broadcast actions below, so getActionPrefix lets
	 * receivers match every broadcast; the extras use the separate EXTRA_NAMESPACE prefix.
	 */
	private static final String ACTION_NAMESPACE = "com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.";
	private static final String EXTRA_NAMESPACE = "com.mivorio.dev900778.app1067547.PlaylistManager.";
	/**
	 * Preferences file that holds only the status name, under PREFS_STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager"; 
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_NAMESPACE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_NAMESPACE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_NAMESPACE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_NAMESPACE + "action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String PLAYLIST_LOADED = ACTION_NAMESPACE + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = ACTION_NAMESPACE + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = ACTION_NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = ACTION_NAMESPACE + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_NAMESPACE + "extra.FILENAME";
	/**
	 * When the extra is absent, onHandleIntent uses one day; createLoadIntent puts 0, which turns
	 * the age check off.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_NAMESPACE + "extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of string-array resources; each defaults to 0 when the intent lacks it.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = EXTRA_NAMESPACE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), which receivers can turn back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_NAMESPACE + "extra.STATUS";
	 
	/**
	 * Lets package code supply the playlist that a later EXPAND or SAVE command will use, since
	 * neither command takes a playlist from its intent.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sSharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sSharedPlaylist;
	}
	
	// Playlist last loaded or expanded by this service
	private static Playlist sSharedPlaylist;

	/**
	 * Volatile because onHandleIntent replaces these on the worker thread while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistCache;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Only a CANCEL command sets this, and nothing in this class clears it; stopSelf ends the
	 * instance, so a later start gets a new instance with false.
	 */
	private volatile boolean mIsCancelled;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError reads it, so the status must be set
	 * before each error broadcast.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	public Audio620218_PlaylistManager() {
		super("Audio620218_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If you don't cancel this expander or cache, the transaction will
		// finish when it's done
		if (mStatus != PlaylistStatus.SAVING) {
			if (mPlaylistCache != null && (mPlaylistCache.isLoading() || mPlaylistCache.isSaving())) {
				// Set the status so loading stops immediately
				mPlaylistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()))
			mPlaylistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mIsCancelled = true;
				if (mPlaylistCache != null) {
					// Set the status so loading stops immediately
					mPlaylistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
					
				if (mPlaylistExpander != null)
					mPlaylistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first so readStatus reports it while the file is being read.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked before the null result, because a cancelled load also
				// returns null and must be reported as CANCELLED_LOADING rather than
				// PLAYLIST_NOT_LOADED.
				if (mIsCancelled || 
						(mPlaylistCache != null && mPlaylistCache.isCancelled()) ||
						(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (playlist == null) {
					Intent response = new Intent();
					response.setAction(PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);

					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					response.putExtra(EXTRA_STATUS, mStatus.name());
					response.putExtra(EXTRA_FILENAME, filename);

					mBroadcastManager.sendBroadcast(response);
					
				} else {
					if (playlist != null) {
						Intent response = new Intent();
						response.setAction(PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Only the id is broadcast; receivers fetch the playlist object through
						// getSharedPlaylist.
						sSharedPlaylist = playlist;
						response.putExtra(EXTRA_FILENAME, filename);
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						mBroadcastManager.sendBroadcast(response);
					}
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist outPlaylist = null;
			// The playlist comes from the shared field, not from the intent; when it is null the
			// command ends with ERROR_EXPANDING and an error broadcast with no extras.
			Playlist playlist = sSharedPlaylist;
			
			if (playlist != null) {
				String playlistId = playlist.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false whatever the extra says. A null filename leaves
				// the extra in charge, and savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = 
						"".equals(filename) 
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER, false); 
	
				// A cancel that arrived before expansion starts returns without creating an
				// expander.
				if (mIsCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				} else if (playlist != null) {
					Resources res = getResources();
					
					if (res != null) {
						// A fresh expander per request, stored in the field so onStartCommand or
						// onDestroy can cancel it mid-expansion.
						mPlaylistExpander =  new 
								Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (mPlaylistExpander != null) {
							// The four arrays are read from the ids in the intent and passed to
							// expand in this order: paths, titles, descriptions, types.
							String[] paths = res.getStringArray(filesResId); 
							String[] titles = res.getStringArray(titlesResId); 
							String[] descs = res.getStringArray(descriptionsResId); 
							String[] types = res.getStringArray(trackTypesResId); 
							
							// Inject attributes from this playlist into the expanding one
							mPlaylistExpander.author = playlist.author;
							mPlaylistExpander.imageUrl = playlist.imageUrl;
							mPlaylistExpander.description = playlist.description;
							mPlaylistExpander.link = playlist.link;
	
							outPlaylist = mPlaylistExpander.expand(paths, titles, descs, types).build();
						}
					}
				}
				
				// Cancellation is checked first, so a cancelled expander reports
				// CANCELLED_EXPANDING even if it produced a playlist.
				if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) { // cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				
				} else if (outPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	
					// AudioService gets the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(outPlaylist);
	
					if (outPlaylist != null) {
						Intent response = new Intent();
						response.setAction(PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
	
						// The expanded playlist replaces the shared one, so a later SAVE writes
						// the expanded version.
						sSharedPlaylist = outPlaylist;
						response.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
						mBroadcastManager.sendBroadcast(response);
					}
	
					// Saving runs on the same worker thread, moving the status from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast after
					// PLAYLIST_EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(outPlaylist, filename);
					
					return;
				}
	
				// Reached when expansion produced no playlist and was not cancelled.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			} else { // no shared playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		
		} else if (ACTION_SAVE.equals(action)) {
			// Uses whatever sSharedPlaylist holds; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(
					sSharedPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		
		} else if (ACTION_CANCEL.equals(action)) {
			// NO-OP.  Just consume the action.
		}
	}

	/**
	 * Load a playlist synchronously.  If it's too old (according to #maxAgeMilliSecs),
	 * don't instantiate the playlist, just return null, and set the status to STALE
	 * @param filename the file to load 
	 * @param maxAgeMilliSecs the maximum age allowed in milliseconds; 0 or less disables the check
	 * @return the playlist if it's loadable and "fresh enough"
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		mPlaylistCache = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (mPlaylistCache != null) {
			try {
				// The clock is read before the load, so age is measured from when the request
				// started.
				long nowMSecs = System.currentTimeMillis();
				
				mPlaylistCache.load(this, filename);
				
				// A cancelled or failed read returns null. For cancellation, the caller reports
				// CANCELLED_LOADING; a failed read is ERROR_LOADING.
				if (!mPlaylistCache.isCancelled() && !mPlaylistCache.hasError()) {
					// Example: with maxAge at one day (86,400,000 ms) and a timestamp 90,000,000
					// ms old, age exceeds the limit, so the status becomes STALE and null is
					// returned. A timestamp in the future gives a negative age and is also treated
					// as stale.
					long age = nowMSecs - mPlaylistCache.timestamp;
					
					if (maxAgeMilliSecs > 0L && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = mPlaylistCache.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (mPlaylistCache.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save a playlist synchronously. Sets the status after completion.
	 * @param playlist the playlist to save
	 * @param filename the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to the
		// error report at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load cache with a loader wrapping this playlist; while the status is
			// SAVING, onDestroy leaves it running.
			mPlaylistCache = new Playlist.PlaylistLoader(playlist);
			
			if (mPlaylistCache == null)
				return;

			try {
				mPlaylistCache.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error tail; an IOException falls through to
				// ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status goes to both the field and preferences, so in-process code and the static helpers see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		persistStatus(PREFS_STATUS_KEY, status);
	}

	private void persistStatus(String name, PlaylistStatus status) {
		// persist
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so the stored value is in place before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; otherwise returns the last status written, which
	 * stays in preferences after the service stops, for example SAVED until the next command.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				String statusString = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 turns off the staleness check, so any readable file loads; the caller passes this
	 * intent to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
				new Intent(
						ACTION_LOAD, 
						null,
						context,
						Audio620218_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status comes from mStatus, so callers set it before calling this; filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, mStatus.name());
		
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filter for all broadcasts originating in this class
	 * @return the action prefix for filtering broadcasts by
	 */
	public static String getActionPrefix() {
		return ACTION_NAMESPACE;
	}
}
