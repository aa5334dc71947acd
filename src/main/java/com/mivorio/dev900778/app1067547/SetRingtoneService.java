/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras named with PREFIX, then addToMediaStore copies
 * the track's bytes through copy and open into shared storage and registers them. The content URI
 * it returns becomes the system default for that type. The outcome is reported only by a local
 * broadcast whose action is PREFIX plus RINGTONE_SET or ERROR, and exceptions are logged, not
 * rethrown.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to shared storage,
 * registers it with the media store as that kind of sound and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespaces both the intent extras read here and the actions of the result broadcasts.
     */
    private static final String PREFIX = "com.mivorio.dev900778.app1067547.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below succeeds, including setting the default.
        String result = "ERROR";
        try {
            if (item == null || item.kind.isLiveStream()) {
                throw new IOException("Not a track that can be a sound: " + item);
            }
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the shared folder for its kind of sound and registers it as that kind:
     * through the media store's own file from Android 10, by its path before.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder, which matches
        // the extra's ringtone default.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the track URI's last path segment, and its extension drives the MIME
        // type guess, which may be null.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.toString());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        // From Android 10 the media store places the file from the relative path; before that, the
        // file must already exist at its stored path when it is registered, so the copy comes
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't make " + dir);
            }
            file = new File(dir, name);
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(file != null ? MediaStore.Audio.Media.getContentUriForPath(file.getPath())
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        if (file == null) {
            // The new entry is filled through the media store's own stream only after the insert
            // has created it.
            copy(item, folder, getContentResolver().openOutputStream(uri));
        }
        return uri;
    }

    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // Both streams are closed on exit, including the target passed in, so callers hand over
        // ownership of it.
        try (InputStream in = open(item, folder); OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset URIs are relative to the folder when one is given: folder sounds with uri
            // bell.ogg opens sounds/bell.ogg.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isHttp()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
