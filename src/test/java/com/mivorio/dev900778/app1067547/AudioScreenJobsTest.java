/*
 * Shared tests that each screen's test inherits, run on a screen of screenClass() launched from
 * the launcher entry named title(). Every test starts in open() and ends in serverBackUp().
 * Between them, tests hold downloads with Harness.hold or take the stub server down, and
 * serverBackUp() releases the held downloads and puts the server back up. Rows are addressed by
 * position through ASSET, WEB and STREAM. The helpers drive the UI, then run the started services
 * or idle the main looper, so the screen shows the outcome before anything is asserted. restart()
 * and the playlist tests close a screen and launch a new one, to check what is kept across
 * launches.
 */
package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The jobs of an audio screen, from the app's start: its list, playback, track info, ringtones,
 * its expandable playlist and the download cache. Each screen's test runs them on that screen,
 * whose tracks are, in order, a packaged asset, a web track, a live stream and a feed's episodes.
 */
public abstract class AudioScreenJobsTest<T extends MivorioActivity> {
    /**
     * Positions of the three fixed tracks in the list; the feed's episodes follow them, the last
     * one at index 4.
     */
    private static final int ASSET = 0;
    private static final int WEB = 1;
    private static final int STREAM = 2;
    /**
     * The platform line separator, which the info dialog puts between the lines of its texts.
     */
    private static final String BR = System.getProperty("line.separator");

    /**
     * Replaced in open() and again in theCacheIndexSurvivesARestart; the helpers read the field,
     * so they use the current instance.
     */
    Harness harness;
    /**
     * restart() and the reopening tests replace this together with screen, so the two always refer
     * to the same activity.
     */
    ActivityController<T> controller;
    T screen;
    /**
     * The web track's URL, read from resources. The download cache and the player's data source
     * are both keyed by it.
     */
    String webTrack;

    /**
     * Each screen's test implements this to pick the activity that these tests run on.
     */
    abstract Class<T> screenClass();

    /** The screen's title in the launcher and its toolbar. */
    abstract String title();

    @Before
    public void open() {
        harness = new Harness();
        // Harness.requests is static and counts requests per path, so it is cleared here. The feed
        // counts asserted later therefore start with this test's own launch.
        Harness.requests.clear();
        // Mounted storage is the starting state; refusesALiveStreamAndMissingStorage removes it to
        // test the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = harness.launch(screenClass(), title());
        screen = controller.get();
        webTrack = screen.getString(R.string.sample_http_track_url);
    }

    @After
    public void serverBackUp() {
        // Releases any path held with Harness.hold, then puts the server back up so the next test
        // starts with it reachable.
        Harness.release();
        Harness.setServerUp(true);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem track(int index) {
        return (AudioItem) ((PlaylistAdapter) rows().getAdapter()).getItem(index);
    }

    private void tapRow(int index) {
        // Scrolls and idles first, so rows off screen, such as row 4, have a view holder to click.
        rows().scrollToPosition(index);
        harness.idle();
        rows().findViewHolderForAdapterPosition(index).itemView.performClick();
        // Running services lets the audio service act on the play request before the caller
        // asserts.
        harness.runServices();
    }

    private void choose(int row, String entry) {
        harness.chooseFromRowMenu(rows(), row, entry);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void restart() {
        // Tears the screen down fully and runs its services before relaunching, so whatever the
        // screen keeps across launches is written first. Shuffle and repeat modes are one example.
        controller.pause().stop().destroy();
        harness.runServices();
        controller = harness.launch(screenClass(), title());
        screen = controller.get();
    }

    // The screen and its list

    @Test
    public void opensWithItsTracksAndGoesUpToTheLauncher() {
        assertEquals(title(), screen.getSupportActionBar().getTitle());
        assertTrue(screen.findViewById(R.id.music_controls).isShown());
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Episode 2", track(4).title);

        // A long press opens the row menu as a platform AlertDialog. The other dialogs in these
        // tests are the support-library AlertDialog.
        rows().getChildAt(0).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());

        // Selecting home, the toolbar's up button, must start the launcher and finish this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // Playback

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        tapRow(ASSET);
        assertTrue(harness.audioService.isPlaying());
        assertEquals(track(ASSET).title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Two seconds of main-looper time let the progress updates run. The asset lasts five
        // seconds, so the total reads 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertNotEquals("0:00", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void pauseResumeSkipSeekAndStop() {
        tapRow(ASSET);
        click(R.id.pause);
        assertTrue(harness.audioService.isPaused());
        click(R.id.play);
        assertTrue(harness.audioService.isPlaying());

        click(R.id.next);
        assertEquals(track(WEB).title, harness.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(track(ASSET).title, harness.audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 3000 ms. The service
        // seeks there and the current time then shows 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        harness.idle();
        assertEquals(3000, harness.audioService.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Stop is a menu item, not a control button; afterwards the play button shows again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.runServices();
        assertTrue(harness.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesToastAndLastAcrossRestart() {
        // Each tap moves the indicator to its next state and announces it with a toast. Repeat
        // goes from off to one track, then to all tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The modes chosen before the restart must still be set on the new screen.
        restart();
        // The menu's check marks are set in onPrepareOptionsMenu, so it is called by hand before
        // they are read.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Turning both modes off from the menu puts the indicators back at the start of their
        // cycles, so the same taps give the same first toasts.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatOneKeepsTheTrackAndRepeatOffStopsAfterTheLast() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tapRow(ASSET);
        // Six seconds pass the end of the five-second asset. With repeat one, the same track is
        // playing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        harness.runServices();
        assertEquals(track(ASSET).title, harness.audioService.getCurrentItem().title);
        assertTrue(harness.audioService.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Row 4 is the last row, so with repeat off its end must leave the service stopped.
        tapRow(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        harness.runServices();
        assertTrue(harness.audioService.isStopped());
    }

    @Test
    public void sharesTheNowPlayingTextAndARow() {
        tapRow(ASSET);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share text for what is playing holds only the title. A row's share of the web track
        // below adds its URL after the title.
        assertEquals("Listening to " + track(ASSET).title, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(WEB, "Share");
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + track(WEB).title + " " + webTrack, share.getStringExtra(Intent.EXTRA_TEXT));

        // Going to the current track is checked only for showing a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPlayerErrorReachesTheScreen() {
        // Makes the web URL's data source throw. Playback then does not start, and the exception's
        // message shows in the title line.
        ShadowMediaPlayer.addException(DataSource.toDataSource(webTrack), new IOException("No such file"));
        tapRow(WEB);
        assertFalse(harness.audioService.isPlaying());
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("No such file"));
    }

    // Track info

    private Dialog showTrackInfo(int row) {
        choose(row, "Track info");
        harness.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views read as null, so assertNull below means the dialog left that field hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTags() throws IOException {
        // The retriever's metadata is registered under this key. The transform below names an
        // asset's descriptor by "asset@" plus its start offset, so the key can be built here from
        // the asset's own offset.
        String source = "asset@" + screen.getAssets().openFd(track(ASSET).uri).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = showTrackInfo(ASSET);
        assertTrue(dialog.isShowing());
        assertEquals(track(ASSET).title, text(dialog, R.id.title_text));
        assertEquals("Ada", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals(track(ASSET).description, text(dialog, R.id.description_text));
        // A packaged file has no server status, so the shoutcast field stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aWebTrackShowsItsTags() {
        // The web track is keyed by its URL with an empty header map, so the lookup for the web
        // row finds the artist registered here.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(webTrack, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bea");
        Dialog dialog = showTrackInfo(WEB);
        assertEquals(track(WEB).title, text(dialog, R.id.title_text));
        assertEquals("Bea", text(dialog, R.id.artist_text));
        // No year was registered for the web track, so its field stays hidden.
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() {
        Dialog dialog = showTrackInfo(STREAM);
        // The title gets the server's now-playing text after a blank line. The status field lists
        // the stub server's figures, one per line.
        assertEquals(track(STREAM).title + BR + BR + "Stub Radio - Evening Song", text(dialog, R.id.title_text));
        assertEquals("On the air" + BR + "Listeners: 3 (9 unique)" + BR + "Peak listeners: 12" + BR
                + "Maximum listeners: 100" + BR + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseServerIsDownShowsItsOwnDetailsAndIsNotAskedAgain() {
        Harness.setServerUp(false);
        Dialog dialog = showTrackInfo(STREAM);
        assertTrue(dialog.isShowing());
        // With the server down, only the item's own title is shown.
        assertEquals(track(STREAM).title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        Harness.setServerUp(true);
        dialog = showTrackInfo(STREAM);
        assertNull(text(dialog, R.id.shoutcast_text));
        // No request to /7.html is recorded, so the lookup made while the server was down was not
        // repeated once it came back.
        assertNull(Harness.requests.get("/7.html"));
    }

    @Test
    public void theOpenDialogSurvivesRecreation() {
        showTrackInfo(STREAM);
        // Recreation replaces the activity, so screen must be read from the controller again.
        controller.recreate();
        screen = controller.get();
        harness.runServices();
        // The framework shows the saved managed dialog again; Robolectric's showDialog keeps no
        // such record, so the test shows it as the framework would.
        screen.showDialog(2);
        // Id 2 is the info dialog. After recreation it must show again with the stream's status.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("On the air"));
    }

    @Test
    public void aSpinnerRestoredBeforeTheListHasLoadedStillLooksUpTheAsset() {
        // The asset's lookup is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(ASSET, "Track info");
        controller.recreate();
        screen = controller.get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As the framework shows the saved spinner again, before the manager hands back the list.
        screen.showDialog(3);
        // Running services hands the list back to the screen; the asset's title in the dialog
        // shows the spinner waited for it and then looked up the asset.
        harness.runServices();
        assertEquals(track(ASSET).title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aLookupLeftWithNothingToLookUpTakesTheSpinnerAway() {
        // As the framework shows a saved spinner again after its lookup had ended.
        screen.showDialog(3);
        harness.idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // The screen may answer with an alert dialog, whose positive button is pressed. Either
        // way, no dialog with id 3 may remain.
        if (shown instanceof AlertDialog) {
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            harness.idle();
        }
        assertNull(shadowOf(screen).getDialogById(3));
    }

    // Ringtone, notification and alarm sounds

    /** The user's answer on the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid, which is what the user's answer on
        // that settings screen changes.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultSound(int type) {
        // Fails the test if no default of that type has been set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        assertNotNull(uri);
        return uri;
    }

    @Test
    public void eachEntryMakesThePackagedTrackThatDefaultSound() throws IOException {
        allowWriteSettings(true);
        // Writing the sound out needs external storage as well as the settings op.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(ASSET, "Set as ringtone");
        choose(ASSET, "Set as notification sound");
        choose(ASSET, "Set as alarm sound");

        Uri ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
        Uri notification = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
        Uri alarm = defaultSound(RingtoneManager.TYPE_ALARM);
        // Each default points into the media store, the three are different entries, and the
        // alarm's content can be read.
        assertTrue(ringtone.toString().startsWith("content://media/"));
        assertTrue(!ringtone.equals(notification) && !notification.equals(alarm));
        assertTrue(screen.getContentResolver().openInputStream(alarm).read() != -1);
    }

    @Test
    public void thePermissionRoundTripResumesTheRequest() {
        allowWriteSettings(false);
        choose(ASSET, "Set as alarm sound");
        // Without the settings op, the screen asks first with a dialog. Its positive button opens
        // the system settings screen for a result.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // The user comes back with RESULT_CANCELED, but the op is now allowed, so the screen goes
        // on to ask for storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers the storage request with a grant under the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        harness.runServices();
        // defaultSound asserts non-null, so this passes only if the resumed request set the alarm
        // sound.
        defaultSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        allowWriteSettings(true);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A live stream has no file to copy, so setting it as a sound is refused with a toast.
        choose(STREAM, "Set as ringtone");
        assertEquals("A live stream can't be the ringtone", ShadowToast.getTextOfLatestToast());

        // Removed storage turns the notification request into a toast instead of a write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(ASSET, "Set as notification sound");
        assertEquals("There is no storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
    }

    // The expandable playlist

    private MenuItem refresh() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private String managerStatus() {
        // The manager keeps its state in a private preferences file named after the screen class,
        // under the key STATUS.
        return screen.getSharedPreferences("com.mivorio.dev900778.app1067547." + screenClass().getSimpleName()
                + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void firstOpenExpandsTheFeedAndSavesTheList() {
        // Deleting the saved file after the screen has closed makes the next launch a first open.
        controller.pause().stop().destroy();
        harness.runServices();
        screen.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").delete();

        controller = harness.launch(screenClass(), title());
        screen = controller.get();
        // The refresh item is already collapsed when the launch returns, so the expansion finished
        // during the launch.
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(5, rows().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").isFile());
        // Two feed requests: one from the launch in open() and one from this launch.
        assertEquals(2, (int) Harness.requests.get("/feed.xml"));
    }

    @Test
    public void aReopenWithinADayLoadsTheSavedListAndRefreshFetchesAgain() {
        // With the server down, the reopened screen still shows five rows from the saved file, and
        // the feed count stays at the one request from open().
        Harness.setServerUp(false);
        restart();
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals(1, (int) Harness.requests.get("/feed.xml"));

        Harness.setServerUp(true);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item shows its action view while the expand is queued, and collapses once
        // runServices has run it.
        assertTrue(refresh().isActionViewExpanded());
        harness.runServices();
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(2, (int) Harness.requests.get("/feed.xml"));
        assertEquals(5, rows().getAdapter().getItemCount());
    }

    @Test
    public void aFeedServerDownStopsTheSpinner() {
        Harness.setServerUp(false);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.runServices();
        assertFalse(refresh().isActionViewExpanded());
        // A failed expand collapses the spinner, records ERROR_EXPANDING and keeps the five rows
        // already shown.
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), managerStatus());
        assertEquals(5, rows().getAdapter().getItemCount());
    }

    @Test
    public void anExpandAfterACancelReportsTheCancelOnly() {
        // The list keeps collecting ERROR statuses after this call, so it is taken before the
        // cancelled expand.
        List<String> errors = harness.managerStatuses(screenClass(), "ERROR");
        harness.expandAfterCancel(screenClass());
        assertEquals(Collections.singletonList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), managerStatus());
    }

    @Test
    public void anUnreadableSavedListIsALoadErrorAndTheFeedIsExpandedAgain() throws IOException {
        controller.pause().stop().destroy();
        harness.runServices();
        // A JSON file cut off in the middle of an array cannot be parsed. The screen reports
        // ERROR_LOADING and expands the feed again, back to five rows.
        Files.write(screen.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").toPath(),
                "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        List<String> notLoaded = harness.managerStatuses(screenClass(), "PLAYLIST_NOT_LOADED");

        controller = harness.launch(screenClass(), title());
        screen = controller.get();
        assertEquals(Collections.singletonList(PlaylistStatus.ERROR_LOADING.name()), notLoaded);
        assertEquals(5, rows().getAdapter().getItemCount());
    }

    @Test
    public void aLoadCutOffWhenTheAppClosedDoesNotKeepTheListEmpty() {
        controller.pause().stop().destroy();
        harness.runServices();
        // As a process killed while its playlist manager was loading leaves it.
        screen.getSharedPreferences("com.mivorio.dev900778.app1067547." + screenClass().getSimpleName()
                + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();

        controller = harness.launch(screenClass(), title());
        screen = controller.get();
        assertEquals(5, rows().getAdapter().getItemCount());
    }

    // The download cache

    @Test
    public void aDownloadedTrackPlaysFromItsFile() {
        choose(WEB, "Download");
        // The download finishes within choose(), so the file exists at the cache's path straight
        // away.
        assertTrue(harness.cacheService.isCached(webTrack));
        assertTrue(new File(harness.cacheService.getFilePath(webTrack)).isFile());

        choose(WEB, "Play downloaded copy");
        assertTrue(harness.audioService.isPlaying());
        // isStreaming is false, so the player used the cached file rather than the URL.
        assertFalse(harness.audioService.isStreaming());
    }

    @Test
    public void downloadAndPlayInOneStep() {
        choose(WEB, "Download and play");
        assertTrue(harness.audioService.isPlaying());
        assertEquals(track(WEB).title, harness.audioService.getCurrentItem().title);
        assertFalse(harness.audioService.isStreaming());
    }

    @Test
    public void aDownloadUnderWayCanBeCancelled() {
        // Holding this path keeps the download in DOWNLOADING until Harness.release.
        Harness.hold("/audio/tone_b.wav");
        choose(WEB, "Download");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, harness.cacheService.getCacheItem(webTrack).status);

        choose(WEB, "Cancel download");
        Harness.release();
        harness.runServices();
        assertEquals(CacheItem.CacheStatus.CANCELLED, harness.cacheService.getCacheItem(webTrack).status);
        assertFalse(harness.cacheService.isCached(webTrack));
        assertFalse(new File(harness.cacheService.getFilePath(webTrack)).exists());

        // A cancel with no details cancels whatever is downloading.
        Harness.hold("/audio/tone_b.wav");
        choose(WEB, "Download");
        // A cancel intent with no data: it names no track, yet the held download still ends
        // CANCELLED.
        screen.startService(new Intent(FileDownloader.ACTION_CANCEL, null, screen, FileDownloader.class));
        Harness.release();
        harness.runServices();
        assertEquals(CacheItem.CacheStatus.CANCELLED, harness.cacheService.getCacheItem(webTrack).status);
    }

    @Test
    public void aDownloadCancelledAfterAnotherCacheIsChosenStillEnds() {
        Harness.hold("/audio/tone_b.wav");
        choose(WEB, "Download");
        // Cancels the download, then switches the cache file while the download is still held.
        // After the release, the service must still leave the foreground.
        harness.cacheService.cancelDownload(webTrack);
        harness.cacheService.selectCache("other_cache.dat");
        Harness.release();
        harness.runServices();
        assertTrue(shadowOf(harness.cacheService).isForegroundStopped());
    }

    /** Leaves the app after a change, so the cache starts to save its index; the saver's intent, not yet run. */
    private Intent startSavingTheIndex() throws InterruptedException {
        choose(WEB, "Download");
        // Changes are told apart from saves by the wall clock.
        Thread.sleep(10);
        // PAUSED, set after the sleep, is newer than any save, so going to the background starts a
        // save.
        harness.cacheService.setStatus(webTrack, CacheItem.CacheStatus.PAUSED);
        AppLifecycleHooks.onBackground(screen);
        // Runs only the next service, so the saver's own intent is left queued and is returned to
        // the caller unrun.
        harness.runNextService();
        return shadowOf(screen.getApplication()).getNextStartedService();
    }

    private static void runSaver(Intent save) {
        // Runs the saver's work directly on the test thread rather than through the service queue.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
    }

    private CacheItem.CacheStatus savedStatus() throws IOException {
        // Reads the index file back from storage, so the status is what was saved, not what the
        // service holds.
        return AudioCacheMap.readFrom(screen.getFileStreamPath("audio_cache.dat")).getStatus(webTrack);
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavedIsSavedWhenTheAppIsLeftAgain() throws Exception {
        runSaver(startSavingTheIndex());
        // The track stops before the saver's answer arrives.
        Thread.sleep(10);
        // This change comes after the saver has run. Idling delivers the saver's answer, and the
        // file must still hold PAUSED.
        harness.cacheService.setStatus(webTrack, CacheItem.CacheStatus.STOPPED);
        harness.idle();
        assertEquals(CacheItem.CacheStatus.PAUSED, savedStatus());

        // Leaving the app again must save the newer STOPPED status.
        AppLifecycleHooks.onBackground(screen);
        harness.runServices();
        assertEquals(CacheItem.CacheStatus.STOPPED, savedStatus());
    }

    @Test
    public void aLoadOfTheIndexBeingSavedWaitsForTheSave() throws Exception {
        Intent save = startSavingTheIndex();
        // A LOAD_CACHE sent while a save is pending starts no service. After the saver runs, the
        // load reads PAUSED back.
        harness.cacheService.onStartCommand(new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.LOAD_CACHE",
                null, screen, AudioCacheService.class), 0, 1);
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());

        runSaver(save);
        harness.runServices();
        assertEquals(CacheItem.CacheStatus.PAUSED, savedStatus());
        assertEquals(CacheItem.CacheStatus.PAUSED, harness.cacheService.getCacheItem(webTrack).status);
    }

    @Test
    public void aCachedCopyCanBeRemovedAndThePlayingTrackRewound() {
        choose(WEB, "Download");
        String path = harness.cacheService.getFilePath(webTrack);
        choose(WEB, "Remove download");
        assertFalse(harness.cacheService.isCached(webTrack));
        assertFalse(new File(path).exists());

        tapRow(ASSET);
        // Plays for two seconds so that the rewind has something to undo; the position must then
        // be under one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(ASSET, "Rewind");
        assertTrue(harness.audioService.getCurrentPosition() < 1000);
    }

    @Test
    public void theCacheIndexSurvivesARestart() {
        choose(WEB, "Download");
        controller.pause().stop().destroy();
        harness.runServices();

        // With a new Harness, the cached flag must come from the index read back at launch.
        harness = new Harness();
        controller = harness.launch(screenClass(), title());
        assertTrue(harness.cacheService.isCached(webTrack));
    }

    @Test
    public void aFailedDownloadReportsItsErrorAndCachesNothing() {
        List<String> errors = new ArrayList<>();
        IntentFilter errorFilter = new IntentFilter("com.mivorio.dev900778.app1067547.AudioCache.broadcast.ERROR");
        // The filter carries the default category so that it matches the cache's error broadcasts,
        // which the test expects to collect.
        errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE"));
            }
        }, errorFilter);

        Harness.setServerUp(false);
        choose(WEB, "Download");
        assertEquals(CacheItem.CacheStatus.ERROR, harness.cacheService.getCacheItem(webTrack).status);
        assertFalse(harness.cacheService.isCached(webTrack));
        // The failed download must send exactly one error broadcast.
        assertEquals(1, errors.size());
    }
}
