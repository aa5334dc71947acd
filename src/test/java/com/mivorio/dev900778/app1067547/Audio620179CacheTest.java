package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio620179CacheTest {
    private Harness harness;
    private ActivityController<Audio620179> controller;
    private Audio620179 screen;
    private RecyclerView rows;
    private String webTrack;

    @Before
    public void open() {
        harness = new Harness();
        controller = Robolectric.buildActivity(Audio620179.class).setup();
        screen = controller.get();
        harness.runServices();
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
        webTrack = screen.getString(R.string.sample_http_track_url);
    }

    @After
    public void serverBackUp() {
        Harness.release();
        Harness.setServerUp(true);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() {
        harness.chooseFromRowMenu(rows, 1, "Download");
        assertTrue(harness.cacheService.isCached(webTrack));
        assertTrue(new File(harness.cacheService.getFilePath(webTrack)).isFile());

        harness.chooseFromRowMenu(rows, 1, "Play downloaded copy");
        assertTrue(harness.audioService.isPlaying());
        assertFalse(harness.audioService.isStreaming());
    }

    @Test
    public void downloadAndPlayInOneStep() {
        harness.chooseFromRowMenu(rows, 1, "Download and play");
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Tone B", harness.audioService.getCurrentItem().title);
        assertFalse(harness.audioService.isStreaming());
    }

    @Test
    public void aDownloadUnderWayCanBeCancelled() {
        Harness.hold("/audio/tone_b.wav");
        harness.chooseFromRowMenu(rows, 1, "Download");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, harness.cacheService.getCacheItem(webTrack).status);

        harness.chooseFromRowMenu(rows, 1, "Cancel download");
        Harness.release();
        harness.runServices();
        assertEquals(CacheItem.CacheStatus.CANCELLED, harness.cacheService.getCacheItem(webTrack).status);
        assertFalse(harness.cacheService.isCached(webTrack));
        assertFalse(new File(harness.cacheService.getFilePath(webTrack)).exists());
    }

    @Test
    public void aCachedCopyCanBeRemovedAndThePlayingTrackRewound() {
        harness.chooseFromRowMenu(rows, 1, "Download");
        String path = harness.cacheService.getFilePath(webTrack);
        harness.chooseFromRowMenu(rows, 1, "Remove download");
        assertFalse(harness.cacheService.isCached(webTrack));
        assertFalse(new File(path).exists());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        harness.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        harness.chooseFromRowMenu(rows, 0, "Rewind");
        assertTrue(harness.audioService.getCurrentPosition() < 1000);
    }

    @Test
    public void theCacheIndexSurvivesARestart() {
        harness.chooseFromRowMenu(rows, 1, "Download");
        controller.pause().stop().destroy();
        harness.runServices();

        harness = new Harness();
        Robolectric.buildActivity(Audio620179.class).setup();
        harness.runServices();
        assertTrue(harness.cacheService.isCached(webTrack));
    }

    @Test
    public void aFailedDownloadReportsItsErrorAndCachesNothing() {
        List<String> errors = new ArrayList<>();
        IntentFilter errorFilter = new IntentFilter("com.mivorio.dev900778.app1067547.AudioCache.broadcast.ERROR");
        errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE"));
            }
        }, errorFilter);

        Harness.setServerUp(false);
        harness.chooseFromRowMenu(rows, 1, "Download");
        assertEquals(CacheItem.CacheStatus.ERROR, harness.cacheService.getCacheItem(webTrack).status);
        assertFalse(harness.cacheService.isCached(webTrack));
        assertEquals(1, errors.size());
    }
}
