/*
 * Runs every shared audio-screen test on Audio620205, launched from the launcher row and titled
 * "More Tracks".
 */
package com.mivorio.dev900778.app1067547;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620205JobsTest extends AudioScreenJobsTest<Audio620205> {
    @Override
    Class<Audio620205> screenClass() {
        return Audio620205.class;
    }

    @Override
    String title() {
        return "More Tracks";
    }
}
