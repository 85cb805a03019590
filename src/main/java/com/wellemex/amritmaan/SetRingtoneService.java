/*
 * Each intent is handled in one pass. The sound type picks the shared folder and the media-store
 * flags, and then the source stream is opened. Next a media-store row is inserted, the bytes are
 * copied into it, and the new row becomes the default sound. Any IOException or RuntimeException
 * along the way, a missing item included, ends the pass with the ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.wellemex.amritmaan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies the track into the shared folder for its sound type (an asset from the playlist folder,
 * any other item downloaded from its uri), registers it with the media store and makes it the
 * default sound of that type. The result is broadcast locally as RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.wellemex.amritmaan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // All three extras share PREFIX, and a missing type falls back to the phone ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directoryName;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directoryName = Environment.DIRECTORY_ALARMS;
                    break;
                // Any other type value is stored with the ringtones, but then none of the three
                // type flags below is set.
                default:
                    directoryName = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            // The last path segment names the file: a uri ending in /tracks/bell.mp3 gives
            // bell.mp3. It also feeds the MIME guess and the fallback title.
            String fileName = Uri.parse(item.uri).getLastPathSegment();

            InputStream in;
            HttpURLConnection connection = null;
            // Assets are looked up under the folder extra when there is one: folder sounds and uri
            // bell.mp3 open sounds/bell.mp3, while a null or empty folder opens the uri as it
            // stands.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Disconnects here because the finally block below, which otherwise
                    // disconnects, has not been entered yet.
                    connection.disconnect();
                    throw new IOException("HTTP " + responseCode + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // From here on the input is closed whatever fails.
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
                // Exactly one flag is true for each of the three known types, so TYPE_ALARM sets
                // only IS_ALARM.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                ContentResolver resolver = getContentResolver();
                File file = null;
                Uri soundUri;
                // From Android 10 on, the shared folders are written through the media store.
                // Before, the file is written directly and the media store is given its path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                    directory.mkdirs();
                    file = new File(directory, fileName);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                // Without a row uri nothing can be written or made the default, so the pass ends
                // as an error.
                if (soundUri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                // Before Android 10 the bytes go straight to the file whose path the row holds.
                // From Android 10 on, they go through the row's own output stream.
                OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(soundUri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // Reached only after the whole copy has been written and the output closed; an
                // earlier failure skips this and the success broadcast.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(PREFIX + "ERROR");
            // The exception's message, which may be null, is sent as the ERROR_MESSAGE extra.
            error.putExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }
}
