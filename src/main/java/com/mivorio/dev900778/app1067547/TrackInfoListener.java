/*
 * Single-method callback that delivers a track's tags, or null.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
