/*
 * Builds a Harness only for its constructor's work: statics cleared, services bound and the server
 * up on PORT. It then sets up the launcher and prints its title and each row of its list, reading
 * the list as the content view's first child, as Harness.launch does.
 */
package com.mivorio.dev900778.app1067547;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app under Robolectric, with the stand-in server of
 * stubs/www, at its launcher and prints what that screen shows. Not a test (surefire's default
 * names leave it out); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        new Harness();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println(launcher.getTitle());
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
