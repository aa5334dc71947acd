/*
 * Runs the shared screen-job tests from AudioScreenJobsTest under Robolectric, bound to
 * Audio620214 through the two overridden hooks below.
 */
package com.mivorio.dev900778.app1067547;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620214JobsTest extends AudioScreenJobsTest<Audio620214> {
    @Override
    Class<Audio620214> screenClass() {
        return Audio620214.class;
    }

    @Override
    String title() {
        // The title string this screen supplies to the inherited tests.
        return "Tones and Radio";
    }
}
