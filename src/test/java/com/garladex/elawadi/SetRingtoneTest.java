/*
 * Drives the Audio149750 screen's track context menu under Robolectric and checks what
 * SetRingtoneService does with the intents it starts. setUp registers one in-memory media provider
 * under both media authorities, reports storage as mounted and turns write-settings access on. A
 * typical test starts the screen, picks an entry with select, takes the started intent with
 * nextRingtoneIntent and passes it to run. run calls onHandleIntent on the test thread and drains
 * the main looper, so the service's broadcasts are already recorded in events when it returns. The
 * checks cover the copied file in the public directory for each sound type, the media row the new
 * default points to, the order of broadcasts, and the refusal and permission paths.
 */
package com.garladex.elawadi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm from the track context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The test builds every action and extra name from this prefix; listen strips it again, so S +
     * "ERROR" is recorded as "ERROR".
     */
    private static final String S = "com.garladex.elawadi.SetRingtoneService.";

    /** Robolectric has no media store: this one keeps the inserted rows and tells their MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are only ever appended, never removed, and a row's id is its 1-based position in
         * this list.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new size becomes the id: the third insert returns the given uri with 3 appended,
            // and row() maps that back to index 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * An id that insert never handed out, 0 included, gives an index outside the list, and
         * ArrayList.get throws IndexOutOfBoundsException.
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        /**
         * The MIME type comes from the stored row, so a row inserted without MIME_TYPE answers
         * null.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Only insert and getType are backed by rows; query returns null, and update and delete
         * change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private Application app;
    /**
     * A single instance is registered under both authorities, so rows inserted through either one
     * are found by row().
     */
    private final MediaStoreProvider media = new MediaStoreProvider();
    /** The service's broadcasts, as "RINGTONE_SET" or "ERROR message". */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any screen starts, so every insert the service makes during the test
        // lands in media.
        ShadowContentResolver.registerProviderInternal("media", media);
        // RingtoneManager asks the MIME type with the user id in the authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // The copies the tests check are read back from the public external directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Access is on by default; only writeSettingsStepComesFirstThenStorageStep turns it off,
        // to reach the settings step.
        canWriteSettings(true);
    }

    /** Records the service's broadcasts (after Host.start, which renews the LocalBroadcastManager). */
    private void listen() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An IntentFilter with this category still matches broadcasts that carry CATEGORY_DEFAULT,
        // as well as those that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(S + "MESSAGE");
                // An ERROR broadcast whose MESSAGE is "HTTP 404 for <url>" is recorded as "ERROR
                // HTTP 404 for <url>"; a RINGTONE_SET broadcast with no message stays
                // "RINGTONE_SET".
                events.add(intent.getAction().substring(S.length()) + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    /** Settings.System.canWrite reads the app's WRITE_SETTINGS app-op. */
    private void canWriteSettings(boolean allowed) {
        // The mode is set for this process's uid and the app's package; false maps to
        // MODE_ERRORED, which makes canWrite report no access.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Audio149750 startScreen() {
        // Listening must come after the start: a receiver registered before it would sit on the
        // LocalBroadcastManager instance the start replaces.
        Audio149750 activity = Host.start().get();
        listen();
        return activity;
    }

    /**
     * The group id picks the sound type (1 ringtone, 2 notification, 3 alarm, as the first test
     * pairs them) and the item id picks the track row.
     */
    private static boolean select(Activity activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    /** The next SetRingtoneService intent the screen started, or null. */
    private Intent nextRingtoneIntent() {
        Intent intent;
        // Each call to getNextStartedService consumes one intent, so intents for other services
        // are dropped for good as the loop walks past them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // The queue ran out without a SetRingtoneService intent, which the refusal tests expect.
        return null;
    }

    private void run(Intent intent) {
        // The work runs synchronously on the test thread instead of on the service's worker, so
        // the file and the settings are in place before the assertions.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling here moves the queued
        // broadcasts into events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For every sound type, the shipped asset must be copied byte for byte into the matching
     * public directory. The type's default must then point at a media row that holds the copy's
     * path, the "Tone A" title and the matching IS_ flag. Pass i adds one event, so after pass i
     * there are i+1.
     */
    @Test
    public void eachEntrySetsItsDefaultToTheCopiedTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio149750 activity = startScreen();
        // The three arrays are parallel: index i gives the type, the directory and the flag for
        // menu group i+1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        byte[] shipped = readAll(app.getAssets().open("audio/tone_a.wav"));
        for (int i = 0; i < 3; i++) {
            assertTrue(select(activity, i + 1, 0));   // groups 1..3, row 0 is "Tone A"
            run(nextRingtoneIntent());

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_a.wav");
            assertArrayEquals(shipped, Files.readAllBytes(copy.toPath()));
            // getActualDefaultRingtoneUri reads the setting for the type; row() then turns that
            // uri's id back into the inserted values, and it throws if the service inserted
            // nothing.
            ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(i + 1, events.size());
            assertEquals("RINGTONE_SET", events.get(i));
        }
    }

    /**
     * The alarm entry on a live stream shows a toast that names the sound, and no service is
     * started.
     */
    @Test
    public void liveStreamIsRefusedWithItsMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The saved playlist (fresh) holds a live stream; the screen loads it on start.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio149750/playlist_0";
        builder.ownerClassName = Audio149750.class.getName();
        // The stream url is never fetched here: the test only checks that nothing was started for
        // it.
        builder.setTracks(new String[] {"http://127.0.0.1:9/live"}, new String[] {"Live"}, null,
                new String[] {"stream"});
        new Playlist.Storage(builder.build()).save(app, "Audio149750_playlist.json");
        Audio149750 activity = startScreen();

        select(activity, 3, 0);
        // The toast text comes from R.string.unable_to_set_live_stream, with the alarm_sound
        // string filled in as the sound's name.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());
    }

    /**
     * Without the storage grant, picking the notification entry asks for WRITE_EXTERNAL_STORAGE. A
     * denial leaves no service intent and no NOTIFICATION_SOUND setting.
     */
    @Test
    public void refusedStoragePermissionSetsNothing() {
        Audio149750 activity = startScreen();

        select(activity, 2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The denial is fed back with the request's own code and permissions, as the system
        // returns a result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextRingtoneIntent());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    /**
     * Write-settings access is checked before storage: the dialog, the system settings screen and
     * the result all come first, and only then is the alarm service intent started.
     */
    @Test
    public void writeSettingsStepComesFirstThenStorageStep() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted but write access is off, so only the settings step stands in the way.
        canWriteSettings(false);
        Audio149750 activity = startScreen();

        // Group 3 is the alarm entry and row 1 is the second track, which the final assertion
        // shows is tone_b.wav.
        select(activity, 3, 1);
        // Nothing is started while write access is missing; only the dialog appears.
        assertNull(nextRingtoneIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted, so the looper is idled before looking for the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's package uri.
        assertEquals("package:com.garladex.elawadi", settings.intent.getDataString());

        // Back from the system screen with access: the storage step follows and the alarm is set.
        canWriteSettings(true);
        // Access is turned on before the result arrives, so the screen's recheck passes and the
        // storage step, already granted, lets the service start.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent intent = nextRingtoneIntent();
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(S + "RINGTONE_TYPE", -1));
        assertEquals("tone_b.wav", ((AudioItem) intent.getParcelableExtra(S + "AUDIO_ITEM")).url);
    }

    /**
     * Runs the service directly on a remote track, then on a url the cache holds as downloaded,
     * then on two tracks that fail. Afterwards the two successes and the two errors are in that
     * order, and the alarm default stays unset.
     */
    @Test
    public void remoteTrackIsDownloadedAndAFailedStepReportsError() throws Exception {
        // The body is short and only compared byte for byte, so what it contains does not matter.
        final byte[] body = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Port 0 lets the system pick a free port, which is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            // Any path other than /song.mp3 gets a 404; the length -1 tells HttpServer to send no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Listening starts without a screen, so events holds only the service's broadcasts.
        listen();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            run(ringtoneIntent(base + "song.mp3", RingtoneManager.TYPE_NOTIFICATION));
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                    "song.mp3");
            assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
            // The row's MIME type is also what the provider's getType returns for the default uri.
            assertEquals("audio/mpeg", media.row(RingtoneManager.getActualDefaultRingtoneUri(app,
                    RingtoneManager.TYPE_NOTIFICATION)).getAsString(MediaStore.MediaColumns.MIME_TYPE));

            // A url the main cache holds as downloaded is copied from its file (the server lacks it).
            AudioCacheMap cache = new AudioCacheMap(10, null);
            // directory is static, so it is set here and reset in finally; otherwise later tests
            // would see it.
            AudioCacheMap.directory = app.getCacheDir().getPath();
            cache.setFileName(base + "cached.mp3", "cached.mp3");
            cache.setDownloaded(base + "cached.mp3", true);
            Files.write(new File(app.getCacheDir(), "cached.mp3").toPath(), body);
            // The cache marks cached.mp3 as downloaded, and the file is placed in the cache dir.
            // The server would answer 404 for that url, so a matching copy proves it came from the
            // cache.
            AudioCacheService.registerCache("audio_cache.dat", cache);
            run(ringtoneIntent(base + "cached.mp3", RingtoneManager.TYPE_RINGTONE));
            assertArrayEquals(body, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_RINGTONES), "cached.mp3").toPath()));

            // The first failure is a 404 from the server; the second is a bare name looked up in
            // the "audio" asset folder, and the error message reports it as
            // audio/no_such_tone.wav.
            run(ringtoneIntent(base + "gone.mp3", RingtoneManager.TYPE_ALARM));
            run(ringtoneIntent("no_such_tone.wav", RingtoneManager.TYPE_ALARM));
            assertEquals("RINGTONE_SET", events.get(0));
            assertEquals("RINGTONE_SET", events.get(1));
            assertEquals("ERROR HTTP 404 for " + base + "gone.mp3", events.get(2));
            assertEquals("ERROR audio/no_such_tone.wav", events.get(3));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        } finally {
            // The cache registration is undone in finally, even when an assertion fails.
            AudioCacheService.registerCache("audio_cache.dat", null);
            AudioCacheMap.directory = "";
            server.stop(0);
        }
    }

    /**
     * AUDIO_FOLDER is the asset folder that bare names are read from, as the "ERROR
     * audio/no_such_tone.wav" event shows.
     */
    private Intent ringtoneIntent(String url, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", new AudioItem(url, "Song", null, AudioItem.Type.AUDIO))
                .putExtra(S + "AUDIO_FOLDER", "audio")
                .putExtra(S + "RINGTONE_TYPE", type);
    }

    /**
     * Reads the whole stream and closes it even when reading throws.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
