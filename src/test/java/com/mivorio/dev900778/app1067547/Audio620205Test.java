package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio620205Test {
    private final Harness harness = new Harness();

    /** Opens the screen the way a user does, from its row in the launcher, and lets the services run. */
    private Audio620205 open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("More Tracks", list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Audio620205 screen = Robolectric.buildActivity(Audio620205.class, intent).setup().get();
        harness.runServices();
        return screen;
    }

    private static RecyclerView rows(Audio620205 screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    @Test
    public void opensFromTheLauncherAndListsTheExpandedTracks() {
        Audio620205 screen = open();
        assertEquals("More Tracks", screen.getSupportActionBar().getTitle());
        RecyclerView rows = rows(screen);
        // Tone C, Tone B, the live stream, and the feed's two episodes in place of the feed.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Episode 1", ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(3)).title);
    }

    @Test
    public void aTappedRowPlays() {
        Audio620205 screen = open();
        // The track on the web: a packaged one can't be opened by the player under Robolectric.
        rows(screen).getChildAt(1).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Tone B on the web", harness.audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        Audio620205 screen = open();
        rows(screen).getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        harness.runServices();

        // The status page came back through the screen's download listener.
        assertTrue(screen.showingTrackInfo);
        assertNull(screen.pendingTrackItem);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertTrue(title.getText().toString().endsWith("Stub Radio - Evening Song"));
        assertTrue(screen.trackInfoShoutcast.startsWith("On the air"));
    }
}
