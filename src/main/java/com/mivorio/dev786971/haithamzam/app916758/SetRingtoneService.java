/*
 * Handles each intent on the IntentService worker thread: the ringtone type picks the public
 * folder and the MediaStore flag column, the track's bytes are streamed from the app's assets or
 * its URL into a new file, that file is registered in MediaStore, and it becomes the default sound
 * of that type. From Android 10 on, the MediaStore row is created first and the bytes are written
 * through its Uri. Before that, the file is written into the folder directly and the row is
 * inserted afterwards with its path. An IOException or SecurityException ends the run with a local
 * ERROR broadcast instead of RINGTONE_SET.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track from the app's assets or its URL to the shared Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra and action name below; senders and receivers must use these exact
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent with RINGTONE_SET. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** The MediaStore Uri of the new default sound, sent with RINGTONE_SET. */
    private static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /**
     * The message of the exception that stopped the copy, sent with ERROR; it can be null when the
     * exception has none.
     */
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    /**
     * Both actions go out through LocalBroadcastManager with CATEGORY_DEFAULT, so a receiver's
     * IntentFilter must add that category to match.
     */
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * The name passed to super names IntentService's worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item must arrive parceled under EXTRA_AUDIO_ITEM; its url gives both the source and
        // the file name.
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra, or any value other than notification or alarm, takes the ringtone
        // branch below.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String directory;
        final String typeColumn;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
        }
        try {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Only the last path segment of the url is kept, e.g. "sounds/bell.ogg" becomes
            // "bell.ogg" inside the chosen folder.
            final File file = new File(dir, new File(item.url).getName());
            final String name = file.getName();
            // The text after the last dot, lower-cased: "Bell.MP3" gives "mp3"; with no dot,
            // lastIndexOf returns -1 and the whole name is used.
            final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // For an extension MimeTypeMap does not know, the type is built from it, e.g. "xyz"
            // gives "audio/xyz".
            if (mimeType == null) {
                mimeType = "audio/" + extension;
            }
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    (item.title != null && item.title.length() > 0) ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Setting the flag column for the chosen type is what lists the row as a ringtone,
            // notification or alarm sound.
            values.put(typeColumn, true);
            // Assets are read as the activity reads them: the folder prefix only when there is one.
            // A remote file is read from its URL.
            final String asset = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;
            // A local item is opened from assets, and anything else as a network stream, so a
            // remote copy needs network access on this worker thread.
            final InputStream in = item.isLocal() ? getAssets().open(asset) : new URL(item.url).openStream();
            // On the pre-Android 10 path uri stays null through the copy, which tells the code
            // after it to insert the row with DATA.
            Uri uri = null;
            try {
                final OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore refuses a path (DATA) from Android 10 on: it places the file itself.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // insert can return null; out is then null and the IOException below reports
                    // it.
                    out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
                } else {
                    // The result of mkdirs is not checked; if the folder still does not exist,
                    // FileOutputStream throws FileNotFoundException, an IOException, which the
                    // catch below turns into an ERROR broadcast.
                    dir.mkdirs();
                    out = new FileOutputStream(file);
                }
                if (out == null) {
                    throw new IOException("Unable to add " + name + " to MediaStore");
                }
                try {
                    // Copies in 8 KiB chunks until read returns -1 at the end of the source.
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input, even when the
                    // copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }

            // Reached only on the pre-Android 10 path, once the file is complete on disk.
            if (uri == null) {
                final String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // getContentUriForPath picks the internal or external audio table from the path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                if (uri == null) {
                    throw new IOException("Unable to add " + path + " to MediaStore");
                }
            }
            // Writing the default sound changes a system setting, which can throw
            // SecurityException; the catch below reports it like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            final Intent done = new Intent(ACTION_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            done.putExtra(EXTRA_RINGTONE_URI, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | SecurityException ex) {
            final Intent error = new Intent(ACTION_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_ERROR_MESSAGE, ex.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }
}
