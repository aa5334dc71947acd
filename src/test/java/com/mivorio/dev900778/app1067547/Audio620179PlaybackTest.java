package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio620179PlaybackTest {
    private Harness harness;
    private ActivityController<Audio620179> controller;
    private Audio620179 screen;

    @Before
    public void open() {
        harness = new Harness();
        controller = Robolectric.buildActivity(Audio620179.class).setup();
        screen = controller.get();
        harness.runServices();
    }

    private void tapRow(int index) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.getChildAt(index).performClick();
        harness.runServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        harness.runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        tapRow(0);
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertNotEquals("0:00", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void pauseResumeSkipSeekAndStop() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(harness.audioService.isPaused());
        click(R.id.play);
        assertTrue(harness.audioService.isPlaying());

        click(R.id.next);
        assertEquals("Tone B", harness.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", harness.audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        harness.idle();
        assertEquals(3000, harness.audioService.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        harness.runServices();
        assertTrue(harness.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesToastAndLastAcrossRestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio620179.class).setup().get();
        harness.runServices();
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatOneKeepsTheTrackAndRepeatOffStopsAfterTheLast() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        harness.runServices();
        assertEquals("Tone A", harness.audioService.getCurrentItem().title);
        assertTrue(harness.audioService.isPlaying());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        int last = rows.getAdapter().getItemCount() - 1;
        rows.scrollToPosition(last);
        harness.idle();
        screen.onItemClick(last);
        harness.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        harness.runServices();
        assertTrue(harness.audioService.isStopped());
    }

    @Test
    public void sharesTheNowPlayingTextAndARow() {
        tapRow(0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        harness.chooseFromRowMenu((RecyclerView) screen.findViewById(R.id.recycler), 1, "Share");
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone B " + screen.getString(R.string.sample_http_track_url),
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerErrorReachesTheScreen() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen.getString(R.string.sample_http_track_url)),
                new IOException("No such file"));
        tapRow(1);
        assertFalse(harness.audioService.isPlaying());
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("No such file"));
    }
}
