package com.mivorio.dev900778.app1067547;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads and leaves the ad container empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void initialize(Application application) {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
