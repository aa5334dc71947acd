/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by the
 * LOAD, EXPAND, SAVE and CANCEL intent actions, and reports each outcome as a local broadcast.
 * onHandleIntent dispatches on the action: loading goes through loadPlaylist and a
 * Playlist.PlaylistLoader, expanding builds a Playlist.PlaylistExpander from string-array
 * resources, and saving goes through savePlaylist. The loaded or expanded playlist is kept in a
 * static field shared across service instances. Each setStatus call is also written to private
 * shared preferences, so other components can read it through the static getStatus helpers. CANCEL
 * is handled in onStartCommand on the main thread by flagging the volatile fields that the worker
 * thread checks.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620214_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; within this class it is replaced only after
   * a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. It is never reset, so once it is set, every later LOAD or EXPAND handled by
   * this instance reports a cancel.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last setStatus value. broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read this field, so setStatus must be called before either of them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each EXPAND and kept in a field so onStartCommand and onDestroy can cancel it from
   * another thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public Audio620214_PlaylistManager()
  {
    // Names the worker thread on which IntentService runs onHandleIntent, one intent at a time.
    super("Audio620214_PlaylistManager");
  }

  /**
   * Sent your service a "start command" (ie Context.startService()).
   */

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The intent can be null when the system restarts the service. Either way super still queues
    // it, so onHandleIntent later receives CANCEL and ignores it.
    if (intent != null)
    {
      String action = intent.getAction();
      if (CANCEL.equals(action))
      {
        // Cancel at once rather than waiting for onHandleIntent(), which may be busy loading or expanding
        cancelled = true;
        // The loader may belong to a load or to a save; setting its state directly marks whichever
        // is in progress as cancelled.
        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.";
  }

  /**
   * Declared before the action and broadcast constants below, so their static initialisers see it
   * already set.
   */
  private static final String ACTION_PREFIX = getActionPrefix();

  /**
   * getStatus reads the same preference file, which is how other components see this service's
   * status.
   */
  private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager";

  // Intent actions
  public static final String LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Extra information names
  private static final String extraPrefix = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.";
  /**
   * Extras use their own prefix, which differs from ACTION_PREFIX.
   */
  public static final String FILENAME = extraPrefix + "FILENAME";
  public static final String MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
  public static final String PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
  // FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID are for arrays only
  public static final String FILES_RES_ID = extraPrefix + "FILES_RES_ID";
  public static final String TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
  public static final String SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
  /**
   * Carries a PlaylistStatus constant name, as written by status.name().
   */
  public static final String STATUS = extraPrefix + "STATUS";

  // Default TimeToLive is 1 day (24 hrs)
  private static final long defaultTtl = 1000L * 60L * 60L * 24L;

  // Broadcast actions
  // PLAYLIST_LOADED: Successfully loaded a fresh playlist - Extras - FILENAME AND PLAYLIST_ID
  // PLAYLIST_NOT_LOADED: No fresh playlist could be loaded - Extras - STATUS AND FILENAME
  // PLAYLIST_SAVED: Successfully saved - Extras - FILENAME
  // PLAYLIST_EXPANDED: Successfully expanded - Extras - PLAYLIST_ID
  public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  // ERROR is sent from this class on errors and cancels
  // Extras STATUS AND FILENAME or PLAYLIST_ID when known
  public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Holds the loader for whichever load or save is current; savePlaylist replaces it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Local broadcasts stay inside the app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish while the service is destroyed; only a load, or a save
    // begun while another status is recorded, is marked cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
      {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null)
    {
      if (playlistExpander.isPending() || playlistExpander.isRunning())
      {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME);
        // When the extra is absent, the default is 1000 × 60 × 60 × 24 = 86,400,000 ms.
        // createLoadIntent instead passes 0, which makes loadPlaylist accept any age.
        final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, defaultTtl);
        // A missing or empty filename skips loading and reports ERROR_LOADING. A null filename is
        // left out of the broadcast by broadcastError.
        if ((filename != null) && (!"".equals(filename)))
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any one flag counts as a cancel: the instance flag, the loader, or an expander that
          // may remain from an earlier EXPAND.
          if ((!cancelled && (((playlistLoader == null) || (!playlistLoader.isCancelled())) &&
                ((playlistExpander == null) || (!playlistExpander.isCancelled())))))
          {
            if (playlist == null)
            {
              // No fresh playlist was loaded so broadcast PLAYLIST_NOT_LOADED
              final Intent loaded = new Intent();
              loaded.setAction(PLAYLIST_NOT_LOADED);
              loaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              loaded.putExtra(STATUS, status.name());
              loaded.putExtra(FILENAME, filename);
              broadcastManager.sendBroadcast(loaded);
            }
            else
            {
              // Playlist is not null so is fresh - broadcast PLAYLIST_LOADED
              final Intent loaded = new Intent();
              loaded.setAction(PLAYLIST_LOADED);
              loaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // The shared playlist changes only on this fresh path; a stale or failed load leaves
              // the previous one in place.
              currentPlaylist = playlist;
              loaded.putExtra(FILENAME, filename);
              loaded.putExtra(PLAYLIST_ID, currentPlaylist.id);
              broadcastManager.sendBroadcast(loaded);
            }
          }
          else
          {
            // We received a cancel whilst loading so set status to CANCELLED_LOADING
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist from the last load or expand. Without one, it reports
        // ERROR_EXPANDING with neither a filename nor a playlist id.
        final Playlist original = currentPlaylist;
        Playlist playlist = null;
        if (original != null)
        {
          final String playlistId = original.id;
          // Resource ids to load from if needed
          final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          // Filename - to save from if needed
          final String filename = intent.getStringExtra(FILENAME);
          // Saving needs SAVE_AFTER_EXPANDING to be true and a filename other than "". A null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
          final boolean save = (!"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false);
          if (cancelled)
          {
            // We received a cancel before expanding so set status to CANCELLED_EXPANDING
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            return;
          }
          else if (original != null)
          {
            final Resources resources = this.getResources();
            if (resources != null)
            {
              // Stored in the field before expansion starts, so a CANCEL arriving meanwhile can
              // reach it.
              playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
              if (playlistExpander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The local copy keeps this run working on the same expander even if the field is
                // replaced.
                final Playlist.PlaylistExpander expander = playlistExpander;
                expander.title = original.title;
                expander.imageUrl = original.imageUrl;
                expander.description = original.description;
                expander.link = original.link;
                // The expander carries over the original's title, image, description and link,
                // then builds from the four resource arrays.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel takes precedence, so a playlist built before the cancel took effect is
          // discarded.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            // We received a cancel whilst expanding so set status to CANCELLED_EXPANDING
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Given the expanded playlist; currentPlaylist is replaced only after this call.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              final Intent loaded = new Intent();
              loaded.setAction(PLAYLIST_EXPANDED);
              loaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // Set after AudioService has been notified, so that call can still read the previous
              // playlist through getCurrentPlaylist.
              currentPlaylist = playlist;
              loaded.putExtra(PLAYLIST_ID, currentPlaylist.id);
              broadcastManager.sendBroadcast(loaded);
            }
            // Runs after the PLAYLIST_EXPANDED broadcast; savePlaylist sends its own
            // PLAYLIST_SAVED or ERROR.
            if (save)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            // The playlist expander returned no playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist or no filename, savePlaylist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
      }
      else if (CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Returns a playlist only when it is fresh. Otherwise it returns null and leaves status as
    // STALE, NOT_FOUND or ERROR_LOADING; on a cancel without an error, status stays LOADING.
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if ((playlistLoader != null))
    {
      try
      {
        // Taken before loading, so the age is measured from when the load began.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasError()))
        {
          // Example: timestamp 1,000 and now 3,601,000 give an age of 3,600,000 ms (1 h), which is
          // within the 86,400,000 default, so the playlist is fresh. A timestamp later than now
          // gives a negative age, which is stale unless maxAgeMillis is 0 or less.
          long age = now - playlistLoader.timestamp;
          // A max age of zero or less means any age is accepted
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
          {
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before the caller stores it or broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            // Playlist is stale
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistLoader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // Caught ahead of IOException because FileNotFoundException is a subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null or empty filename, and an IOException all fall through to the shared
    // failure path at the end.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // While this status is recorded, onDestroy does not cancel the loader, so the save can
      // finish.
      setStatus(PlaylistStatus.SAVING);
      // Replaced with a loader wrapping this playlist, so a cancel from onDestroy or onStartCommand
      // now targets this save.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
      {
        return;
      }
      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    // The field is set before it is persisted; commit writes synchronously, so once this returns,
    // getStatus in another component sees the new value.
    this.status = status;
    putStatus("STATUS", status);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    final SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        // Stored as the enum name, which getStatus parses back with valueOf.
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Stays UNKNOWN if this service has never recorded a status.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the persisted status, not a live one. A service destroyed mid-expansion leaves
    // EXPANDING recorded, because onDestroy does not update it.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // Pass the result to startService. A max age of 0 overrides the one-day default, so any saved
    // playlist counts as fresh.
    Intent loader = new Intent(LOAD, null, context, Audio620214_PlaylistManager.class);
    loader.putExtra(FILENAME, filename);
    loader.putExtra(MAX_AGE_MILLISECS, 0L);

    return loader;
  }

  private void broadcastSaved(String filename)
  {
    // Broadcast saved playlist filename
    final Intent saved = new Intent();
    saved.setAction(PLAYLIST_SAVED);
    saved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    saved.putExtra(FILENAME, filename);
    broadcastManager.sendBroadcast(saved);
  }

  private void broadcastError(String filename, String playlistId)
  {
    // Broadcast an ERROR including the status and the filename or playlist id when given
    final Intent error = new Intent();
    error.setAction(ERROR);
    error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // Reports the status last set, so callers call setStatus before this.
    error.putExtra(STATUS, status.name());
    if (filename != null) error.putExtra(FILENAME, filename);
    if (playlistId != null) error.putExtra(PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(error);
  }
}
