/*
 * Plain holder of a track's artist, album and year strings.
 */
package com.mivorio.dev900778.app1067547;

/**
 * The tags of a track.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
