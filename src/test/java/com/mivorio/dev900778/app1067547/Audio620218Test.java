package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio620218Test {
    private final Harness harness = new Harness();

    /** Opens the screen from its launcher row and lets the manager expand its playlist. */
    private Audio620218 openFromLauncher() {
        return harness.openFromLauncher(Audio620218.class, "Evening Sounds");
    }

    private static RecyclerView rows(Audio620218 screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    @Test
    public void opensFromLauncherAndListsExpandedTracks() {
        Audio620218 screen = openFromLauncher();

        assertEquals("Evening Sounds", screen.getSupportActionBar().getTitle());
        RecyclerView rows = rows(screen);
        // The feed entry is expanded into its two episodes.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Low Tone", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) rows.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappedRowPlays() {
        Audio620218 screen = openFromLauncher();

        rows(screen).getChildAt(1).performClick();
        harness.runServices();

        assertTrue(harness.audioService.isPlaying());
        assertEquals("Web Tone", harness.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfLiveStreamShowsItsStatusPage() {
        Audio620218 screen = openFromLauncher();

        rows(screen).getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        harness.runServices();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String eol = System.getProperty("line.separator");
        assertEquals("Night Radio" + eol + eol + "Stub Radio - Evening Song",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("On the air"));
    }
}
