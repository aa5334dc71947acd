package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio620205Test {
    private final Harness harness = new Harness();

    /** Opens the screen from the launcher and lets the playlist manager load and expand its list. */
    private Audio620205 openScreen() {
        return harness.openFromLauncher(Audio620205.class, "More Tracks");
    }

    private static RecyclerView rows(Audio620205 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void opensFromTheLauncherAndListsTheExpandedTracks() {
        Audio620205 screen = openScreen();
        assertEquals("More Tracks", screen.getSupportActionBar().getTitle());
        RecyclerView rows = rows(screen);
        // Tone C, Tone B, the live stream, and the feed's two episodes in place of the feed.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Tone C", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(3)).title);
    }

    @Test
    public void aTappedRowPlays() {
        Audio620205 screen = openScreen();
        rows(screen).getChildAt(0).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Tone C", harness.audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        Audio620205 screen = openScreen();
        harness.chooseFromRowMenu(rows(screen), 2, "Track info");

        // The status page came back through the screen's download listener.
        assertTrue(screen.showingTrackInfo);
        assertNull(screen.pendingTrackItem);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertTrue(title.getText().toString().endsWith("Stub Radio - Evening Song"));
        assertTrue(screen.trackInfoShoutcast.startsWith("On the air"));
    }
}
