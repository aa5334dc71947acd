package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio620214Test {
    private final Harness harness = new Harness();

    /** Opens the screen from the launcher and lets the playlist manager load and expand its list. */
    private Audio620214 openScreen() {
        return harness.openFromLauncher(Audio620214.class, "Tones and Radio");
    }

    private static RecyclerView rows(Audio620214 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Chooses "Track info" in the row menu of the track at index. */
    private Dialog trackInfo(Audio620214 screen, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        harness.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndListsTheExpandedFeed() {
        Audio620214 screen = openScreen();
        assertEquals("Tones and Radio", screen.getSupportActionBar().getTitle());
        RecyclerView rows = rows(screen);
        // The feed entry is replaced by its two episodes.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Tone C", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(4)).title);
    }

    @Test
    public void aTappedRowPlays() {
        Audio620214 screen = openScreen();
        rows(screen).getChildAt(1).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Web Tone", harness.audioService.getCurrentItem().title);
        assertTrue(screen.findViewById(R.id.pause).isShown());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        Audio620214 screen = openScreen();
        Dialog dialog = trackInfo(screen, 2);
        assertTrue(dialog.isShowing());
        String lineBreak = System.getProperty("line.separator");
        assertEquals("Stub Radio Live" + lineBreak + lineBreak + "Stub Radio - Evening Song",
                text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("On the air"));
    }

    @Test
    public void trackInfoOfAWebTrackShowsItsTags() {
        String uri = "http://localhost:8765/audio/tone_b.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        Audio620214 screen = openScreen();
        Dialog dialog = trackInfo(screen, 1);
        assertTrue(dialog.isShowing());
        assertEquals("Web Tone", text(dialog, R.id.title_text));
        assertEquals("Stub Band", text(dialog, R.id.artist_text));
        assertEquals("A tone fetched from the web", text(dialog, R.id.description_text));
    }
}
