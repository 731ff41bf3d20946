/*
 * Handles each request on the IntentService worker thread, one at a time, with the item, the asset
 * folder and the sound type read from the intent's extras. copy picks the public directory for the
 * type and streams the asset, local file or URL into it; setAsDefault then registers that file in
 * the media store and points the system default at the new row. Whatever fails, each request ends
 * with exactly one local broadcast.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that type, registers the copy with the media store and sets it as the default. The
 * outcome is broadcast locally: RINGTONE_SET, or ERROR when the track cannot be read or set.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and both broadcast actions start with this, so senders and receivers must
     * use the same full strings.
     */
    private static final String PREFIX = "com.ixlerel.dev14624.app1091379.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the sound is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and is switched only after both steps succeed, so any
        // exception leaves ERROR.
        String result = PREFIX + "ERROR";
        try {
            // Without the AUDIO_ITEM extra, item is null and the NullPointerException, a
            // RuntimeException, ends the request as ERROR as well.
            setAsDefault(copy(item, folder, type), item.title, type);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Cannot set the sound", e);
        }
        Intent broadcast = new Intent(result);
        // Every category of the intent must be in a receiver's filter, so the receivers have to
        // list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast, so only receivers in this process hear the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the shared folder for the type, under the last segment of its uri. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; a directory that cannot be made shows up as the
        // FileOutputStream's exception.
        dir.mkdirs();
        // Named after the uri's last segment, so setting the same track again, or another with the
        // same last segment, overwrites the earlier copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // An asset is opened under folder when one is given: folder sounds and uri bell.mp3 open
        // sounds/bell.mp3, an empty folder opens bell.mp3.
        if (item.isAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        else if (item.isLocalFile())
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        else
            in = new URL(item.uri).openStream();
        // in is closed in the outer finally even when creating the output file throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copied in 8 KiB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Registers file in the audio table of the media store, flagged for the chosen type only, and
     * makes the new row's content URI the system default for that type.
     */
    private void setAsDefault(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The extension is taken from the file's URI, e.g. a copy named bell.mp3 gives mp3;
        // MimeTypeMap may know no type for it.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // getContentUriForPath chooses the internal or the external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // A copy set before is registered already; its old row goes, so the file has one entry.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // insert gives null when the provider takes no row; throwing turns that into the ERROR
        // broadcast.
        if (uri == null)
            throw new IOException("The media store did not take " + path);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
