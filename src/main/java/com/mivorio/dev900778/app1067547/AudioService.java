/*
 * Owns one MediaPlayer at a time and a current Playlist, and onStartCommand maps the five actions
 * onto play, resume, pause, stop and stepping through the playlist. play builds a fresh player for
 * each track and prepares it asynchronously. onPrepared then starts it, onCompletion asks the
 * playlist for the next index, and onError tears the player down. A PLAY for a playlist that isn't
 * loaded yet is parked in waitingPlaylistId and waitingTrackIndex with autoStart set, until the
 * static onPlaylistLoaded hook hands the playlist over on the main thread.
 */
package com.mivorio.dev900778.app1067547;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: packaged assets, files, http tracks (from the download cache
 * when they are in it) and live streams. Screens bind to it and drive it with the play, pause,
 * stop, previous and next actions; it reports by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev900778.app1067547.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The download cache that every screen selects. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The static hooks may be called from worker threads, so they post here and touch the
     * service's fields only on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The live instance that the static playlist hooks reach. onDestroy clears it only if it still
     * points to this service.
     */
    private static AudioService running;

    /** Start offset in ms of the next track played; used once, then back to 0. */
    public int startPosition;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by setDataSource, and true only for a remote item that wasn't found in the download
     * cache.
     */
    private boolean streaming;
    /**
     * Echoed on every STATE_CHANGED broadcast; a PLAY without the extra keeps the previous value.
     */
    private int playerType;
    /** Whether the playlist that waitingPlaylistId names starts playing when it has loaded. */
    private boolean autoStart;
    private String waitingPlaylistId;
    /**
     * -1 means no track is waiting. setAutoStart(false) resets this field and waitingPlaylistId
     * together.
     */
    private int waitingTrackIndex = -1;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist id other than the current one starts a wait for that playlist; with no
            // id, the current playlist is used. Example: while paused on index 2, PLAY with index
            // 2 resumes, index 3 plays track 3 from the start, and no index (-1) resumes or
            // restarts.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(intent, playlistId, index);
            } else if (index == -1 || (state == PlaybackState.Paused && playlist != null
                    && playlist.isCurrentIndex(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist chooses the new index, and play rebuilds the player even when the
                // index didn't change.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system won't recreate the service after killing it; playback comes back only with a
        // new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (managerReceiver != null) {
            // The failure receiver is registered only while a manager prefix was given, hence the
            // null check.
            broadcaster.unregisterReceiver(managerReceiver);
        }
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * A playlist manager has loaded this playlist from its file. A service that was asked to play
     * a track of it before it was loaded starts now. Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Playback starts only if this is still the playlist being awaited. stop, an
                // explicit play, a failure broadcast or an expansion each end the wait first.
                if (service != null && service.autoStart && loaded != null
                        && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    service.setPlaylist(loaded);
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded this playlist anew. Its tracks may have moved, so a track
     * index that the service waits to play in it no longer holds. Called on the worker thread.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && expanded != null && expanded.id != null
                        && expanded.id.equals(service.waitingPlaylistId)) {
                    // Only ends the wait, so onPlaylistLoaded won't play an index that may now
                    // point elsewhere; the playlist itself is not set.
                    service.setAutoStart(false);
                }
            }
        });
    }

    /**
     * PLAY for a playlist the service doesn't have: its manager is asked to load it, and the
     * track plays when onPlaylistLoaded hands it over.
     */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            // Without a load intent the playlist can't be requested, so the request fails at once
            // and no wait is recorded.
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The wait is recorded before send, and onPlaylistLoaded posts to the main thread, so an
        // answer can never arrive before these fields are set.
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        autoStart = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            sendNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            listenForLoadFailure(managerPrefix);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent will never produce the playlist, so the wait is dropped.
            setAutoStart(false);
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /** A manager that can't load the awaited playlist ends the wait with an error. */
    private void listenForLoadFailure(String managerPrefix) {
        // Only one manager's failures are watched at a time, so the previous receiver is removed
        // first.
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignored once the wait has ended, so a failure broadcast that arrives after the
                // playlist does raises no error.
                if (autoStart) {
                    setAutoStart(false);
                    sendError(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcaster.registerReceiver(managerReceiver, filter);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Gives the new playlist the current state at once, as setState does on every later
            // change.
            playlist.playerState = state;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Whether the playlist that a PLAY intent asked for starts when its manager has loaded it. */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            waitingPlaylistId = null;
            waitingTrackIndex = -1;
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the device or the download cache. */
    boolean isStreaming() {
        // The streaming flag is reset only by the next setDataSource, so the Stopped check hides a
        // stale true after stop or an error.
        return streaming && state != PlaybackState.Stopped;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.toString() : "";
    }

    /** The track's length in ms; -1 while it is unknown, as for a live stream. */
    int getDuration() {
        // Only Playing and Paused have a prepared player; in Preparing or Stopped there is nothing
        // to query.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            int duration = player.getDuration();
            // A length of 0 or less, which is what MediaPlayer gives when it has none, becomes -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /** The position in the track in ms; -1 while there is none. */
    int getCurrentPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    void seekTo(int ms) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(ms);
            // Listeners get the requested position at once, not when the seek finishes.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void play(int index) {
        // Any explicit play ends a pending wait, so a late onPlaylistLoaded can't replace this
        // track.
        setAutoStart(false);
        // A negative index plays the first track, and a null item from getItem is reported as no
        // playlist.
        AudioItem item = playlist != null ? playlist.getItem(index < 0 ? 0 : index) : null;
        if (item == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.setCurrentIndex(index < 0 ? 0 : index);
        // The old player is released before the new one is built, so only one exists at a time.
        releasePlayer();
        currentItem = item;
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        sendNowPlayingText(item.toString());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
            // sets Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(item + ": " + e.getMessage());
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset uris are relative to the playlist's folder: folder music with uri a.mp3 opens
            // music/a.mp3, and an empty or null folder uses the uri as it is.
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The close sits in finally, so the descriptor is released even when setDataSource
                // throws.
                fd.close();
            }
            return;
        }
        String cached = cachedPath(item);
        if (cached != null) {
            player.setDataSource(cached);
        } else {
            streaming = item.isRemote();
            player.setDataSource(item.uri);
        }
    }

    /** The downloaded copy of a track, when the download cache holds one. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Live streams are never looked up. Any other track plays from its uri unless it is
        // retained in the CACHE_FILENAME cache and its file still exists.
        if (cache == null || item.kind.isLiveStream() || !cache.getItem(item.uri).retained) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        return path != null && new File(path).exists() ? path : null;
    }

    private void resume() {
        if (state == PlaybackState.Paused && player != null) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped) {
            // From Stopped this restarts the current index; while Preparing, resume does nothing.
            play(playlist != null ? playlist.getCurrentIndex() : 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        setAutoStart(false);
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText("");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset applies only to the track being prepared and then resets, so the next track
        // starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the repeat and shuffle modes choose the next one, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The check below shows that -1 means the modes have no next track, in which case playback
        // stops.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        if (playlist.getCurrentIndex() != -1) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String item = String.valueOf(currentItem);
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_playing_track, item, what, extra));
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step on every change, matching
            // setPlaylist.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // An action looks like PREFIX + broadcast.STATE_CHANGED. Receivers' filters must also list
        // CATEGORY_DEFAULT, or the intent won't match them.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
