/*
 * Tests "Track info" from the context menu of Audio149750, each time with a one-track playlist.
 * screenWith starts the screen, sets the current playlist and broadcasts PLAYLIST_LOADED.
 * trackInfo picks group 6, row 0, and polls until pendingTrackInfoItem clears, and row reads the
 * visible texts from trackInfoView. Stream tests serve /7.html from a loopback server and count
 * its requests in asked. File tests supply tags through ShadowMediaMetadataRetriever.
 */
package com.garladex.elawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** "Track info" from the track context menu: stream status, file tags, title alone, the toast. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds only the most recent server; tearDown stops that one, and the test that starts a
     * second server stops the first itself.
     */
    private HttpServer server;
    /** Requests for the status page. */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Kept so a test can recreate the activity and read the new instance.
     */
    private ActivityController<Audio149750> controller;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A loopback stream server whose /7.html answers with the given status and page. */
    private String streamServer(final int status, final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The status and page are sent as given, so a 404 still sends its body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Starts the screen and hands it one track as the playlist manager hands over a loaded list. */
    private Audio149750 screenWith(String file, String type) {
        controller = Host.start();
        Audio149750 screen = controller.get();
        Playlist.Builder builder = new Playlist.Builder(screen).setTracks(new String[] {file},
                new String[] {"My Track"}, new String[] {"About it"}, new String[] {type});
        builder.ownerClassName = Audio149750.class.getName();
        // The playlist is set before the broadcast goes out; the idle below then delivers the
        // broadcast.
        Audio149750_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        return screen;
    }

    /** Taps "Track info" on the first row and waits until the fetch is over. */
    private void trackInfo(Audio149750 screen) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 6 is the "Track info" entry, and row 0 is the only track.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Polls for up to 1000 passes of 10 ms each, about 10 seconds, idling every pass so work
        // posted to the main looper runs. It stops as soon as pendingTrackInfoItem is null.
        for (int i = 0; i < 1000 && screen.pendingTrackInfoItem != null; i++) {
            Thread.sleep(10);
            idle();
        }
        // A final idle runs anything posted after the field cleared, and also covers the timeout
        // case.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a details row, or null when the row is hidden or no details are shown. */
    private static String row(Audio149750 screen, int id) {
        // Returns null both when no details are shown and when the asked row is hidden, so
        // assertNull covers either case.
        if (!screen.showingTrackInfo || screen.trackInfoView == null) {
            return null;
        }
        TextView text = (TextView) screen.trackInfoView.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * The page "2,1,5,100,3,128,Song, With Comma" reads as 2 listeners, 5 peak, 100 max, 3 unique
     * and 128 kbps. The rest, comma included, becomes the song, which the title row shows under
     * the track title after a blank line.
     */
    @Test
    public void streamStatusPageShowsOnlineListenersAndBitrate() throws Exception {
        Audio149750 screen = screenWith(
                streamServer(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>2,1,5,100,3,128,Song, With Comma</body></html>"), "stream");
        trackInfo(screen);

        // Rows are joined with the platform line separator, so the expected texts are built with
        // it as well.
        String nl = System.getProperty("line.separator");
        assertEquals("My Track" + nl + nl + "Song, With Comma", row(screen, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 2 (3 unique)" + nl + "Peak listeners: 5" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", row(screen, R.id.shoutcast_text));
        assertEquals("About it", row(screen, R.id.description_text));
        assertNull(row(screen, R.id.artist_text));
    }

    @Test
    public void badStatusPageShowsTitleAloneAndIsNotAskedAgain() throws Exception {
        String url = streamServer(200, "<html><body>not a status page</body></html>");
        Audio149750 screen = screenWith(url, "stream");
        trackInfo(screen);
        assertEquals("My Track", row(screen, R.id.title_text));
        assertNull(row(screen, R.id.shoutcast_text));
        assertEquals(url, screen.lastBadHtml);

        trackInfo(screen);
        assertEquals("My Track", row(screen, R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void statusValueThatIsNoNumberIsBadButMissingPageIsAskedAgain() throws Exception {
        String url = streamServer(200, "<html><body>1,x,5,100,3,128,Song</body></html>");
        Audio149750 screen = screenWith(url, "stream");
        trackInfo(screen);
        assertEquals(url, screen.lastBadHtml);
        server.stop(0);

        url = streamServer(404, "Not found");
        screen = screenWith(url, "stream");
        trackInfo(screen);
        trackInfo(screen);
        assertEquals("My Track", row(screen, R.id.title_text));
        assertNull(screen.lastBadHtml);
        assertEquals(3, asked.get());
    }

    @Test
    public void assetWithTagsShowsArtistAlbumYearAndComesBackAfterRestart() throws Exception {
        // Every file-descriptor source is mapped to the key "asset", so the tags added below apply
        // to the asset, whose file descriptor has no url.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio149750 screen = screenWith("tone_a.wav", "audio");
        trackInfo(screen);
        assertEquals("An Artist", row(screen, R.id.artist_text));

        // After recreate the details must come back with the same rows on the new instance.
        controller.recreate();
        screen = controller.get();
        // Robolectric's activity keeps its shown dialogs itself, so Android's part in a restart,
        // building each managed dialog again (create, prepare, show), is played here.
        screen.showDialog(2);
        idle();
        assertEquals("My Track", row(screen, R.id.title_text));
        assertEquals("An Artist", row(screen, R.id.artist_text));
        assertEquals("An Album", row(screen, R.id.album_text));
        assertEquals("1999", row(screen, R.id.year_text));
        assertEquals("About it", row(screen, R.id.description_text));
        assertNull(row(screen, R.id.shoutcast_text));
    }

    @Test
    public void fileWithoutTagsShowsTitleAndDescription() throws Exception {
        // No metadata is registered for this url, so the file has no tags and only the title and
        // description rows show.
        Audio149750 screen = screenWith("http://127.0.0.1:9/untagged.mp3", "audio");
        trackInfo(screen);
        assertEquals("My Track", row(screen, R.id.title_text));
        assertEquals("About it", row(screen, R.id.description_text));
        assertNull(row(screen, R.id.artist_text));
        assertNull(row(screen, R.id.album_text));
        assertNull(row(screen, R.id.year_text));
    }

    @Test
    public void unreadableItemShowsTheToast() throws Exception {
        String url = "http://127.0.0.1:9/broken.mp3";
        // The exception is keyed by the same DataSource the url maps to, so reading this track's
        // tags fails and the toast appears instead of details.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        Audio149750 screen = screenWith(url, "audio");
        trackInfo(screen);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }
}
