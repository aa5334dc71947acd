/*
 * Keeps a static flag for whether the app is in the foreground. Going to the background also sends
 * AudioCacheService a save request for its download cache.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;
import android.content.Intent;

/**
 * What the app does when it comes to the foreground or leaves it.
 */
final class AppLifecycleHooks {
    static boolean inForeground;

    private AppLifecycleHooks() {
    }

    static void onForeground() {
        inForeground = true;
    }

    static void onBackground(Context context) {
        inForeground = false;
        // Leaving the app writes the download cache's index, if it changed.
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.SAVE_CACHE",
                null, context, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.ONLY_IF_CHANGED", true);
        // The request goes through the context the caller passes in, because the hooks keep no
        // context of their own.
        context.startService(intent);
    }
}
