package com.mivorio.dev900778.app1067547;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app under Robolectric and prints what it shows.
 * Not a test (surefire's default names leave it out); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName());
    }
}
