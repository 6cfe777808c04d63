/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports results through local broadcasts. Each operation records its progress as a status that
 * setStatus mirrors into private preferences, so the static query helpers can read it from any
 * context. LOAD stores its result in the static currentPlaylist, which EXPAND rebuilds from
 * string-array resources and SAVE writes out; EXPAND can also chain into a save. A CANCEL intent
 * is acted on in onStartCommand, where it flags the running loader or expander.
 */
package com.garladex.elawadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio149750_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value written to preferences; it is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and never reset, so it stays true for every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;

    /** The current playlist.  Used for expanding. */
    private static Playlist currentPlaylist;

    /**
     * The loader and expander in use, kept so that onDestroy and a CANCEL intent can mark them
     * cancelled from the main thread.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Builder expander;
    /**
     * Assigned in onCreate; every broadcast goes through it, so broadcasts stay within this app.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio149750_PlaylistManager() {
        super("Audio149750_PlaylistManager");
    }


    /**
     * Builds a LOAD intent whose max age of 0 makes loadPlaylist ignore the file's age; a LOAD
     * intent without that extra would use one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.garladex.elawadi.Audio149750.PlaylistManager.action.LOAD",
                null,
                context,
                Audio149750_PlaylistManager.class);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME",               filename);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.MAX_AGE_MILLISECS",      0L);
        return intent;
    }

    /**
     * Loads a playlist file.
     *
     * @param   filename
     * @param   maxAgeMillis    -- If negative or zero, then the age is ignored.
     * @return  <code>Playlist</code>, or <code>null</code> for any reason.
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist                playlist    = null;
        // A new Storage per load replaces the previous one, so cancellation reaches only the
        // latest loader.
        loader = new Playlist.Storage();
        if (loader == null)
            return playlist;
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long millis = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without changing the status, leaving LOADING
            // for onHandleIntent to report.
            if (loader.isCancelled() || loader.state == Playlist.Storage.State.FAILED) {
                playlist = null;
            }
            else {
                long age = (millis - loader.timestamp);
                // Skip the file if it is older than the requested maximum age
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service receives the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException ex) {
            // A missing file yields NOT_FOUND without a stack trace; other I/O errors are printed
            // and yield ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status from the preferences that setStatus writes, so any context can query it;
     * the result is UNKNOWN if nothing was stored, and valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus         status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.garladex.elawadi.Audio149750.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
                &&
                prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The same text as the preferences file name, with a trailing dot.
     */
    public static String getKeyPrefix() {
        return "com.garladex.elawadi.Audio149750.PlaylistManager.";
    }

    //region operations

    static void setCurrentPlaylist(Playlist playlist) {
        // Installs the playlist that later EXPAND and SAVE intents act on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING report below.
        if (playlist==null || filename==null || "".equals(filename))
            ;
        else {
            // While the status is SAVING, onDestroy leaves the loader uncancelled.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.Storage(playlist);
            if (loader == null)
                return;

            try {
                // Success returns early, so the error report after the block is reached only on
                // bad input or an IOException.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and stores it in the preferences.
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
        saveStatus("STATUS", this.status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME",               filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences("com.garladex.elawadi.Audio149750.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString(key,      status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which step failed from the current status, so setStatus must run before
        // this.
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.STATUS",                 status.name());
        if (filename != null)
            intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME",           filename);
        if (playlistId != null)
            intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.PLAYLIST_ID",        playlistId);

        broadcastManager.sendBroadcast(intent);
    }
    //endregion instance methods

    //region public static methods

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, which persists in preferences after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    //endregion public static methods

    //region       service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running loader or expander is cancelled, and the loader is left alone
        // during a save.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING))
                loader.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING))
            expander.cancel();
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.garladex.elawadi.Audio149750.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            final String      filename    = intent.getStringExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is one day; createLoadIntent always sets 0, which
            // disables the check.
            final long        maxAgeMilli = intent.getLongExtra("com.garladex.elawadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist    = loadPlaylist(filename, maxAgeMilli);
            // Checked after loading, so a cancel that arrives mid-load wins even over a playlist
            // already handed to AudioService.
            if (cancelled ||
                    (loader!=null   && loader.isCancelled()) ||
                    (expander!=null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result falls through to the PLAYLIST_NOT_LOADED broadcast below, which
            // carries whatever status loadPlaylist left.
            if (playlist == null)
                ;
            else {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced before the broadcast goes out, so receivers see
                    // the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME",             filename);
                    broadcastIntent.putExtra("com.garladex.elawadi.PlaylistManager.extra.PLAYLIST_ID",          playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.garladex.elawadi.PlaylistManager.extra.STATUS",   status.name());
            broadcastIntent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if ("com.garladex.elawadi.Audio149750.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so the whole expansion works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            final Playlist      current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String        id      = current.id;

            // Missing extras default to 0, so each of these ids must name a string array for
            // getStringArray to succeed.
            final int           fileResId   = intent.getIntExtra("com.garladex.elawadi.PlaylistManager.extra.FILES_RES_ID",        0);
            final int           titlesResId = intent.getIntExtra("com.garladex.elawadi.PlaylistManager.extra.TITLES_RES_ID",       0);
            final int           descResId   = intent.getIntExtra("com.garladex.elawadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int           typeResId   = intent.getIntExtra("com.garladex.elawadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
            final String     saveFilename   = intent.getStringExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving, but a null one does not; savePlaylist then
            // reports ERROR_SAVING.
            final boolean      saveExpanded = "".equals(saveFilename) ? false : intent.getBooleanExtra("com.garladex.elawadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            }
            else if (current == null)
                ;
            else {
                Resources   resources = getResources();
                if (resources != null) {
                    // The builder keeps the playlist's id and legacy flag and copies its name,
                    // version, source and creation time before the resource arrays are added as
                    // tracks.
                    expander = new Playlist.Builder(current.id, current.legacy);
                    if (expander != null) {
                        final String[]  files = resources.getStringArray(fileResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[]   desc = resources.getStringArray(descResId);
                        final String[]   type = resources.getStringArray(typeResId);
                        final Playlist.Builder builder = expander;
                        builder.name = current.name;
                        builder.version = current.version;
                        builder.source = current.source;
                        builder.created = current.created;
                        expanded = builder.addTracks(files, titles, desc, type).build();
                    }
                }
            }

            // Checked before the result, so a cancelled build is reported as cancelled even if it
            // returned a playlist.
            if (expander!=null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service receives the expanded playlist before currentPlaylist is
                // replaced and the broadcast is sent.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expanded;
                    broadcastIntent.putExtra("com.garladex.elawadi.PlaylistManager.extra.PLAYLIST_ID",          expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // When saving is requested, the SAVED or ERROR_SAVING status replaces EXPANDED.
                if (saveExpanded) {
                    savePlaylist(expanded, saveFilename);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        else if ("com.garladex.elawadi.Audio149750.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist current  = currentPlaylist;
            final String filename   = intent.getStringExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME");

            savePlaylist(current, filename);
        }
        else if ("com.garladex.elawadi.Audio149750.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garladex.elawadi.Audio149750.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy on the worker, which
                // checks these flags after its current step.
                cancelled = true;
                if (loader   != null) loader.state = Playlist.Storage.State.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping the service ends its worker looper, so intents still queued are not
                // handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion
}
