/*
 * Sets up the process at startup: installs MultiDex, stores the application context and resources
 * in static fields, and runs app-wide initializers. It counts started activities through lifecycle
 * callbacks and tells the static foregroundListener when the count goes from 0 to 1 or back to 0.
 * The static onForegroundChanged forwards such changes to AppLifecycleHooks, passing the stored
 * context for the background case.
 */
package com.mivorio.dev900778.app1067547;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    /**
     * Null until assigned from outside; the callbacks check for null before calling it.
     */
    public static ForegroundListener foregroundListener;
    public int startedActivities = 0;

    static void onForegroundChanged(boolean inForeground) {
        if (inForeground) {
            AppLifecycleHooks.onForeground();
        } else {
            AppLifecycleHooks.onBackground(appContext);
        }
    }


    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files are
        // loadable for the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities to notice when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                // Moving between activities keeps the count above 0, because the next activity
                // starts before the previous one stops.
                if (startedActivities == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                if (startedActivities == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        resources = getResources();
        // Assigned before the initializers below, so getAppContext returns it while they run; it
        // is null before onCreate.
        appContext = getApplicationContext();

        AppInitializer.initialize();

        AdManager.initialize(this);
    }
}
