/*
 * Keeps a list of AudioItems and a separate play order of indexes into that list. The current
 * track is a list index, and previous() and advance() move it by its place in the play order, so
 * shuffling changes what plays next without touching the list. PlaylistExpander builds instances
 * from resource arrays and expands RSS feeds over HTTP, while PlaylistLoader saves one as JSON in
 * app storage and reads it back. toJson and fromJson carry the metadata and tracks, but not the
 * current index, play order or modes.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in list order, with the order they play in, the current track and
 * the repeat and shuffle modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the current track moves on: a user's "next", or the end of the track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    String id;
    String name;
    String title;
    String author;
    String description;
    String imageUrl;
    String link;
    /** Asset folder that asset uris are relative to; none when null or empty. */
    String folder;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Held as given, not copied; the constructor fixes the play order's length from it, so tracks
     * added to the list later are left out of the play order.
     */
    private final List<AudioItem> items;
    /** Play order: list indexes in the order they play. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track, and setCurrentIndex maps any invalid index to -1.
     */
    private int current = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Play order starts as list order, 0 to size-1.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when the track arrays hold an entry that has to be expanded (a podcast feed) before
     * the list can be shown.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, and a feed entry with an empty file doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the hand-over of a loaded playlist to the audio service, which the screens do before
     * they compare the service's list with theirs.
     */
    static void beginTransfer() {
        // Only logs and changes no state.
        Log.d("Playlist", "Handing a loaded playlist to the audio service");
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return current;
    }

    /**
     * Takes a list index, not a place in play order.
     */
    void setCurrentIndex(int index) {
        current = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 check makes a query for -1 false, even when no track is current.
        return current != -1 && current == index;
    }

    AudioItem getCurrentItem() {
        return getItem(current);
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: same id and name, whatever its tracks. False for null. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** The very same playlist object. */
    boolean matches(Playlist other) {
        return this == other;
    }

    boolean isSameOrder(Playlist other) {
        // Compares play order only, element by element, so two unshuffled lists of equal length
        // always match.
        return other != null && order.equals(other.order);
    }

    void shuffle() {
        // Shuffles only the order; list indexes, and with them the current index, stay as they
        // were.
        Collections.shuffle(order);
    }

    /** Moves the current track back one place in play order, to the last one from the first. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track indexOf gives -1, which wraps to the last place just as the first
        // place does. For example, with order [2,0,1] and current 2, the position is 0, so current
        // becomes 1.
        int position = order.indexOf(current);
        position = position <= 0 ? order.size() - 1 : position - 1;
        current = order.get(position);
    }

    /**
     * Moves the current track on in play order. At the end of a track, ONE_TRACK keeps it, and
     * past the last one ALL_TRACKS starts over while OFF leaves no current track. A manual move
     * always goes on, round to the first.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Repeating one track needs a current track; with none, the call falls through and moves
        // on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return;
        }
        // With no current track this gives position 0, so advancing from nothing starts at the
        // first track in play order.
        int position = order.indexOf(current) + 1;
        if (position >= order.size()) {
            // For example, with order [0,1,2], current 2 and the track ended, position 3 is past
            // the end: OFF clears current, while ALL_TRACKS and any manual move go to order[0],
            // which is 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                current = -1;
                return;
            }
            position = 0;
        }
        current = order.get(position);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put drops a key whose value is null, and optString(..., null) reads such a
        // missing key back as null.
        json.put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("imageUrl", imageUrl).put("link", link)
                .put("folder", folder).put("source", source.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // kind is stored by enum name, which fromJson reads back with valueOf, so renaming a
            // Kind constant makes saved files fail to load.
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("kind", item.kind.name()));
        }
        return json.put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // A missing tracks array, kind or source throws JSONException; every other field is
        // optional.
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(AudioItem.Kind.valueOf(track.getString("kind")),
                    track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // The rebuilt playlist has list order, no current track and the default repeat and shuffle
        // modes.
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.folder = json.optString("folder", null);
        // An unknown source name throws IllegalArgumentException, which PlaylistLoader.toPlaylist
        // catches along with JSONException.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        return playlist;
    }

    /**
     * Builds a playlist from the four track arrays, and expands the feed entries into the tracks
     * they list. Building is immediate; expanding fetches over HTTP and so runs on a worker thread.
     */
    public static class PlaylistExpander {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;

        /**
         * Copied onto the playlist by build(), where shuffleMode also decides whether the play
         * order is shuffled.
         */
        String name;
        String playlistId;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String title;
        String author;
        String description;
        String imageUrl;
        String link;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by expand on its worker thread and read from other threads through isPending and
         * isRunning, hence volatile.
         */
        private volatile int state = PENDING;
        /**
         * Checked before each array entry and each parser event, so cancel() stops the work at the
         * next step.
         */
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel arrays as they stand, feeds unexpanded. */
        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the count: a missing title or description becomes empty, and a
            // missing type goes to fromType as an empty string.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each feed replaced by its episodes. Blocks while the feeds
         * are fetched; a feed that can't be read makes build() return null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem track = track(files, titles, descriptions, types, i);
                    if (track.kind == AudioItem.Kind.FEED) {
                        // A feed adds its episodes, in document order, in place of itself, and its
                        // own title and description are dropped.
                        items.addAll(readFeed(track.uri));
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            }
            // Errors and cancellation both end in FINISHED, so isRunning turns false either way,
            // and build() tells the cases apart.
            state = FINISHED;
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(AudioItem.Kind.fromType(i < types.length ? types[i] : ""), files[i],
                    i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "");
        }

        /** The episodes of an RSS feed: each item with an enclosure becomes an http track. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                // A channel title and author seen before the first item become each episode's
                // album and default artist; an item's own author replaces that artist.
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // Each episode starts with a null uri and an empty title and
                            // description, which the tags that follow fill in.
                            episode = new AudioItem(AudioItem.Kind.HTTP, null, "", "");
                            episode.artist = channelAuthor;
                            episode.album = channelTitle;
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            String text = parser.nextText();
                            if (episode != null) {
                                episode.title = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(tag) && episode != null) {
                            episode.description = parser.nextText();
                        } else if ("author".equals(tag)) {
                            String text = parser.nextText();
                            if (episode != null) {
                                episode.artist = text;
                            } else {
                                channelAuthor = text;
                            }
                        } else if ("pubDate".equals(tag) && episode != null) {
                            // An RFC 822 date runs day name, day, month, year and time, so its
                            // fourth word is the year; a date with fewer than four words leaves
                            // year null.
                            String[] date = parser.nextText().trim().split("\\s+");
                            episode.year = date.length > 3 ? date[3] : null;
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                        // An item without an enclosure is dropped.
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /**
         * Only sets the flag, so a blocking network read isn't interrupted; the cancel takes
         * effect at the next check of the flag.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        /** The built playlist; null when a feed could not be expanded or the expansion was cancelled. */
        Playlist build() {
            // A cancelled expander gives null even when every feed was read.
            if (failed || cancelled) {
                return null;
            }
            // Copies the items, so later changes to the expander don't reach the playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            // The shuffled play order is set here, once, and the current index stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist to a file in the app's storage and reads it back, with the time it was
     * saved. Loading and saving block, so they run on a worker thread; setting state to CANCELLED
     * from another thread stops them.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while load or save runs.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A null playlist makes this object a loader and a non-null one makes it a saver; that is
         * how isLoading and isSaving tell the two apart.
         */
        boolean isLoading() {
            return playlist == null && (state == LoadState.PENDING || state == LoadState.RUNNING);
        }

        boolean isSaving() {
            return playlist != null && (state == LoadState.PENDING || state == LoadState.RUNNING);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasError() {
            return state == LoadState.ERROR;
        }

        /** Reads the file; FileNotFoundException when there is none, ERROR state when it is not a playlist. */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and stays CANCELLED.
            if (!begin()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // getFileStreamPath resolves the name inside the app's private files folder.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancelling mid-read returns without parsing, which leaves json null, so
                    // toPlaylist gives null.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp is treated like bad JSON and ends in ERROR.
                timestamp = json.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoadState.ERROR);
            }
        }

        void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                // The timestamp goes into the same object as the playlist, under the key that load
                // reads back.
                byte[] data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
                try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(data);
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.ERROR);
                // JSON errors reach the caller as IOException, after the state has become ERROR.
                throw new IOException(e);
            }
        }

        /** The playlist that load read; null before a successful load. */
        Playlist toPlaylist(Context context) {
            try {
                // Parses again on each call, so each call returns a new Playlist.
                return json != null ? fromJson(json) : null;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.ERROR;
                return null;
            }
        }

        /**
         * begin and finish never overwrite CANCELLED, so a cancel set before or during the work
         * stays the final state.
         */
        private synchronized boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish(LoadState result) {
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }
    }
}
