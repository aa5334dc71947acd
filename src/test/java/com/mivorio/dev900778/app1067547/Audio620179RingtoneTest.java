package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio620179RingtoneTest {
    private Harness harness;
    private Audio620179 screen;
    private RecyclerView rows;

    @Before
    public void open() {
        harness = new Harness();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio620179.class).setup().get();
        harness.runServices();
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String defaultSoundFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        assertNotNull(uri);
        return uri.toString();
    }

    @Test
    public void eachEntryMakesThePackagedTrackThatDefaultSound() throws IOException {
        allowWriteSettings(true);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        harness.chooseFromRowMenu(rows, 0, "Set as ringtone");
        harness.chooseFromRowMenu(rows, 0, "Set as notification sound");
        harness.chooseFromRowMenu(rows, 0, "Set as alarm sound");

        String ringtone = defaultSoundFile(RingtoneManager.TYPE_RINGTONE);
        String notification = defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION);
        String alarm = defaultSoundFile(RingtoneManager.TYPE_ALARM);
        assertTrue(ringtone.startsWith("content://media/"));
        assertTrue(!ringtone.equals(notification) && !notification.equals(alarm));
        assertTrue(screen.getContentResolver().openInputStream(Uri.parse(alarm)).read() != -1);
    }

    @Test
    public void thePermissionRoundTripResumesTheRequest() {
        allowWriteSettings(false);
        harness.chooseFromRowMenu(rows, 0, "Set as alarm sound");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        screen.onActivityResult(50, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        harness.runServices();
        defaultSoundFile(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        allowWriteSettings(true);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        harness.chooseFromRowMenu(rows, 2, "Set as ringtone");
        assertEquals("A live stream can't be the ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        harness.chooseFromRowMenu(rows, 0, "Set as notification sound");
        assertEquals("There is no storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
    }
}
