package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio620179PlaylistTest {
    private Harness harness;

    @Before
    public void start() {
        harness = new Harness();
        Harness.requests.clear();
    }

    @After
    public void serverBackUp() {
        Harness.setServerUp(true);
    }

    private static int rows(Audio620179 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static MenuItem refresh(Audio620179 screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstOpenExpandsTheFeedAndSavesTheList() {
        Audio620179 screen = Robolectric.buildActivity(Audio620179.class).setup().get();
        assertTrue(harness.runNextService());
        assertTrue(refresh(screen).isActionViewExpanded());
        harness.runServices();
        assertFalse(refresh(screen).isActionViewExpanded());
        assertEquals(5, rows(screen));
        assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(4)).title);
        assertTrue(screen.getFileStreamPath("Audio620179_playlist.json").isFile());
    }

    @Test
    public void aReopenWithinADayLoadsTheSavedListAndRefreshFetchesAgain() {
        ActivityController<Audio620179> first = Robolectric.buildActivity(Audio620179.class).setup();
        harness.runServices();
        first.pause().stop().destroy();
        harness.runServices();

        Harness.setServerUp(false);
        Audio620179 screen = Robolectric.buildActivity(Audio620179.class).setup().get();
        harness.runServices();
        assertEquals(5, rows(screen));
        assertEquals(1, (int) Harness.requests.get("/feed.xml"));

        Harness.setServerUp(true);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        harness.runServices();
        assertEquals(2, (int) Harness.requests.get("/feed.xml"));
        assertEquals(5, rows(screen));
    }

    @Test
    public void aFeedServerDownStopsTheSpinner() {
        Harness.setServerUp(false);
        Audio620179 screen = Robolectric.buildActivity(Audio620179.class).setup().get();
        harness.runServices();
        assertFalse(refresh(screen).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio620179_PlaylistManager.getStatus(screen));
        assertEquals(null, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
    }
}
