/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a saved playlist through a
 * Playlist.PlaylistLoader, checks its age and publishes it as the shared static current playlist.
 * An expand builds a fuller playlist from four string-array resources via a
 * Playlist.PlaylistExpander, replaces the current playlist and can then save it; a save writes the
 * current playlist to a file. Every status change is also stored in shared preferences, so the
 * static helpers can read the last status from any context.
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

public class Audio620210_PlaylistManager extends IntentService {

	/**
	 * Request actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the local broadcast manager; NOT_LOADED and ERROR carry the
	 * status name in EXTRA_STATUS.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.broadcast.ERROR";

	// Playlist Manager Parameter names
	private static final String EXTRA_FILENAME = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum accepted age of loaded data in milliseconds; zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays read by expand; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all callers; replaced after a successful load or expand, and read by expand and
	 * save as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept so a cancel request or onDestroy can mark the running load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never reset, so later load and expand requests handled by this
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio620210_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio620210_PlaylistManager");
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param currentPlaylist
	 *            The current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio620210_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Gets the current loaded/expanded playlist
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel unless trying to save
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued requests in
			// order, so it would only see a cancel after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The intent, cancel included, is still queued; onHandleIntent does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back, and the current playlist
					// stays as it was.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, which is sent in
						// EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Send broadcast
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a fresh, uncancelled
							// load.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so the whole expand works on one playlist even if setCurrentPlaylist
				// changes the field meanwhile.
				final Playlist currentPlaylist = Audio620210_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept for the error broadcasts below.
					String playlistId = currentPlaylist.id;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					// A cancel that arrived before this request stops it before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist == null) {
						expandedPlaylist = null;
					} else {
						final Resources res = this.getResources();
						if (res == null) {
							expandedPlaylist = null;
						} else {
							// Stored in the field before expanding so a cancel or onDestroy on the
							// main thread can reach it while expand runs.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata the constructor does not take is copied over from the
								// current playlist.
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						}
					}
					// Cancellation outranks any result, so a cancelled expand never replaces the
					// current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// This runs before the static field is replaced below, and hands on the
						// expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Send broadcast
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio620210_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs only after the EXPANDED broadcast; savePlaylist then sends its own
						// SAVED or error broadcast.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Audio620210_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current from the last load or expand; with none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the file through a new loader, then accepts the data only if its timestamp lies within
	 * maxAgeMillisecs of the start time; otherwise returns null and leaves the outcome in status.
	 * Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the age
	 * exceeds the limit and gives STALE; a timestamp after now gives a negative age and is STALE
	 * too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long loadedAgeMillisecs = (now - loader.timestamp);
					if (maxAgeMillisecs > 0
							&& (loadedAgeMillisecs < 0 || loadedAgeMillisecs > maxAgeMillisecs)) {
						// Loaded data out of range for now() and/or
						// maxAgeMillisecs
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The service is told of the playlist before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasError()) {
					// A cancelled loader without an error leaves status at LOADING; onHandleIntent
					// then reports the cancel.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException so a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Writes the playlist through a new loader built from it and reports SAVED with a broadcast. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast. The loader is stored in the field so a cancel request can mark it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps success from reaching the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change is written through to preferences, so readStatus sees it without this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// The same preferences file and STATUS key are read back by readStatus.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored before the worker thread
				// goes on.
				editor.commit();
			}
		}
	}

	/**
	 * Gets the status of the most-recent operation performed by the Playlist
	 * Manager, either load, expand or save.
	 * 
	 * @param context
	 *            The context to use
	 * @return The status of the PlaylistManager load/expand/save, or
	 *         UNKNOWN if the status has not been saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String storedName = settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(storedName);
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status, not the live field, so they work without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio620210_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so loads from this intent accept data of
		// any age.
		i.putExtra(EXTRA_MAX_AGE, 0l);
		return i;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the status as it stands when called, so callers set the error status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Prefix shared by every action and broadcast action string above, but not by the extra names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev900778.app1067547.Audio620210.PlaylistManager.";
	}

}
