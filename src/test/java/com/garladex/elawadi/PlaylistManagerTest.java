/*
 * Exercises the playlist manager service through the intents the screen sends: a first start that
 * expands and saves, later starts that load the saved file, load failures, a cancel during a load,
 * and Refresh. A LocalBroadcastManager receiver, registered by record, turns the manager's
 * broadcasts into short strings in events, so each test can check the exact sequence. setUp resets
 * the process-wide broadcast manager so receivers left by earlier tests hear nothing. The last
 * test checks Playlist's next and previous rules directly.
 */
package com.garladex.elawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager as the screen starts it: load, expand, save, cancel, and Refresh. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of the manager's action and broadcast names.
     */
    private static final String P = "com.garladex.elawadi.Audio149750.PlaylistManager.";
    private static final String FILE = "Audio149750_playlist.json";
    /**
     * One day in milliseconds, used as the maximum age a saved file may have to still be loaded.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context context;
    /** The manager's broadcasts, as "ACTION" or "ACTION STATUS". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without this reset, receivers from earlier tests would still be registered and add their
        // own entries to events.
        Host.resetBroadcasts();
    }

    /** Records the manager's broadcasts from now on. */
    private void record() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra("com.garladex.elawadi.PlaylistManager.extra.STATUS");
                // Each entry is the action name after the broadcast prefix, plus a space and the
                // status when one is sent, e.g. "PLAYLIST_NOT_LOADED STALE".
                events.add(intent.getAction().substring((P + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private int rows(Audio149750 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private File file() {
        return new File(context.getFilesDir(), FILE);
    }

    private JSONObject read() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
    }

    private void write(Object text) throws Exception {
        FileOutputStream out = new FileOutputStream(file());
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private PlaylistStatus status() {
        return Audio149750_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    /** Sends the LOAD that the screen sends on start (one day) and runs it. */
    private void load() {
        Intent load = Audio149750_PlaylistManager.createLoadIntent(context, FILE);
        // A file older than DAY, counted from its timestamp field, is reported as STALE.
        context.startService(load.putExtra("com.garladex.elawadi.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY));
        Host.runServices();
    }

    @Test
    public void firstStartExpandsAndSavesNextStartsLoadTheSavedFile() throws Exception {
        ActivityController<Audio149750> first = Host.start();
        // no file yet: expanded from the shipped .m3u and saved
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(2, rows(first.get()));
        Playlist expanded = Audio149750_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone A", expanded.getItem(0).title);
        assertEquals("tone_b.wav", expanded.getItem(1).url);
        first.pause().stop().destroy();
        // Running services after destroy lets the save queued on stop finish before the file is
        // read.
        Host.runServices();

        // mark the saved file, to see where the next list comes from
        JSONObject json = read();
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved A");
        write(json);
        ActivityController<Audio149750> second = Host.start();
        assertEquals(2, rows(second.get()));
        Playlist loaded = Audio149750_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved A", loaded.getItem(0).title);
        // Only item 0 was edited, so an unchanged item 1 shows the rest of the list came from the
        // saved file.
        assertEquals(expanded.getItem(1), loaded.getItem(1));
        assertEquals(expanded.id, loaded.id);
        assertEquals("audio", loaded.folder);

        // saved on stop, reloaded on restart
        record();
        second.pause().stop();
        Host.runServices();
        second.restart();
        Host.runServices();
        // Stopping saves the list; restarting is expected to load it and then save it again.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void unusableFilesAreReportedAndNotLoaded() throws Exception {
        // The current playlist is shared across the process, so it is cleared to keep a list from
        // an earlier test out of the final null check.
        Audio149750_PlaylistManager.setCurrentPlaylist(null);
        record();
        // No file exists yet, so this load reports NOT_FOUND.
        load();
        new Playlist.Storage(new Playlist.Builder(context).setTracks(new String[] {"a.wav"}, null, null, null).build())
                .save(context, FILE);
        // One day plus a minute old exceeds the one-day maximum, so this load reports STALE.
        write(read().put("timestamp", System.currentTimeMillis() - DAY - 60000));
        load();
        // The JSON is cut short and cannot parse, so this load reports ERROR_LOADING.
        write("{\"id\": \"Audio149750/playlist_0\", \"items\": [");
        load();
        assertNull(Audio149750_PlaylistManager.getCurrentPlaylist());
        Intent save = new Intent(P + "action.SAVE", null, context, Audio149750_PlaylistManager.class);
        // With no current list held, this SAVE is expected to fail with ERROR_SAVING and create no
        // file.
        context.startService(save.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME", "other.json"));
        Host.runServices();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_SAVING"), events);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(new File(context.getFilesDir(), "other.json").exists());
    }

    /** A manager that receives CANCEL on the main thread while its load reads the file. */
    public static class CancelledWhileLoading extends Audio149750_PlaylistManager {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
            return super.openFileInput(name);
        }
    }

    @Test
    public void cancelDuringALoadIsReportedAndNothingIsLoaded() throws Exception {
        new Playlist.Storage(new Playlist.Builder(context).setTracks(new String[] {"a.wav"}, null, null, null).build())
                .save(context, FILE);
        Audio149750_PlaylistManager.setCurrentPlaylist(null);
        record();
        Intent load = Audio149750_PlaylistManager.createLoadIntent(context, FILE);
        // onHandleIntent runs the load on the test thread; the idle then delivers the broadcasts
        // that LocalBroadcastManager posts to the main looper.
        Robolectric.buildService(CancelledWhileLoading.class, load).create().get().onHandleIntent(load);
        Host.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio149750_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpanded() {
        Audio149750 activity = Host.start().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The Refresh item has no action view until a refresh starts; while the refresh runs it
        // shows one as progress.
        assertNull(refresh.getActionView());
        record();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        Host.runServices();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The progress view is removed once the expanded list has been saved.
        assertNull(refresh.getActionView());
        assertEquals(2, rows(activity));
    }

    @Test
    public void nextFollowsRepeatAndShuffle() {
        Playlist p = new Playlist.Builder(context).setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
        p.setCurrentIndex(2);
        // From the last of three tracks with repeat off, an automatic advance returns -1 for the
        // end, while a manual one wraps to 0; previous then goes back to 2.
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under one-track repeat, an automatic advance stays on the current index (0), while a
        // manual advance still moves on to 1.
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        // With shuffle, advances follow shuffleOrder 2, 0, 1 and return -1 after its last entry;
        // previous steps back within that order, from 1 to 0.
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.previous());
    }
}
