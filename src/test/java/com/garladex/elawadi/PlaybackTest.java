package com.garladex.elawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Playback: the screen's controls drive AudioService, whose broadcasts drive the screen. Started
 * services are run as Android would run them (drain); the shipped list holds Tone A and Tone B.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio149750 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the host's part: every data source plays for 10 seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent("com.garladex.elawadi.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        bind(new Intent("com.garladex.elawadi.AudioCache.action.START", null, app, AudioCacheService.class),
             cache.onBind(null));
        screen = Robolectric.buildActivity(Audio149750.class).setup().get();
        drain();
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Runs the started services until none is left, idling the main looper between them. */
    private void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            }
            else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        drain();
    }

    private void play(int row) throws Exception {
        row(row).performClick();
        drain();
    }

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

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapPlaysAndPauseResumeStopFollowOnScreen() throws Exception {
        play(1);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Tone B", audio.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("\u25b6", rowMark(1));
        assertEquals("", rowMark(0));
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));

        // paused: play shows, and the time label blinks
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("\u275a\u275a", rowMark(1));
        idleFor(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // play resumes the paused track where it was
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertTrue(audio.getCurrentPosition() >= 2000);

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // the options menu's stop
        play(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        drain();
        assertEquals(AudioService.State.Stopped, audio.getState());
    }

    @Test
    public void nextAndPreviousMoveSelectionOrPlayback() throws Exception {
        Playlist list = audio.getPlaylist();
        // nothing plays: the selection moves, and the list shows it
        click(R.id.next);
        click(R.id.next);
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
    public void seekMovesPlayerAndStoppedTrackResumesFromSavedPosition() throws Exception {
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        drain();
        assertEquals(4000, audio.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.stop);
        assertEquals(4000, AudioCacheService.getCacheFor("audio_cache.dat").getItem(audio.getCurrentItem().url).position);
        play(0);
        assertEquals(4000, audio.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() throws Exception {
        Playlist list = audio.getPlaylist();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        play(0);
        idleFor(10500);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(0, list.getCurrentIndex());
        assertTrue(audio.getCurrentPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        play(1);
        idleFor(10500);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(0, list.getCurrentIndex());

        click(R.id.indicator_repeat);
        play(1);
        idleFor(10500);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals("", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        play(list.shuffleOrder.get(0));
        idleFor(10500);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(list.shuffleOrder.get(1).intValue(), list.getCurrentIndex());
    }

    @Test
    public void shareSendsNowPlayingText() throws Exception {
        play(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItThenPlaysTheTrack() throws Exception {
        audio = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio149750_PlaylistManager.createLoadIntent(app, "Audio149750_playlist.json");
        Intent play = new Intent("com.garladex.elawadi.audio.action.PLAY", null, app, AudioService.class)
            .putExtra("com.garladex.elawadi.extra.TRACK_INDEX", 1)
            .putExtra("com.garladex.elawadi.extra.PLAYLIST_ID", "Audio149750/playlist_0")
            .putExtra("com.garladex.elawadi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));

        audio.onStartCommand(play, 0, 1);
        assertNull(audio.getPlaylist());
        drain();
        assertEquals("Audio149750/playlist_0", audio.getPlaylist().id);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Tone B", audio.getCurrentItem().title);
    }

    @Test
    public void playerErrorStopsWithItsMessage() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        play(0);
        idleFor(1000);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertTrue(text(R.id.track_title).startsWith("Unable to play Tone A"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
