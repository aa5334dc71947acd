/*
 * Runs the shared screen-job tests from AudioScreenJobsTest under Robolectric, bound to
 * Audio620219 through the two overridden hooks below.
 */
package com.mivorio.dev900778.app1067547;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio620219JobsTest extends AudioScreenJobsTest<Audio620219> {
    @Override
    Class<Audio620219> screenClass() {
        return Audio620219.class;
    }

    @Override
    String title() {
        // Distinct from the Audio620218 title "Evening Sounds".
        return "Evening Tones";
    }
}
