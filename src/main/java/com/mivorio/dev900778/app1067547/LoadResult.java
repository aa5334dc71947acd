/*
 * Holds a status page's numbers as package fields and the title behind a getter; parse fills a new
 * object, while empty() supplies the one shared result that carries no data.
 */
package com.mivorio.dev900778.app1067547;

/**
 * What a live stream's status page says: whether the stream is on, its listeners, bitrate and
 * the song playing.
 */
class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero while the stream is on the air. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /** The result that says nothing; compared by reference. */
    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a Shoutcast 7.html page: current listeners, stream status, peak
     * listeners, maximum listeners, unique listeners, bitrate, then the song title, which may
     * itself hold commas. Null when the text is not such a page.
     */
    static LoadResult parse(String html) {
        // Strips every tag, even across line breaks, and leaves the comma list that sits in the
        // body.
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps any further commas inside the title: "3,1,10,100,2,128,Artist,
        // Song" gives current listeners 3 and the title "Artist, Song".
        String[] fields = text.split(",", 7);
        // Fewer than seven fields, as on an error page, means the text is not a status page.
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    /** The song playing; empty when none. */
    String getSongTitle() {
        return songTitle;
    }
}
