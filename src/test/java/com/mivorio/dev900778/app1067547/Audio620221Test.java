/*
 * Tests Audio620221 on its own: the playlist lifecycle as seen through the manager's saved status,
 * playback of a tapped row, track info from a row's long-press menu, and the cancel and load error
 * statuses. Screens are opened through Harness.openFromLauncher. The main looper is then advanced
 * so the rows exist before a test touches them. Audio620221_PlaylistManager.readStatus reads the
 * status back. It is SAVED after the feed has been expanded and written, and FRESH after a later
 * screen loads that file.
 */
package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio620221Test {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own Harness and none of
     * its state is carried over.
     */
    private final Harness harness = new Harness();

    /** Opens the screen from the launcher and lets its playlist manager do its work. */
    private Audio620221 open() {
        Audio620221 screen = harness.openFromLauncher(Audio620221.class, "Tones and Talk");
        // The rows are laid out on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private static RecyclerView rows(Audio620221 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Chooses "Track info" from a row's menu; the dialog that shows the info. */
    private Dialog trackInfo(Audio620221 screen, int row) {
        // Scrolling and then idling lays the row out, so findViewHolderForAdapterPosition returns
        // a holder even for rows that start off screen.
        rows(screen).scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows(screen).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the long press opened the row menu with "Track info" as entry 0 before that
        // entry is clicked.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Idling lets the lookup finish, so the latest dialog is the info dialog and not the menu.
        harness.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Reads a text view of a dialog by its id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstOpenExpandsTheFeedAndSavesItRefreshExpandsAgainAndTheFileLoads() {
        Audio620221 screen = open();
        // Tone C, Web Tone, Night Radio, then the feed's two episodes.
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        assertEquals("Episode 2", ((PlaylistAdapter) rows(screen).getAdapter()).getItem(4).toString());
        // The first open found no saved file, so expanding the feed both filled the rows and wrote
        // this file.
        assertTrue(screen.getFileStreamPath("Audio620221_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio620221_PlaylistManager.readStatus(screen));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Refresh queues the manager's EXPAND action as a service; it is peeked before
        // runServices, while the intent is still waiting.
        assertTrue(shadowOf(screen.getApplication()).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        harness.runServices();
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio620221_PlaylistManager.readStatus(screen));

        // Opened again, the screen loads the saved file.
        Audio620221 again = Robolectric.buildActivity(Audio620221.class).setup().get();
        harness.runServices();
        assertEquals(PlaylistStatus.FRESH, Audio620221_PlaylistManager.readStatus(again));
        assertEquals(5, rows(again).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlays() {
        Audio620221 screen = open();
        // The web tone: under the JVM, MediaPlayer can't take an asset's file descriptor.
        rows(screen).getChildAt(1).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Web Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // A stream that fails to open shows its error text.
        AudioItem stream = (AudioItem) ((PlaylistAdapter) rows(screen).getAdapter()).getItem(2);
        // Makes the player throw when given this stream's URI. The title line then shows the track
        // title, a colon and the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream.uri), new IOException("No such file"));
        // Calls the screen's item handler for row 2 directly rather than clicking a laid-out view.
        screen.onItemClick(2);
        harness.runServices();
        assertEquals(stream.title + ": No such file", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsForAStreamAndAFileAndReportsFailures() {
        Audio620221 screen = open();
        Dialog info = trackInfo(screen, 2);
        assertTrue(text(info, R.id.title_text).endsWith("Stub Radio - Evening Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
        // Dismissed so that only the next lookup's dialog is open when row 1 is asked for.
        info.dismiss();

        // A track on the web is read by FileMetadataTask. (An asset's descriptor can't be closed
        // under the JVM without java.io opened to Robolectric.)
        assertEquals("Web Tone", text(trackInfo(screen, 1), R.id.title_text));

        // The spinner without an item to look up reports the failure.
        screen.showDialog(3);
        // Idles so the failed lookup's toast is posted before it is read.
        harness.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledExpandAndAnUnreadableSavedListReportTheirOwnStatus() throws IOException {
        Audio620221 screen = open();
        // The list keeps collecting ERROR statuses after this call, so it must be taken before the
        // cancelled expand.
        List<String> errors = harness.managerStatuses(Audio620221.class, "ERROR");
        harness.expandAfterCancel(Audio620221.class);
        assertEquals(Collections.singletonList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);

        // A lone brace is unreadable JSON, so the next screen's load reports ERROR_LOADING.
        Files.write(screen.getFileStreamPath("Audio620221_playlist.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        List<String> notLoaded = harness.managerStatuses(Audio620221.class, "PLAYLIST_NOT_LOADED");
        Robolectric.buildActivity(Audio620221.class).setup();
        harness.runServices();
        assertEquals(Collections.singletonList(PlaylistStatus.ERROR_LOADING.name()), notLoaded);
    }
}
