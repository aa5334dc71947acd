package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio620219Test {
    private Harness harness;
    private Audio620219 screen;
    private RecyclerView rows;

    /** Opens the screen the way a user does: its title in the launcher. */
    @Before
    public void openFromTheLauncher() {
        harness = new Harness();
        screen = harness.openFromLauncher(Audio620219.class, "Evening Tones");
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row of a track, scrolled into view: the list shows only a few rows at a time. */
    private View row(int index) {
        rows.scrollToPosition(index);
        harness.idle();
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses a row and chooses "Track info" from its menu. */
    private Dialog showTrackInfo(int index) {
        row(index).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, menu.getAdapter().getItemId(0));
        harness.runServices();
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void listsItsTracksWithTheFeedExpanded() {
        assertEquals("Evening Tones", screen.getSupportActionBar().getTitle());
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Tone C", rowTitle(0));
        assertEquals("Evening Radio", rowTitle(2));
        assertEquals("Episode 1", rowTitle(3));
        assertEquals("Episode 2", rowTitle(4));
    }

    @Test
    public void aTappedRowPlays() {
        row(1).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Web Tone", harness.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsServerStatusInTheTrackInfo() {
        Dialog dialog = showTrackInfo(2);
        assertTrue(dialog.isShowing());
        String br = System.getProperty("line.separator");
        assertEquals("Evening Radio" + br + br + "Stub Radio - Evening Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("On the air" + br + "Listeners: 3 (9 unique)"));
        assertEquals("The live evening stream", text(dialog, R.id.description_text));
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.pendingItem);
        assertNull(screen.pendingTask);
    }

    @Test
    public void aWebTrackShowsItsOwnDetailsWhenItHasNoTags() {
        Dialog dialog = showTrackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Web Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A tone from the web server", text(dialog, R.id.description_text));
        assertNull(screen.pendingTask);
    }
}
