package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void opensAudio620179WithItsTracksAndReturnsUp() {
        Harness harness = new Harness();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Sample Tracks", list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();

        Audio620179 screen = Robolectric.buildActivity(Audio620179.class, intent).setup().get();
        harness.runServices();
        assertEquals("Sample Tracks", screen.getSupportActionBar().getTitle());
        assertTrue(screen.findViewById(R.id.music_controls).isShown());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());

        rows.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
