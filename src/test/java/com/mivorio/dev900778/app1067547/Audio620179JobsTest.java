/*
 * Runs every shared audio-screen test on Audio620179, launched from the launcher row and titled
 * "Sample Tracks".
 */
package com.mivorio.dev900778.app1067547;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620179JobsTest extends AudioScreenJobsTest<Audio620179> {
    @Override
    Class<Audio620179> screenClass() {
        return Audio620179.class;
    }

    @Override
    String title() {
        return "Sample Tracks";
    }
}
