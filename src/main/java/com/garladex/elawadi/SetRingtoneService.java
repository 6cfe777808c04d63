/*
 * Each request runs on the service's worker thread and follows a fixed order. It picks the public
 * folder and media-store flag from the requested type and writes the copy there. It then swaps any
 * media-store row for that path for a new one and makes the new row's uri the default. The source
 * stream comes from open(), which tries a cached file, then an asset, then an HTTP fetch; copy()
 * reads it to the end and closes it. Every outcome, failures included, ends in exactly one
 * broadcast.
 */
package com.garladex.elawadi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its kind of sound, registers it with the media store
 * and sets it as the default ringtone, notification sound or alarm. Answers with RINGTONE_SET or
 * ERROR (with MESSAGE) by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.garladex.elawadi.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A request without a type is treated as a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("No track to set");
            }

            String directory;
            String flag;
            // Any type value other than notification or alarm uses the ringtone folder and flag.
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.Media.IS_ALARM;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.Media.IS_RINGTONE;
                    break;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing directory is used as is; a missing one that cannot be created stops the
            // request.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The copy takes the last path segment of the url as its name, so
            // ".../sounds/bell.mp3" gives bell.mp3; an existing file of that name is overwritten.
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(dir, name);
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            // The type is guessed from the file extension, and audio/mpeg is used when none is
            // found.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE,
                       item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(flag, true);
            // The general external audio uri is used when the path maps to none.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            if (contentUri == null) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // A row left from an earlier copy of the same file would make the insert fail.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null row uri is turned into an error, so the default is never set to null.
            if (uri == null) {
                throw new IOException("Media store refused " + path);
            }
            // Only the default for the chosen type changes.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Both outcomes carry the default category, as the downloader's replies do.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A downloaded cache file comes first, then an asset under the playlist folder, else the url
     * is fetched.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A downloaded cache file avoids reading the asset or the network again.
        String cached = AudioService.getCachedPath(item.url);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        if (!item.isRemote()) {
            // A local url is an asset name under the playlist folder.
            return getAssets().open(Playlist.assetPath(folder, item.url));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Any status other than 200 closes the connection and fails the request.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
        }
        // The connection stays open until copy closes this stream.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until read gives -1, at the end of the stream; both streams are closed even
            // when a read or write throws.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
