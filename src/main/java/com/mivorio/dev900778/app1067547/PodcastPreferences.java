/*
 * Answers playback preference queries; the player type is always STREAM, whatever the context.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
