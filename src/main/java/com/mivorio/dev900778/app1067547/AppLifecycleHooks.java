package com.mivorio.dev900778.app1067547;

import android.content.Context;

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
    }
}
