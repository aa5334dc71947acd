package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio620179TrackInfoTest {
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

    @After
    public void serverBackUp() {
        Harness.setServerUp(true);
    }

    private Dialog showTrackInfo(int row) {
        harness.chooseFromRowMenu((RecyclerView) screen.findViewById(R.id.recycler), row, "Track info");
        harness.idle();
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTags() throws IOException {
        long offset = screen.getAssets().openFd("tone_a.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = showTrackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Ada", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A packaged tone", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aWebTrackShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                screen.getString(R.string.sample_http_track_url), new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bea");

        Dialog dialog = showTrackInfo(1);
        assertEquals("Tone B", text(dialog, R.id.title_text));
        assertEquals("Bea", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() {
        Dialog dialog = showTrackInfo(2);
        String br = System.getProperty("line.separator");
        assertEquals("Stub Radio" + br + br + "Stub Radio - Evening Song", text(dialog, R.id.title_text));
        assertEquals("On the air" + br + "Listeners: 3 (9 unique)" + br + "Peak listeners: 12" + br
                + "Maximum listeners: 100" + br + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseServerIsDownShowsItsOwnDetailsAndIsNotAskedAgain() {
        Harness.setServerUp(false);
        Dialog dialog = showTrackInfo(2);
        assertTrue(dialog.isShowing());
        assertEquals("Stub Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(screen.getString(R.string.sample_stream_url), screen.lastBadHtml);
        dialog.dismiss();

        Harness.setServerUp(true);
        dialog = showTrackInfo(2);
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void theOpenDialogSurvivesRecreation() {
        showTrackInfo(2);
        controller.recreate();
        screen = controller.get();
        harness.runServices();
        // The framework shows the saved managed dialog again; Robolectric's showDialog keeps no
        // such record, so the test shows it as the framework would.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("On the air"));
        assertFalse(screen.isFinishing());
    }
}
