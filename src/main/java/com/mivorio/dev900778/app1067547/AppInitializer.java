/*
 * Hooks the application's foreground-change reporting: initialize stores a reference to
 * MivorioApplication.onForegroundChanged in the application's static foregroundListener field.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Start-up work that needs MivorioApplication.getAppContext().
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void initialize() {
        // The application reports foreground changes through this listener.
        MivorioApplication.foregroundListener = MivorioApplication::onForegroundChanged;
    }
}
