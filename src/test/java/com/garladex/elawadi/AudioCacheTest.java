/*
 * Drives the cache service, the download service and the player screen together against a local
 * HttpServer whose paths cover a good file, an html page, a 404 and a stalled transfer. setUp runs
 * AsyncTasks inline and records every cache and progress broadcast. drain then runs each queued
 * started service by hand, sending each intent to the instance the test holds, so a test can act,
 * drain and then check files, cache state and broadcasts. tearDown stops the server and destroys
 * every screen and service the test made, screens first.
 */
package com.garladex.elawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cache and downloads: the screen's cache side and the cache services, against an HTTP server on
 * loopback. Started services are run here as Android would run them (drain).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The current cache file name; OLD is the older name that the screen merges into MAIN and then
     * deletes.
     */
    private static final String MAIN = "audio_cache.dat";
    private static final String OLD = "Audio149750_cache.dat";
    /**
     * Prefix of the intent extra keys, e.g. EXTRA + "FILENAME" names the cache file to load.
     */
    private static final String EXTRA = "com.garladex.elawadi.extra.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread, hence volatile; it holds the
     * Accept header of the latest request.
     */
    private volatile String accept;
    /**
     * slowSent opens once slow.mp3 has sent its first 8192 bytes, and slowRelease lets the server
     * send the rest.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Integer> progressMax = new ArrayList<>();
    private AudioCacheService cache;
    private AudioService audio;
    /** Services and screens to destroy after the test, so their receivers go too. */
    private final List<Object> controllers = new ArrayList<>();
    /**
     * When set, drain sends FileDownloader intents to this instance, the one running a download on
     * a worker thread, and does not build a new one.
     */
    private FileDownloader runningDownloader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.resetBroadcasts();
        // AsyncTasks run at once on the thread that executes them, so their results are in place
        // when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both names start unregistered, as after a fresh start of the process.
        AudioCacheService.registerCache(MAIN, null);
        AudioCacheService.registerCache(OLD, null);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cache = service(AudioCacheService.class);
        // Registered after the service's receivers, so it sees what they made of each broadcast.
        IntentFilter filter = new IntentFilter("com.garladex.elawadi.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"SAVED", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction("com.garladex.elawadi.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
                // The progress max is read from the notification as it is shown when the broadcast
                // arrives, e.g. 20000 for song.mp3, the Content-Length sent.
                if (action.endsWith("PROGRESS")) {
                    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progressMax.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        // Screens sit at the front of the list, so each one is paused, stopped and destroyed
        // before the services it binds to.
        for (Object controller : controllers) {
            if (controller instanceof ActivityController) {
                ((ActivityController<?>) controller).pause().stop().destroy();
            }
            else {
                ((ServiceController<?>) controller).destroy();
            }
        }
    }

    private <T extends Service> T service(Class<T> type) {
        // Only create() runs here; the test calls onStartCommand itself, through drain or
        // directly.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        return controller.get();
    }

    /** song.mp3: 20000 bytes of audio; page.mp3: an html page; missing.mp3: 404; slow.mp3 stalls. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        boolean found = !path.equals("/missing.mp3");
        // page.mp3 is served as text/html, the case the downloader has to refuse.
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length of -1 sends no body, so the 404 for missing.mp3 has none, while every other
        // path claims 20000 bytes.
        exchange.sendResponseHeaders(found ? 200 : 404, found ? 20000 : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sends 8192 bytes, signals the test and waits up to 5 seconds before the other 20000
            // - 8192 = 11808 bytes, so a download can be caught midway.
            if (found && path.equals("/slow.mp3")) {
                out.write(new byte[8192]);
                out.flush();
                slowSent.countDown();
                slowRelease.await(5, TimeUnit.SECONDS);
                out.write(new byte[20000 - 8192]);
            }
            else if (found) {
                out.write(new byte[20000]);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a cancelled download)
        }
    }

    /** Runs the started services until none is left, idling the main looper between them. */
    private void drain() throws Exception {
        // Idles first, so that posted work can start services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // The instances the test holds get the intent, so their state stays visible to the
                // asserts; startId is 1 for these and 2 for the running downloader.
                audio.onStartCommand(intent, 0, 1);
            }
            else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            }
            else if (type == FileDownloader.class && runningDownloader != null) {
                runningDownloader.onStartCommand(intent, 0, 2);
            }
            else {
                // Any other service is built fresh and its onHandleIntent is called by reflection;
                // getDeclaredMethod finds that method only if the class declares it itself.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Idling after each intent lets its broadcasts and posted work land, which may queue
            // further services for the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The screen's binds to AudioService and AudioCacheService resolve to the instances held here;
     * setup() brings the screen to resumed, and drain then runs what it started.
     */
    private ActivityController<Audio149750> startScreen() throws Exception {
        audio = service(AudioService.class);
        bind(new Intent("com.garladex.elawadi.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        bind(new Intent("com.garladex.elawadi.AudioCache.action.START", null, app, AudioCacheService.class),
             cache.onBind(null));
        ActivityController<Audio149750> controller = Robolectric.buildActivity(Audio149750.class).setup();
        // Put at the front, so that tearDown destroys the screen before the services.
        controllers.add(0, controller);
        drain();
        return controller;
    }

    private void bind(Intent intent, IBinder binder) {
        // Maps the intent to its component and binder, so a bindService call from the screen
        // connects to the given service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Opens the track context menu of a row and taps the entry of the group, if offered. */
    private List<Integer> tapMenu(Audio149750 screen, int row, int group) {
        // Every entry whose group matches is tapped, and the returned group ids let a test check
        // which entries the menu offered.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            groups.add(item.getGroupId());
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        return groups;
    }

    @Test
    public void screenSelectsMainCacheMergesOldOneAndSyncsWithDisk() throws Exception {
        // A cache under the old name, holding one downloaded entry whose file exists on disk.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        String oldUrl = base + "old.mp3";
        old.setFileName(oldUrl, "old.mp3");
        old.setDownloaded(oldUrl, true);
        old.setStatus(oldUrl, CacheItem.Status.DOWNLOADED);
        old.write(app, OLD);
        File oldFile = new File(cache.getCachePath(), "old.mp3");
        oldFile.getParentFile().mkdirs();
        assertTrue(oldFile.createNewFile());

        ActivityController<Audio149750> controller = startScreen();

        // Starting the screen selects MAIN, merges the old entry into it and deletes the old cache
        // file.
        assertEquals(MAIN, cache.currentName);
        assertTrue(cache.isCached(oldUrl));
        assertFalse(app.getFileStreamPath(OLD).exists());

        // A track of the list whose cached file is kept, and the merged one whose file vanished.
        audio.getPlaylist().items.add(new AudioItem(oldUrl, "Old", "", AudioItem.Type.AUDIO));
        // The first track of the list gets a pinned entry with a file on disk, while the merged
        // entry loses its file.
        String kept = audio.getPlaylist().getUrl(0);
        cache.setPinned(kept, true);
        cache.cache.setFileName(kept, "kept.wav");
        assertTrue(new File(cache.getCachePath(), "kept.wav").createNewFile());
        assertTrue(oldFile.delete());

        // Stopping and restarting the screen makes it check the cache against the disk again.
        controller.stop();
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();

        // Availability follows the files: the entry whose file was deleted is no longer available,
        // and the kept one still is.
        assertFalse(cache.getItem(oldUrl).available);
        assertTrue(cache.getItem(kept).available);
    }

    @Test
    public void coldStartSyncsTheLoadedCacheAndAsksForTheOldCacheOnce() throws Exception {
        // Saved as downloaded, though no tone_a.wav exists in the cache directory.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        saved.setFileName("tone_a.wav", "tone_a.wav");
        saved.setDownloaded("tone_a.wav", true);
        saved.setStatus("tone_a.wav", CacheItem.Status.DOWNLOADED);
        saved.write(app, MAIN);

        ActivityController<Audio149750> controller = startScreen();
        // The first start already checks the loaded cache against the disk.
        assertFalse(cache.getItem("tone_a.wav").available);

        controller.stop();
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // The started services are only read here, not run: none of them may ask for the old cache
        // file after the restart.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(OLD.equals(started.getStringExtra(EXTRA + "FILENAME")));
        }
    }

    @Test
    public void screenDownloadsThenPlaysCancelsAndRemovesRemoteTracks() throws Exception {
        Audio149750 screen = startScreen().get();
        String song = base + "song.mp3";
        String slow = base + "slow.mp3";
        audio.getPlaylist().items.add(new AudioItem(song, "Song", "", AudioItem.Type.AUDIO));
        audio.getPlaylist().items.add(new AudioItem(slow, "Slow", "", AudioItem.Type.AUDIO));
        // The two tracks just added are the last two rows.
        int songRow = audio.getPlaylist().size() - 2;
        String cachedSong = cache.getCachePath() + "/song.mp3";
        // Registers the cached path with a duration of 1000 ms, so the player can prepare from the
        // cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedSong), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // download then play: the file is fetched, saved in the cache, and played from there
        assertTrue(tapMenu(screen, songRow, 11).containsAll(List.of(11, 12, 14, 18, 19)));
        // Runs the download and then the play request that follows it.
        drain();
        // The download asks for audio content only.
        assertEquals("audio/*", accept);
        assertEquals(20000, new File(cachedSong).length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).status);
        assertTrue(AudioCacheMap.read(app, MAIN).isCached(song));
        // Playback starts from the cached file on the song's row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(songRow, audio.getPlaylist().getCurrentIndex());
        // With -1 nothing is tapped; only the groups offered for a cached, playing track are
        // checked.
        assertTrue(tapMenu(screen, songRow, -1).containsAll(List.of(15, 16, 17)));

        // cancel a download that is running
        tapMenu(screen, songRow + 1, 12);
        // The download intent is taken from the queue and run on its own thread, because the
        // server stalls it until it is released.
        final Intent download = shadowOf(app).getNextStartedService();
        runningDownloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> runningDownloader.onHandleIntent(download));
        worker.start();
        // Waits until the first 8192 bytes are out, so the download is under way before the status
        // is checked.
        assertTrue(slowSent.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(slow).status);
        // Cancel is tapped while the worker is still blocked, and drain sends the resulting
        // intents to runningDownloader.
        assertTrue(tapMenu(screen, songRow + 1, 13).contains(13));
        drain();
        // Releases the server so the worker's read ends, then drains whatever the ending download
        // queued.
        slowRelease.countDown();
        worker.join(5000);
        drain();
        // A cancelled download leaves no partial file behind.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getCachePath(), "slow.mp3").exists());

        // remove from cache
        tapMenu(screen, songRow, 19);
        drain();
        // The file and the cache entry are both removed, and a DELETED broadcast goes out.
        assertFalse(new File(cachedSong).exists());
        assertFalse(cache.isCached(song));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void downloadIntentShowsProgressAndRefusesHtmlAndMissingFiles() throws Exception {
        // Selects MAIN without any screen, and the broadcasts this produces are cleared so that
        // only the downloads' broadcasts count.
        cache.selectCache(MAIN, false);
        drain();
        broadcasts.clear();
        for (String name : new String[] {"song.mp3", "page.mp3", "missing.mp3"}) {
            // Each download runs to its end before the next one starts.
            cache.onStartCommand(new Intent("com.garladex.elawadi.AudioCache.action.DOWNLOAD")
                                     .putExtra(EXTRA + "FROM_URI", base + name), 0, 1);
            drain();
        }
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(base + "song.mp3").status);
        // The first progress notification takes its max from the 20000-byte Content-Length.
        assertEquals(List.of(20000), progressMax.subList(0, 1));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(base + "page.mp3").status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(base + "missing.mp3").status);
        // The html page is refused and leaves no file.
        assertFalse(new File(cache.getCachePath(), "page.mp3").exists());
        // One ERROR each for page.mp3 and missing.mp3.
        assertEquals(2, broadcasts.stream().filter("ERROR"::equals).count());

        // a file already in the cache takes no download slot, so the notification goes
        assertTrue(cache.download(base + "song.mp3", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // a delete that ends after the service is gone
        File song = new File(cache.getFilePath(base + "song.mp3"));
        // The delete ends after the service is gone: the cache service sits at index 0 because no
        // screen was started, and it is destroyed and removed from the list so that tearDown does
        // not destroy it twice.
        assertTrue(cache.deleteCached(base + "song.mp3"));
        ((ServiceController<?>) controllers.remove(0)).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is gone once the main looper has run the rest of the delete.
        assertFalse(song.exists());
    }

    @Test
    public void saveCacheAndLoadCacheRoundTrip() throws Exception {
        cache.selectCache(MAIN, false);
        drain();
        String url = base + "song.mp3";
        // A pinned entry paused at position 1234, saved to MAIN.
        cache.setStatusAt(url, 1234, CacheItem.Status.PAUSED);
        cache.setPinned(url, true);
        cache.onStartCommand(new Intent("com.garladex.elawadi.AudioCache.action.SAVE_CACHE"), 0, 1);
        drain();
        assertTrue(broadcasts.contains("SAVED"));

        // as after a restart of the process: nothing registered, a new service loads the file
        AudioCacheService.registerCache(MAIN, null);
        // Built after the registration is cleared, so it holds only what LOAD_CACHE reads from the
        // file.
        AudioCacheService loaded = service(AudioCacheService.class);
        loaded.onStartCommand(new Intent("com.garladex.elawadi.AudioCache.action.LOAD_CACHE")
                                  .putExtra(EXTRA + "FILENAME", MAIN), 0, 1);
        drain();
        assertEquals(MAIN, loaded.currentName);
        // An empty loaderFilename after drain shows that the load has finished.
        assertEquals("", loaded.loaderFilename);
        CacheItem item = loaded.getItem(url);
        // Position, status and availability all survive the round trip.
        assertEquals(1234, item.position);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.available);
    }
}
