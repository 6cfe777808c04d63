/*
 * Drives the launcher screen that Host.start builds, and checks each step against the bound
 * AudioService and the screen's views. The app, audio, controller and screen fields are set afresh
 * before each test, since Host.start clears its bound map and binds new service instances. Every
 * helper that acts on the screen then calls Host.runServices, because a click may only queue a
 * service intent; the service's command and the broadcasts it sends back reach the screen only
 * once those intents run and the main looper idles. Time-based behaviour such as progress,
 * blinking and track ends is driven by advancing the main looper clock with idleFor.
 */
package com.garladex.elawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Playback: the screen's controls drive AudioService, whose broadcasts drive the screen; Host runs
 * the started services. The shipped list holds Tone A and Tone B.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application app;
    private AudioService audio;
    private ActivityController<Audio149750> controller;
    private Audio149750 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the host's part: every data source plays for 10 seconds (asset descriptors named
        // without reflection into java.io)
        DataSource.setFileDescriptorTransform((fd, offset) -> System.identityHashCode(fd) + "@" + offset);
        // Each source reports a 10000 ms duration, which gives the seek bar's max of 10000 and the
        // "0:10" total label asserted below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // no saved positions of an earlier test (the cache maps are process-wide)
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The service is looked up only after start, because start clears Host's bound map and
        // binds new instances.
        controller = Host.start();
        screen = controller.get();
        audio = Host.service(AudioService.class);
    }

    /**
     * Running services after the click lets the command the click starts reach AudioService before
     * any assertion reads its state.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.runServices();
    }

    private void play(int row) {
        row(row).performClick();
        Host.runServices();
    }

    /**
     * A RecyclerView creates view holders only during layout, so without the measure and layout
     * calls findViewHolderForAdapterPosition would have no holder to return for the row.
     */
    private View row(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowMark(int row) {
        return ((TextView) row(row).findViewById(R.id.row_state)).getText().toString();
    }

    /**
     * Advances the main looper clock, running every message posted with a delay up to that time,
     * such as progress updates or the pause blink.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapPlaysAndPauseResumeStopFollowOnScreen() {
        play(1);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Tone B", audio.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("\u25b6", rowMark(1));
        assertEquals("", rowMark(0));
        // After 2100 ms of play, the position is expected to show as "0:02", and the 10000 ms
        // duration as "0:10".
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));

        // paused: play shows, and the time label blinks
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("\u275a\u275a", rowMark(1));
        // While paused, the time label is expected to be hidden 600 ms in and shown again 500 ms
        // later.
        idleFor(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // play resumes the paused track where it was
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audio.getState());
        // The position resumes from about 2100 ms, not from zero, so it is at least 2000.
        assertTrue(audio.getCurrentPosition() >= 2000);

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // the options menu's stop
        play(0);
        // clickMenuItem does not run started services, so runServices is called by hand here.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.runServices();
        assertEquals(AudioService.State.Stopped, audio.getState());
    }

    @Test
    public void nextAndPreviousMoveSelectionOrPlayback() {
        // The test holds the service's Playlist object, so the later index reads see every change
        // the service makes to it.
        Playlist list = audio.getPlaylist();
        // nothing plays: the selection moves, and the list shows it
        click(R.id.next);
        click(R.id.next);
        // With nothing playing, Next only moves the selection: the service stays Stopped while the
        // index ends at 1.
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals(1, list.getCurrentIndex());
        assertTrue(row(1).isActivated());

        // playing: the service plays the track before or after
        play(0);
        click(R.id.next);
        assertEquals("Tone B", audio.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, audio.getState());
        click(R.id.prev);
        assertEquals("Tone A", audio.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));

        // the service plays another list: the screen moves its own selection
        audio.setPlaylist(null);
        click(R.id.prev);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void seekMovesPlayerAndStoppedTrackResumesFromSavedPosition() {
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // The listener is called directly with fromUser true, as when a user drags the bar to 4000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Host.runServices();
        assertEquals(4000, audio.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.stop);
        // Stopping stores the 4000 ms position in the cache, keyed by the track's url.
        assertEquals(4000, AudioCacheService.getCacheFor("audio_cache.dat").getItem(audio.getCurrentItem().url).position);
        play(0);
        // The 100 ms delta allows for time passing between the restore and the read.
        assertEquals(4000, audio.getCurrentPosition(), 100);
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        Playlist list = audio.getPlaylist();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        play(0);
        // 10500 ms runs past the 10000 ms end of the track, so the repeat or end handling takes
        // effect.
        idleFor(10500);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(0, list.getCurrentIndex());
        // With repeat set to one track, Tone A starts again, so its position is back under 1000
        // ms.
        assertTrue(audio.getCurrentPosition() < 1000);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        play(1);
        // Under all-track repeat, the end of the last track (index 1) wraps around to index 0.
        idleFor(10500);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(0, list.getCurrentIndex());

        click(R.id.indicator_repeat);
        play(1);
        // With repeat clicked once more, the end of the last track stops playback and clears the
        // title.
        idleFor(10500);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals("", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Playback starts at the first entry of the shuffle order, so the track end should move to
        // the second entry.
        play(list.shuffleOrder.get(0));
        idleFor(10500);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(list.shuffleOrder.get(1).intValue(), list.getCurrentIndex());
    }

    @Test
    public void shareFromOptionsAndTrackContextMenuSendsNowPlayingText() {
        play(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));

        // the track context menu of a row (long press) shares that track
        assertTrue(row(0).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_share).equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItThenPlaysTheTrack() {
        // as after the screen and the service went away
        controller.stop();
        Host.runServices();
        audio = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio149750_PlaylistManager.createLoadIntent(app, "Audio149750_playlist.json");
        Intent play = new Intent("com.garladex.elawadi.audio.action.PLAY", null, app, AudioService.class)
            .putExtra("com.garladex.elawadi.extra.TRACK_INDEX", 1)
            .putExtra("com.garladex.elawadi.extra.PLAYLIST_ID", "Audio149750/playlist_0")
            .putExtra("com.garladex.elawadi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));

        audio.onStartCommand(play, 0, 1);
        // The list is still null here, because the load intent has only been queued and has not
        // run yet.
        assertNull(audio.getPlaylist());
        Host.runServices();
        assertEquals("Audio149750/playlist_0", audio.getPlaylist().id);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Tone B", audio.getCurrentItem().title);
    }

    @Test
    public void playerErrorStopsWithItsMessage() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            // The error fires 500 ms into playback, and the one second idled below passes it; (1,
            // -1004) in the message are the MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO codes.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        play(0);
        idleFor(1000);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals("Unable to play Tone A: (1, -1004)", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
