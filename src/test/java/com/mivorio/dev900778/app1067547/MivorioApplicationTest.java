/*
 * Checks that the application sets its static context and foreground listener at startup, and that
 * starting a plain Activity sets AppLifecycleHooks.inForeground to true while stopping it sets it
 * back to false.
 */
package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    @Test
    public void startsAndTracksForeground() {
        assertNotNull(MivorioApplication.getAppContext());
        assertNotNull(MivorioApplication.foregroundListener);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(AppLifecycleHooks.inForeground);
        controller.stop();
        assertFalse(AppLifecycleHooks.inForeground);
    }
}
