/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each outcome to local broadcast receivers. The static currentPlaylist links
 * the requests: a load sets it, an expand reads it as the source and replaces it with the result,
 * and a save writes it out. Cancel requests arrive in onStartCommand on the main thread and set
 * volatile flags that the worker checks after loading or expanding. Each status change is also
 * written to shared preferences, so readStatus and its helpers can report progress without a
 * service instance.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620219_PlaylistManager extends IntentService{

	/**
	 * Broadcast action names are built on this prefix, and getActionPrefix exposes it to
	 * receivers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * These are replaced for each request and are volatile, so onStartCommand and onDestroy on the
	 * main thread reach the current instance when cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance; load and expand replace it, while expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio620219_PlaylistManager() {
		super("Audio620219_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running load or save is marked
		// cancelled through its state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
			    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename sets ERROR_LOADING and sends the error broadcast
				// without loading anything.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was built; an expander left from an earlier expand is checked as
					// well.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					} else if (playlist != null) {

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced only on success; receivers get just its id
							// and can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(i);
						}
					} else {
						// This branch runs when no playlist came back; the status name, such as
						// STALE or NOT_FOUND, tells receivers why.
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expansion needs a playlist that is already loaded; with none, ERROR_EXPANDING is
				// broadcast without an id.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// The four extras name parallel string-array resources that expand combines
					// entry by entry.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveName = intent.getStringExtra(EXTRA_FILENAME);
					// A null save name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, source.id);
						return;
					} else {
						// expand
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander is kept in the field so a cancel request can reach
								// it while expand runs.
								expander = new Playlist.PlaylistExpander(source.id, source.name);
								
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// The source's metadata is copied so the expanded playlist
									// keeps its image, description, title and link.
									expander.imageUrl = source.imageUrl;
									expander.description = source.description;
									expander.title = source.title;
									expander.link = source.link;
									playlist = expander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel during expansion discards the result, and currentPlaylist keeps the
					// source.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, before currentPlaylist
						// is replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						
						// Saving follows the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}	

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		
		// A new loader for each load replaces any earlier one, so a cancel reaches the latest.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					// check age; a max age of zero or less never makes the playlist stale
					long age = now - loader.timestamp;
					// A negative age, with timestamp ahead of now, also counts as stale. Example:
					// max 86400000 and loaded 25 h ago gives age 90000000 > max, so STALE.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// A fresh playlist reaches AudioService here, before onHandleIntent sets
						// currentPlaylist and broadcasts.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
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
	 * Only a successful save returns early; a null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the loader in the field exposes it to onDestroy, which leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}

	private void persistStatus(String prefKey, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is
	 * converted back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				String v = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				value = PlaylistStatus.valueOf(v);
			}
		}
		return value;
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers need only a
	 * context.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns off the staleness check, so a load started with this intent never
	 * ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio620219_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The current status always goes in the extras; the filename and id are added only when
	 * non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
