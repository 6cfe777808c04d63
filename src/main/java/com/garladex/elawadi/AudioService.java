/*
 * Holds at most one MediaPlayer, which play rebuilds for every track and release frees after
 * saving the position. A PLAY for a playlist other than the current one waits in pendingPlay while
 * the playlist is requested, and onPlaylistLoaded, posted to the main thread, starts it once the
 * matching playlist arrives. setState mirrors every state change onto the playlist and broadcasts
 * it. Completion advances to the next track automatically, and errors stop playback and broadcast
 * a message.
 */
package com.garladex.elawadi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset items from the app's assets, remote
 * items from their url, or from the cached file when the cache has it. Started with the actions
 * below, bound through ServiceBinder, and answering by local broadcasts. The position a track
 * was left at is kept in its main-cache entry, and playing it again resumes from there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as a
     * loaded track.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.garladex.elawadi.audio.action.";
    private static final String BROADCAST = "com.garladex.elawadi.broadcast.";
    private static final String EXTRA = "com.garladex.elawadi.extra.";

    /** The running service, and a PLAY that waits for its playlist to be loaded. */
    private static AudioService running;
    private static Intent pendingPlay;

    /**
     * Kept from the last PLAY that carried PLAYER_TYPE and sent with every state broadcast.
     */
    public int playerType;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only for a remote url with no usable cached file.
     */
    private boolean streaming;
    private MediaPlayer player;

    /**
     * The manager hands over a loaded playlist; a waiting PLAY for it now plays its track.
     * Called from the manager's thread, so the work goes to the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reading and clearing pendingPlay happens on the main thread, the same thread that sets
        // it in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent play = pendingPlay;
                int index = play != null ? play.getIntExtra(EXTRA + "TRACK_INDEX", -1) : -1;
                // Only a waiting PLAY whose PLAYLIST_ID equals the loaded id and whose TRACK_INDEX
                // the playlist accepts is taken; otherwise it keeps waiting.
                if (running != null && loaded != null && loaded.isValidIndex(index) &&
                    loaded.id != null && loaded.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    pendingPlay = null;
                    running.setPlaylist(loaded);
                    running.play(index);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static callbacks reach this instance.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        // A newer instance registered in onCreate is left in place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra the previous player type stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A different or first playlist is fetched first and nothing plays yet; with no id and
            // no current playlist the PLAY does nothing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent);
            }
            else if (playlist != null) {
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
                if (index < 0) {
                    // No TRACK_INDEX means the current track, or track 0 when none is selected yet
                    // (current index -1).
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                // Resuming the paused track keeps its player and position instead of rebuilding
                // it.
                if (state == State.Paused && AudioItem.same(currentItem, playlist.getItem(index))) {
                    player.start();
                    setState(State.Playing);
                }
                else {
                    play(index);
                }
            }
        }
        else if (getPauseAction().equals(action)) {
            // A track still Preparing cannot be paused.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            if (playlist != null) {
                int index = getNextAction().equals(action) ?
                    playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
                // setState re-broadcasts Stopped so listeners refresh the moved selection.
                if (state == State.Stopped) {
                    // nothing plays: only the selection moves
                    setState(State.Stopped);
                }
                else if (index >= 0) {
                    play(index);
                }
            }
        }
        // Not recreated by the system after being killed, which is why a null intent is still
        // handled.
        return START_NOT_STICKY;
    }

    /** Keeps the PLAY until onPlaylistLoaded and asks for the playlist to be loaded. */
    private void requestPlaylist(Intent intent) {
        // A newer PLAY replaces an older waiting one. Without a load intent it waits for a load
        // started elsewhere.
        pendingPlay = intent;
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                load.send();
            }
            catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
                broadcastError(e.toString());
            }
        }
    }

    private void play(int index) {
        // Saves the previous track's position and frees its player before a new one is built.
        release();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // The index is stored before loading, so the playlist points at this track even when
        // loading fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Source order: cached file first, then the remote url, then the asset under the
            // playlist's folder.
            String cached = getCachedPath(item.url);
            streaming = cached == null && item.isRemote();
            if (cached != null) {
                player.setDataSource(cached);
            }
            else if (streaming) {
                player.setDataSource(item.url);
            }
            else {
                AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.url));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference once setDataSource returns, so the descriptor
                // can close here.
                fd.close();
            }
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                          .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            // onPrepared continues; until then the state is Preparing and release does not save a
            // position.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    /** The cached file of a url, when the main cache has it downloaded and the file is there. */
    static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCacheFor("audio_cache.dat");
        String path = cache != null && cache.isCached(url) ? cache.getFilePath(url) : null;
        // A cache entry whose file was removed counts as uncached, so the url is streamed again.
        return path != null && new File(path).exists() ? path : null;
    }

    /** Keeps the play position of the current track in its main-cache entry, to resume from. */
    private void savePosition(int msec) {
        AudioCacheMap cache = AudioCacheService.getCacheFor("audio_cache.dat");
        if (cache != null) {
            // The current status is written back unchanged, so only the position changes.
            cache.setStatus(currentItem.url, msec, cache.getStatus(currentItem.url));
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void release() {
        // Only a prepared player has a meaningful position; a failed or preparing one saves
        // nothing.
        if (isTrackLoaded()) {
            savePosition(player.getCurrentPosition());
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        release();
        setState(State.Stopped);
        broadcastError("Unable to play " + getNowPlayingText() + ": " + message);
    }

    private void setState(State newState) {
        state = newState;
        // The copy on the playlist lets code that only holds the playlist see the state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                      .putExtra(EXTRA + "STATE", newState.name())
                      .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AudioCacheMap cache = AudioCacheService.getCacheFor("audio_cache.dat");
        int saved = cache != null ? cache.getItem(currentItem.url).position : 0;
        // Resumes only inside the track: 30000 on a 200000 ms track seeks to 30 s, while 0 or a
        // value at or past the end starts from the beginning.
        if (saved > 0 && saved < mp.getDuration()) {
            mp.seekTo(saved);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the track is over: the next time it starts from the beginning
        state = State.Stopped;
        savePosition(0);
        // AUTOMATIC, unlike the MANUAL of the NEXT action; a result below 0 ends playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index >= 0) {
            play(index);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("(" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** false drops a PLAY that still waits for its playlist: the screen now chose what plays. */
    public void setAutoPlay(boolean autoPlay) {
        if (!autoPlay) {
            pendingPlay = null;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 when no track is loaded.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        // A track still Preparing reports false even when it streams.
        return isTrackLoaded() && streaming;
    }

    public void seekTo(int msec) {
        if (isTrackLoaded()) {
            player.seekTo(msec);
            // Broadcasts the requested position, not the one the player settles on.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", msec));
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the url when the title is missing or empty; "" before any track.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF without a playlist; the mode lives on the playlist, so a new playlist brings its
        // own.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // onStartCommand compares incoming actions with these strings.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
