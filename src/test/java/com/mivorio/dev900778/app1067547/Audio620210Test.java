/*
 * Tests Audio620210 beyond the shared jobs: starting it from the launcher, playing a tapped row,
 * refreshing its saved feed, showing track info, and reporting cancel and load statuses. Each test
 * calls open() first. open() builds a fresh Harness, clicks the screen's launcher row and builds
 * the screen from the intent that click started. It then runs the started services, so the
 * playlist manager's first work is done before any assertion. Two tests take the stub server down,
 * so it is always put back up after each test.
 */
package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio620210Test {
    /**
     * Created anew by open(), so every helper that uses it needs open() to have run first.
     */
    private Harness harness;

    /** Opens the screen from the launcher; its first LOAD finds no file, so the feed is expanded. */
    private Audio620210 open() {
        harness = new Harness();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's content view holds its list as the first child; every row whose item
        // equals the screen's label is clicked.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Radio and Podcast".equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // The intent comes from the launcher's click rather than being built here, so the
        // launcher's wiring is exercised too.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Audio620210 screen = Robolectric.buildActivity(Audio620210.class, intent).setup().get();
        // Runs the services the screen started while being created, which is when its playlist
        // manager loads or expands the list.
        harness.runServices();
        return screen;
    }

    @After
    public void serverBackUp() {
        Harness.setServerUp(true);
    }

    private static RecyclerView rows(Audio620210 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Asks for a row's track info from its menu; the title that the info dialog shows. */
    private String trackInfo(Audio620210 screen, int row) {
        harness.chooseFromRowMenu(rows(screen), row, "Track info");
        // Reads whichever dialog was shown last, which by then must be the info dialog opened by
        // the menu choice.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATappedTrack() {
        Audio620210 screen = open();
        rows(screen).getChildAt(0).performClick();
        // The tap only sends a request to the audio service; running services lets it start
        // playing before the asserts.
        harness.runServices();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertFalse(screen.findViewById(R.id.seekbar).isShown());
    }

    @Test
    public void expandsTheFeedSavesItAndRefreshesIt() {
        Audio620210 screen = open();
        PlaylistAdapter adapter = (PlaylistAdapter) rows(screen).getAdapter();
        // Five rows, with the feed's episodes last, so "Episode 2" sits at index 4.
        assertEquals(5, adapter.getItemCount());
        assertEquals("Episode 2", ((AudioItem) adapter.getItem(4)).title);
        File saved = screen.getFileStreamPath("Audio620210_playlist.json");
        // Deleting the saved file first lets the refresh below prove that it writes the list again
        // rather than leaving an earlier save.
        assertTrue(saved.delete());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        harness.runServices();
        assertTrue(saved.exists());
        assertEquals(5, adapter.getItemCount());
    }

    @Test
    public void showsTrackInfoThroughItsHelpers() {
        Audio620210 screen = open();
        String lineBreak = System.getProperty("line.separator");
        // A stream's title is followed by two line separators and the server's now-playing text;
        // the platform separator keeps the expected string right on any OS.
        assertEquals("Evening Radio" + lineBreak + lineBreak + "Stub Radio - Evening Song", trackInfo(screen, 2));
        assertEquals("Tone C", trackInfo(screen, 0));
        assertEquals("Web Tone", trackInfo(screen, 1));
        // With its server down the stream is shown from its item, and its page is not asked for
        // again once the server is back.
        Harness.setServerUp(false);
        assertEquals("Evening Radio", trackInfo(screen, 2));
        Harness.setServerUp(true);
        assertEquals("Evening Radio", trackInfo(screen, 2));
        // A restored dialog 3 with nothing to look up reports the failure.
        screen.showDialog(3);
        // Idles so the lookup's outcome reaches the screen before the toast is read.
        harness.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledExpandAndAnUnreadableSavedListReportTheirOwnStatus() throws IOException {
        Audio620210 screen = open();
        // The returned list keeps collecting statuses after this call, so it is taken before the
        // action whose status it should record.
        List<String> errors = harness.managerStatuses(Audio620210.class, "ERROR");
        harness.expandAfterCancel(Audio620210.class);
        assertEquals(Collections.singletonList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);

        // A lone brace is unreadable JSON, so the next screen's load must report ERROR_LOADING
        // rather than show a list.
        Files.write(screen.getFileStreamPath("Audio620210_playlist.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        List<String> notLoaded = harness.managerStatuses(Audio620210.class, "PLAYLIST_NOT_LOADED");
        // A second screen built without an intent reads the damaged file when it is created.
        Robolectric.buildActivity(Audio620210.class).setup();
        harness.runServices();
        assertEquals(Collections.singletonList(PlaylistStatus.ERROR_LOADING.name()), notLoaded);
    }
}
