/*
 * Runs the shared screen-job tests from AudioScreenJobsTest under Robolectric, bound to
 * Audio620218 through the two overridden hooks below.
 */
package com.mivorio.dev900778.app1067547;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620218JobsTest extends AudioScreenJobsTest<Audio620218> {
    @Override
    Class<Audio620218> screenClass() {
        return Audio620218.class;
    }

    @Override
    String title() {
        // Distinct from the Audio620219 title "Evening Tones".
        return "Evening Sounds";
    }
}
