/*
 * Shows a list of audio tracks with a player bar and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps track of downloaded copies. The playlist is either built
 * from resource arrays in onCreate or requested from Audio149750_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into playlist, adapter and service updates. onStart binds both
 * services and registers four local receivers, and onStop unbinds and unregisters them, so service
 * broadcasts reach this screen only between those calls. Shuffle and repeat modes are kept in
 * shared preferences. CacheSyncTask reconciles cache status with the files on disk and with
 * playback.
 */
package com.garladex.elawadi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own button listener and as both TrackListAdapter callbacks. refreshAdapter passes
 * this three times when it builds the adapter, so row taps reach onTrackSelected and long presses
 * reach onCreateTrackContextMenu.
 */
public class Audio149750 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Managed dialog ids for showDialog. Choosing track info shows GETTING_TRACK_INFO_DIALOG, and
     * its onPrepareDialog starts the fetch. showTrackInfo then removes it and shows
     * TRACK_INFO_DIALOG with the collected fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, when
     * access was given, resumes the sound-setting flow with the pending code and row.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Permission request codes, one per system sound type. They go out through requestPermissions
     * and come back in onRequestPermissionsResult, where each is mapped to its RingtoneManager
     * type. While the request is open, the code is also held in pendingRequestCode.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Context menu group ids. onCreateTrackContextMenu adds every entry with its group set to one
     * of these and its item id set to the row index. onContextItemSelected switches on the group
     * and reads the row back from the item id.
     */
    private static final int RINGTONE_CONTEXT_MENU = 1;
    private static final int NOTIFICATION_CONTEXT_MENU = 2;
    private static final int ALARM_CONTEXT_MENU = 3;
    private static final int SHARE_CONTEXT_MENU = 4;
    private static final int TRACK_INFO_CONTEXT_MENU = 6;
    private static final int START_NEXT_FILE_AS_ONLINE_CONTEXT_MENU = 11;
    private static final int ADD_TO_CACHE_CONTEXT_MENU = 12;
    private static final int REMOVE_FROM_QUEUE_CONTEXT_MENU = 13;
    private static final int START_NEXT_FILE_CONTEXT_MENU = 14;
    private static final int START_THIS_FILE_CONTEXT_MENU = 15;
    private static final int PAUSE_THIS_FILE_CONTEXT_MENU = 16;
    private static final int STOP_THIS_FILE_CONTEXT_MENU = 17;
    private static final int CLEAN_STATE_CONTEXT_MENU = 18;
    private static final int REMOVE_FROM_CACHE_CONTEXT_MENU = 19;

    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a new title may replace it. It is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * outlive an unbind in onStop. Code that uses it checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /** Set by each bind of the cache service, so onStop unbinds it even before it connects. */
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync pass runs at a time. startCacheSync starts a new task only when this is
     * null or finished, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track info text. It is captured on save while the dialog shows,
     * restored in onCreate, reset to 0 for each new track and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents. They live in fields and not only in the
     * views, so onSaveInstanceState can store them and a recreated activity can show the same
     * dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set when the track info entry is chosen and
     * cleared when the result is shown, on cancel or on failure. While set, it is saved as a
     * parcelable, and onCreate treats its return as track info still being shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so that the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's url by isNewHtml. When the two are equal, onPrepareDialog
     * skips the stream fetch and shows empty info at once. Declared volatile so a write made on
     * one thread is visible on the others. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Audio149750_PlaylistManager, by load or expand, rather
     * than straight from the resource arrays. In that case onStop saves it and onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the audio service are present.
     * onServiceConnected and refreshAdapter clear it after acting, and onCreate resets it to
     * false.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu. It is null before the menu is built and when the
     * action was removed. showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was asked for before the menu item existed;
     * onCreateOptionsMenu shows it once the item is found. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel clear
     * it. It is saved and restored, and while it is true onCreate loads the playlist with a zero
     * max age.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. In onServiceConnected it is replaced by the service's own instance
     * when the two match; from then on both sides hold the same object, so a change to one is a
     * change to the other.
     */
    private Playlist playlist;
    private AdLoader pendingAdLoader;
    /**
     * Views cached on first lookup. seekBar and titleView are set to null in onStop, and playTrack
     * also clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the activity_000_classes array, found once in onCreate, or -1 if
     * absent. The share fallbacks pass it to ActivityTitles.getTitle.
     */
    int activityIndex = -1;
    /**
     * Sound type request code and track row, held across the permission dialogs and system
     * screens; -1 means nothing is pending. Every path through the flow, granted or not, ends by
     * setting both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playback mode read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode changes update the text of the toast
     * on screen rather than stacking new ones.
     */
    private Toast toast = null;
    /**
     * Colour for the player controls, the title, the times and the active mode icons. The starting
     * value holds only until applyThemeColors runs from onCreate.
     */
    private int accentColor = -536870913;
    /**
     * Dimmed colour for the shuffle and repeat icons when their mode is off. Set by
     * applyThemeColors.
     */
    private int themeColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceBinding
     * is set before each bindService call, so onStop unbinds even when the connection has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries; each handler checks its flag again before acting.
     * shareActionEnabled decides whether the options menu keeps the share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blinker tick applies to the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on that thread. showTrackInfo and
     * the info failure paths post their dialog changes here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row from the AutoPlayTrack intent extra, or -1. It is played once both a playlist and the
     * service exist, by onServiceConnected or by refreshAdapter, and is then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding started in onStart or in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder. The service comes from its serviceRef and
            // may be null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The refresh comes first so the seek bar, times and title reflect the service before
            // the playlist is reconciled below.
            refreshPlayerUi();
            // A paused track of this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.State.Paused) {

                startBlinking();
            }

            // get the playlist
            if (playlist != null && audioService != null) {
                // There are three outcomes. A matching non-empty service playlist is adopted. A
                // missing or empty one is replaced by this playlist. A different non-empty one is
                // left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps the service's current index and player
                    // state visible in the list, and the adapter is pointed at that same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter =
                            (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // playlist is empty; update it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit row from the intent wins over the play-first request. Both are
                // cleared so that a later reconnect does not play the track again.
                if (autoPlayTrack >= 0) {
                    // autoplay the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons and cache sync also run while the playlist is still missing; startCacheSync
            // does nothing until a playlist arrives.
            updateModeIcons();
            startCacheSync();
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding made in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // select the main cache, saving and closing any other open cache
            String mainCacheName = "audio_cache.dat";
            if (mainCacheName.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!mainCacheName.equals(audioCacheService.currentName)) {
                        if (audioCacheService.currentName == null || audioCacheService.currentName.length() <= 0) {
                            audioCacheService.selectCache(mainCacheName, true);
                        }
                        else {
                            audioCacheService.startSaving(audioCacheService.currentName, audioCacheService.cache);
                            audioCacheService.selectCache(mainCacheName, false);
                        }
                    }
                }
                else {
                    audioCacheService.selectCache(mainCacheName, false);
                }
            }

            // merge this activity's cache into the main cache
            String lastCacheName = "Audio149750_cache.dat";
            if (lastCacheName.length() > 0 &&
                !AudioCacheService.wasNotFound(audioCacheService, lastCacheName) &&
                !lastCacheName.equals(audioCacheService.currentName)) {

                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garladex.elawadi.extra.FILENAME", lastCacheName);
                intent.putExtra("com.garladex.elawadi.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // While the loader is still reading the selected cache, startCacheSync waits. The
            // LOADED broadcast retries it through AudioCacheServiceReceiver.
            startCacheSync();
        }

        // audioCacheService keeps its last reference; only the bound flag and pendingAdLoader are
        // reset.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingAdLoader = null;
        }
    };

    /**
     * Each tick shows the current time when blinkVisible is true and hides it otherwise, then
     * flips the flag, so consecutive ticks alternate. startBlinking schedules it, and
     * showCurrentTime stops it and leaves the time visible.
     */
    private Blinker blinker =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Moves the seek bar and time text once a second. It re-posts itself only while the service
     * reports playing, so the loop ends by itself when playback pauses or stops; refreshPlayerUi
     * starts it again.
     */
    private Runnable seekBarUpdater =
        new Runnable() {

            @Override
            public void run() {

                if (audioService != null) {
                    int msec;

                    if (seekBar != null) {
                        msec = audioService.getCurrentPosition();
                        // A position of -1 means the service has none, and the text then shows
                        // 0:00.
                        if (msec != -1) {
                            seekBar.setProgress(msec);
                            setCurrentTimeText(TimeFormatter.format(msec));
                        }
                        else {
                            seekBar.setProgress(msec);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekBarUpdater, 1000L);
                        }
                    }
                }
            }
    };

    /**
     * Builds the share text for one item. For example, title "Song", album "A" and artist "B" give
     * "Song (A, B)", followed by a space and the url when the url can be shared. With no title
     * only the url is used. With neither the text is empty. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String contentText;
        String itemTitle;
        String album;
        String artist;
        String language;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasLanguage;

        // Stays empty when the item is null or has neither a title nor a url, which makes the
        // method return an empty string.
        contentText = "";

        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                album = item.album;
                artist = item.artist;
                language = item.language;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasLanguage = language != null && language.length() > 0;

                // Language joins album and artist inside the parentheses. For example, title Song
                // with only language en gives Song (en), and album A with language en gives Song
                // (A, en).
                if (hasAlbum || hasArtist || hasLanguage) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(itemTitle).append(" (");

                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasLanguage) {
                            builder.append(", ").append(language);
                        }
                    }
                    else if (hasArtist) {
                        builder.append(artist);
                        if (hasLanguage) {
                            builder.append(", ").append(language);
                        }
                    }
                    else if (hasLanguage) {
                        builder.append(language);
                    }

                    builder.append(")");
                    itemTitle = builder.toString();
                }
                // The url is added only when the item reports a shareable url, separated from the
                // title by a space.
                if (item.hasShareableUrl()) {
                    contentText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.url;
                }
                else {
                    contentText = itemTitle;
                }
            }
            else {
                // Without a title, the url stands alone when one is present.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    contentText = item.url;
                }
            }
        }

        // The built text fills the listening_to format argument. Callers treat an empty result as
        // a cue to use the activity title instead.
        return contentText.length() > 0 ? getString(R.string.listening_to, contentText) : "";
    }

    /**
     * Second step of setting a system sound, which needs write access to external storage. The
     * request code and row are stored first because the answer may arrive later, through a dialog
     * or through onRequestPermissionsResult. If the permission is already granted, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the user confirms first. OK requests the permission with
            // the stored request code. Cancel, back or any other button abandons the flow by
            // clearing the pending values.
            if (ActivityCompat.
                          shouldShowRequestPermissionRationale(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                      pendingRequestCode = -1;
                                                      pendingTrackIndex = -1;
                                                      return;
                                                  case DialogInterface.BUTTON_POSITIVE:
                                                      ActivityCompat.
                                                          requestPermissions(Audio149750.this,
                                                                             new String[] {
                                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                             },
                                                                             pendingRequestCode);
                                                      return;
                                                  default:
                                                      pendingRequestCode = -1;
                                                      pendingTrackIndex = -1;
                                                      return;
                                              }
                                          }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                          }
                                      });
                // The dialog's listeners finish or abandon the request, so nothing more happens
                // here.
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.
                requestPermissions(this,
                                   new String[] {
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE
                                   },
                                   requestCode);
            // The answer arrives in onRequestPermissionsResult under requestCode, which maps it to
            // a sound type and uses pendingTrackIndex as the row.
            return;
        }

        // permission has been granted
        switch (requestCode) {
            // Each request code maps to its RingtoneManager type; an unknown code sets nothing.
            case RINGTONE_REQUEST:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio149750_PlaylistManager to load the saved playlist json. The answer comes back as a
     * PLAYLIST_LOADED or a PLAYLIST_NOT_LOADED broadcast. On PLAYLIST_NOT_LOADED, the receiver
     * expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        // try to load the playlist
        intent =
            new Intent("com.garladex.elawadi.Audio149750.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio149750_PlaylistManager.class);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME",
                        "Audio149750_playlist.json");
        // maxAge is in milliseconds. onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000,
        // which is one day. onCreate passes 0 while track info is shown or being restored.
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Final step of a track info fetch. The task and the pending item are cleared at once. The
     * dialog work is posted to handler, so the UI changes run on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // update the UI on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so a later fetch
                    // builds a fresh one through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String extra;

                    // Stream details count only when info is neither null nor the shared empty
                    // instance. Otherwise only the item's title is shown and the stream section
                    // stays empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a current song, the title becomes the item title, a blank line,
                        // then the song.
                        if (info.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getCurrentSong();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, taken from whether serverStatus is non-zero; current and unique
                        // listeners; peak listeners; maximum listeners; and bitrate.
                        StringBuilder builder =
                        new StringBuilder().
                            append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
                            append(lineSep).
                            append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).
                            append(lineSep).
                            append(getString(R.string.metadata_peak_listeners, info.peakListeners)).
                            append(lineSep).
                            append(getString(R.string.metadata_max_listeners, info.maxListeners)).
                            append(lineSep).
                            append(getString(R.string.metadata_bitrate, info.bitrate));
                        extra = builder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        extra = "";
                    }
                    // Artist, album and year are cleared so that values from an earlier track are
                    // not shown. onPrepareDialog hides every section whose text is empty.
                    trackInfoShoutcast = extra;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog returns early when
                    // it is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable in the dimmed themeColor. SHUFFLE keeps the
     * current drawable and only tints it with accentColor. Any other mode is treated like
     * SEQUENTIAL.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton imageView;

        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(themeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(themeColor,
                                             PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows status as a toast when it is non-empty.
     * Switching to SHUFFLE draws a fresh order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String status) {
        Playlist updateAudioPlaylist;
        boolean copiedOrder;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            updateAudioPlaylist = audioService.getPlaylist();
        }
        else {
            updateAudioPlaylist = null;
        }

        if (updateAudioPlaylist != null) {
            updateAudioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                copiedOrder = false;
                // The service list takes a copy of this playlist's order when it has no items or
                // the same number of items, so both show the tracks in one order. For example, an
                // order of 10 against 10 service items is copied, while against 12 items the
                // service shuffles on its own. When both are the same object, copying keeps the
                // order shuffled only once.
                if (playlist != null &&
                    playlist.shuffleOrder != null &&
                    (updateAudioPlaylist.items == null ||
                     updateAudioPlaylist.items.size() == 0 ||
                     playlist.shuffleOrder.size() == updateAudioPlaylist.items.size())) {
                    // use the same shuffle order as this playlist
                    updateAudioPlaylist.shuffleOrder =
                        new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    updateAudioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value immediately.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * OFF shows the repeat drawable in themeColor. ONE_TRACK shows the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both in accentColor. Unknown modes fall back to the OFF
     * look.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(themeColor,
                                             PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, then updates the icon and the
     * REPEAT_MODE preference. onClick passes a status text for a toast; the options menu passes
     * null, so no toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Closing the dialog with back or an outside touch goes to
     * the cancel listener instead.
     */
    private void showConfirmDialog(String description,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
            setMessage(description).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * is on this playlist. For example, while the service plays another screen's playlist, this
     * screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for the file in the cache directory. CacheSyncTask calls it from its background thread.
     */
    boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getCachePath(), fileName).exists();
    }

    /**
     * A null url counts as not new, so a live stream without a url goes straight to empty info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a system sound on devices where canWriteSettings is false. After
     * confirmation, it opens the system write-settings screen for this package, and
     * onActivityResult continues to the storage permission step with the stored code and row.
     * Cancel, back or other buttons clear the pending values.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      switch (which) {
                                          case DialogInterface.BUTTON_NEGATIVE:
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                              return;
                                          case DialogInterface.BUTTON_POSITIVE:
                                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                              intent.setData(Uri.parse("package:com.garladex.elawadi"));
                                              startActivityForResult(intent,
                                                                     WRITE_SETTINGS_REQUEST);
                                              return;
                                          default:
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                              return;
                                      }
                                  }
                              },
                              new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                  }
                              });
    }

    // hand the loaded playlist to the audio service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, nothing is compared and the new playlist is handed over
            // below.
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                // equalPlaylist starts true. It stays true when current is the same object as the
                // service playlist, or when all ten listed fields are equal. A null current counts
                // as different, because instanceof is false for null.
                boolean equalPlaylist = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title) ||
                            !ObjectUtils.equal(servicePlaylist.id, current.id) ||
                            !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) ||
                            !ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                            !ObjectUtils.equal(servicePlaylist.type, current.type) ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                            !ObjectUtils.equal(servicePlaylist.source, current.source) ||
                            !ObjectUtils.equal(servicePlaylist.items, current.items) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equalPlaylist = false;
                        }
                    }
                    else {
                        equalPlaylist = false;
                    }
                }
                if (!equalPlaylist) {
                    // A playlist that differs from the service's and does not match the new one
                    // belongs elsewhere. The method returns, and the service keeps its own
                    // playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it points at the item the service is
                    // playing. Otherwise the playing item is searched for in the new playlist,
                    // first by equals and then by url ignoring case. For example, a playing url
                    // ending A.MP3 matches an entry ending a.mp3 at row 3, which gives index 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // find the playing item in the new playlist
                            index = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // fall back to matching the url
                                String url = playingItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 or an out-of-range value leaves the new
                    // playlist's own current index. When the playlists were equal, no index is
                    // carried over at all.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so the rows and
                // saveListPosition reflect what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            // playerType is reset to 0 with every hand-over, as at the other setPlaylist calls in
            // this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves accentColor and themeColor and tints the player widgets. newColor -1 means the
     * accent is derived from the toolbar theme's foreground. If no toolbar theme attribute exists,
     * accentColor keeps its old value. themeColor is the theme's dimmed foreground relative to the
     * accent, or the accent itself when there is no toolbar theme.
     */
    private void applyThemeColors(int newColor) {
        ImageView imageWidget;
        TextView textWidget;
        int toolbarTheme;
        int activityColor;

        activityColor = newColor;

        if (activityColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activityColor =
                    ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                this.accentColor = activityColor;
            }
        }
        else {
            this.accentColor = activityColor;
        }

        themeColor = this.accentColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColor =
                ThemeUtils.getDimmedForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
        }

        // Play, pause, the title, the times and prev/next use the accent. The two mode icons use
        // themeColor until updateShuffleIcon or updateRepeatIcon retints them.
        imageWidget = (ImageView)findViewById(R.id.play);
        if (imageWidget != null) {
            imageWidget.setColorFilter(accentColor,
                                       PorterDuff.Mode.SRC_IN);
        }
        imageWidget = (ImageView)findViewById(R.id.pause);
        if (imageWidget != null) {
            imageWidget.setColorFilter(accentColor,
                                       PorterDuff.Mode.SRC_IN);
        }
        textWidget = (TextView)findViewById(R.id.track_title);
        if (textWidget != null) {
            textWidget.setTextColor(accentColor);
        }
        textWidget = (TextView)findViewById(R.id.time_current);
        if (textWidget != null) {
            textWidget.setTextColor(accentColor);
        }

        imageWidget = (ImageView)findViewById(R.id.prev);
        if (imageWidget != null) {
            imageWidget.setColorFilter(accentColor,
                                       PorterDuff.Mode.SRC_IN);
        }
        imageWidget = (ImageView)findViewById(R.id.next);
        if (imageWidget != null) {
            imageWidget.setColorFilter(accentColor,
                                       PorterDuff.Mode.SRC_IN);
        }

        imageWidget = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageWidget != null) {
            imageWidget.setColorFilter(themeColor,
                                       PorterDuff.Mode.SRC_IN);
        }
        imageWidget = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageWidget != null) {
            imageWidget.setColorFilter(themeColor,
                                       PorterDuff.Mode.SRC_IN);
        }
        textWidget = (TextView)findViewById(R.id.time_total);
        if (textWidget != null) {
            textWidget.setTextColor(accentColor);
        }
    }

    /**
     * Final step of setting a system sound; selectedIndex may be -1 when it comes from
     * pendingTrackIndex. The checks run in order, and the first failure shows a long toast:
     * storage mounted, playlist present, valid row, not a live stream, and, for ringtones only, a
     * phone radio. SetRingtoneService then gets the item, the playlist folder and the type, and
     * reports back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSystemSound(int selectedIndex, int target) {
        AudioItem itemToSet;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeLabel(target)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }
        itemToSet = null;
        if (playlist.isValidIndex(selectedIndex)) {
            itemToSet = playlist.getItem(selectedIndex);
        }
        if (itemToSet == null) {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream is refused for every target type.
        if (itemToSet.type.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getTypeLabel(target)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without a phone radio; only
        // ringtones are refused.
        if (!isCellularPhone() && target == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent =
            new Intent(this,
                       SetRingtoneService.class);
        intent.putExtra("com.garladex.elawadi.SetRingtoneService.AUDIO_ITEM", itemToSet);
        intent.putExtra("com.garladex.elawadi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garladex.elawadi.SetRingtoneService.RINGTONE_TYPE", target);
        startService(intent);
    }

    private void setTotalTimeText(String msecs) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msecs);
        }
    }

    /**
     * Marks the row as current, then looks the item up through the adapter. Nothing is played
     * before the adapter exists or while the service reference is null. The playlist is handed to
     * the service before the play intent, so the index refers to that playlist.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        TrackListAdapter adapter =
            (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item =
            adapter != null ? ((AudioItem) adapter.getItem(selectedIndex)) : null;
        if (item != null && audioService != null) {
            // reset the playlist state before playing any track
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // start AudioService and wait for broadcasts
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.garladex.elawadi.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            titleView = null;
            // A service reference without a binding, as after onServiceDisconnected, is bound
            // again with the same intent. onServiceConnected then refreshes the UI, so the refresh
            // below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String msecs) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msecs);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a RingtoneManager type, used in toasts. Only the three types used in this class
     * are accepted; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int target) {
        int labelId;

        switch (target) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + target);
        }

        return getString(labelId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. Before the
     * service starts, setCurrentPlaylist registers a bare playlist with the same id as onCreate's,
     * the stored modes and this class as owner. The manager fills it from the four array ids, and
     * the request carries the save-after-expanding flag. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent;

        intent =
            new Intent("com.garladex.elawadi.Audio149750.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio149750_PlaylistManager.class);
        // to expand a builder is needed
        Playlist.Builder builder;
        builder = new Playlist.Builder(this);
        builder.id = "Audio149750/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio149750_PlaylistManager.
            setCurrentPlaylist(builder.build());

        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio149750_track_files);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio149750_track_titles);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio149750_track_descriptions);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio149750_track_types);
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME",
                        "Audio149750_playlist.json");
        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows now if the menu exists, or once it is built.
        showRefreshAction();
    }

    /**
     * Attaches the adapter the first time and afterwards gives it the current playlist. It then
     * restores the scroll position and handles a pending autoplay when both a playlist and the
     * service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.
                setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else {
            // otherwise update the playlist
            TrackListAdapter listAdapter =
                (TrackListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or when it is paused on another
            // playlist, so it never interrupts something that is playing. For example, while the
            // service plays another playlist, nothing starts, but autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a play-first request there is nothing more to do.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean isPlayingThisPlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Preferences for the shuffle and repeat modes. Unlike getPreferences, which holds the list
     * position, this file's name is not taken from this class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.garladex.elawadi.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode. loadRepeatMode falls back to OFF when the key is missing, so the
     * playlist, service and OFF fallbacks here apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                // use mode from saved playlist
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                // use mode from AudioService default
                mode = audioService.getRepeatMode();
            }
            else {
                // use default
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored mode first, then the playlist, then the service, and
     * SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                // use from playlist
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // use mode from AudioService default
                mode = audioService.getShuffleMode();
            }
            else {
                // use default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences;

        preferences = getAppPreferences();
        // The stored string is passed to valueOf, so it must be one of the enum names, as written
        // by setRepeatMode.
        return preferences != null ?
            Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                                                              Playlist.RepeatMode.OFF.name())) :
            null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences;

        preferences = getAppPreferences();
        // Reads the name written by setShuffleMode; a missing key gives SEQUENTIAL.
        return preferences != null ?
            Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                                                               Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        int savedListIndex;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition;

            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        editor.
                            putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Also looks the seek bar up again, since onStop clears the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The test for whether the service is working on this screen's playlist. It gates seeking, the
     * play/pause look, where prev and next are sent, and every AudioServiceReceiver update.
     */
    private boolean isPlayingThisPlaylist() {
        return
            audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed to write system settings, so the result is
     * always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as a phone when it reports any phone type other than none, or when no
     * telephony service is available. A wifi-only tablet reporting PHONE_TYPE_NONE returns false,
     * so the ringtone entry is hidden and setAsSystemSound refuses ringtones.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)
                               getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag keeps a second call from posting a second chain of ticks.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Only fully mounted storage allows setting a sound; CacheSyncTask also accepts read-only
     * mounts.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, the progress view appears now and refreshInProgress becomes
     * false. Otherwise the request is kept in refreshInProgress for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the player bar in line with the service. When the service is on this playlist, the
     * seek bar is enabled and, once a track is loaded, takes the duration, position and title.
     * Otherwise the bar is disabled, the times and title are reset and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none has been set or it
                    // shows no_track. So, while the title view is cached, a message set from an
                    // ERROR broadcast stays visible.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curTime = audioService.getCurrentPosition();
                    String timeText;
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        timeText = TimeFormatter.format(curTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second update loop; seekBarUpdater stops by itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the one playing. The time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops any blinking so the 0:00 stays visible.
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the playlist with the manager and asks it to write the json file. Its
     * PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.garladex.elawadi.Audio149750.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio149750_PlaylistManager.class);

        intent.putExtra("com.garladex.elawadi.PlaylistManager.extra.FILENAME",
                        "Audio149750_playlist.json");
        Audio149750_PlaylistManager.
            setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative rows are ignored. Analytics records a Play event for every accepted tap.
     */
    @Override
    public void onTrackSelected(int selectedItem) {
        if (selectedItem < 0) {
            // no such item
            return;
        }

        // start AudioService and wait for broadcasts
        playTrack(selectedItem);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio149750");
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row and its group is the
     * action.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_CONTEXT_MENU, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio; see isCellularPhone.
        if (ringtoneMenuEnabled && isCellularPhone()) {
            contextMenu.add(RINGTONE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(NOTIFICATION_CONTEXT_MENU, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(ALARM_CONTEXT_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(SHARE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_share);
        }

        // The cache and player entries, each offered when its handler in onContextItemSelected
        // would act.
        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            contextMenu.add(START_NEXT_FILE_AS_ONLINE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(ADD_TO_CACHE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_add_to_cache);
        }
        if (item != null && audioCacheService != null && audioCacheService.cache != null &&
            item.url != null && item.url.length() > 0 &&
            (audioCacheService.cache.getStatus(item.url) == CacheItem.Status.QUEUED ||
             audioCacheService.cache.getStatus(item.url) == CacheItem.Status.DOWNLOADING)) {
            contextMenu.add(REMOVE_FROM_QUEUE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_remove_from_queue);
        }
        // True when the service is on this playlist and the row is its current track. It decides
        // between the two play groups and whether pause and stop appear.
        boolean current = audioService != null &&
                          playlist.matches(audioService.getPlaylist()) &&
                          playlist.isCurrentIndex(index);
        // Both play groups play the row: the current track's entry is offered beside pause and stop.
        contextMenu.add(current ? START_THIS_FILE_CONTEXT_MENU : START_NEXT_FILE_CONTEXT_MENU,
                        index, 0, R.string.audio_context_menu_play);
        if (current) {
            contextMenu.add(PAUSE_THIS_FILE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_pause);
            contextMenu.add(STOP_THIS_FILE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_stop);
        }
        // Reset is offered when the row is playing or a cache service is bound, which are the
        // cases in which its handler changes something.
        if (audioService != null && (current || audioCacheService != null)) {
            contextMenu.add(CLEAN_STATE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_clean_state);
        }
        if (item != null) {
            contextMenu.add(REMOVE_FROM_CACHE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_remove_from_cache);
        }
    }

    /**
     * Analytics title and type. The overrides that follow give fixed answers to the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149750_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If access is now granted and a request is pending,
     * the storage permission step continues. If access is still not granted, the pending values
     * are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {

                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play, pause and stop go to the service as intents. Prev and next move the
     * service when it is on this playlist and otherwise only move the local selection. The mode
     * icons toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service takes this playlist and plays its current row, or row 0 when there
                // is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                intent.putExtra("com.garladex.elawadi.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garladex.elawadi.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio149750");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // When another playlist is playing, only this list's selection changes and the rows
            // are redrawn; nothing plays.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // cycle repeat mode
            Playlist.RepeatMode repeatMode;

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a context menu entry. The row comes from the item id and the action from the group.
     * NO_POSITION or an unknown group goes to the superclass; every other case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackRow;

        trackRow = item.getItemId();
        if (trackRow == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
        // pendingTrackInfoItem.
        case TRACK_INFO_CONTEXT_MENU:
            if (playlist != null) {
                AudioItem selectedItem;
                selectedItem = playlist.getItem(trackRow);
                if (selectedItem != null) {
                    pendingTrackInfoItem = selectedItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            break;
        // The three sound entries share one flow. If system settings can be written, they go
        // straight to the storage permission step; otherwise they ask for settings access first.
        case RINGTONE_CONTEXT_MENU:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(RINGTONE_REQUEST, trackRow);
                }
                else {
                    requestWriteSettingsAndSet(RINGTONE_REQUEST, trackRow);
                }
            }
            break;
        case NOTIFICATION_CONTEXT_MENU:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(NOTIFICATION_REQUEST, trackRow);
                }
                else {
                    requestWriteSettingsAndSet(NOTIFICATION_REQUEST, trackRow);
                }
            }
            break;
        case ALARM_CONTEXT_MENU:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(ALARM_REQUEST, trackRow);
                }
                else {
                    requestWriteSettingsAndSet(ALARM_REQUEST, trackRow);
                }
            }
            break;
        // Shares the row as plain text. An empty description falls back to the listening_to text
        // with the activity title.
        case SHARE_CONTEXT_MENU:
            if (shareMenuEnabled) {
                Intent intent;
                intent = null;

                if (playlist != null) {
                    AudioItem itemToShare;

                    itemToShare = playlist.getItem(trackRow);
                    if (itemToShare != null) {
                        String contentText;

                        contentText =
                            buildNowPlayingText(itemToShare);
                        if (contentText.length() == 0) {
                            contentText =
                                getString(R.string.listening_to,
                                          ActivityTitles.getTitle(this, activityIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, contentText);
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Downloads a remote, non-live track and plays it once it is ready. The play intent names
        // the row, player type, playlist id, the manager's key prefix and the title. It also
        // carries a second PendingIntent that starts the manager's load of the playlist json.
        case START_NEXT_FILE_AS_ONLINE_CONTEXT_MENU:
            if (playlist != null) {
                AudioItem itemToStream = playlist.getItem(trackRow);
                if (itemToStream != null && itemToStream.isRemote() && !itemToStream.type.isLiveStream()) {
                    // Fresh request ids keep each PendingIntent distinct. Intents that differ only
                    // in their extras, under the same request code, would resolve to the same
                    // PendingIntent.
                    int requestId = RequestIds.next();
                    Playlist playThisPlaylist = playlist;
                    String trackTitle = itemToStream.title;

                    // intent that plays the track once it is available
                    Intent playIntent = new Intent("com.garladex.elawadi.audio.action.PLAY",
                                                   null,
                                                   this,
                                                   AudioService.class);
                    playIntent.putExtra("com.garladex.elawadi.extra.TRACK_INDEX", trackRow);
                    playIntent.putExtra("com.garladex.elawadi.extra.PLAYER_TYPE", 0);
                    if (playThisPlaylist != null) {
                        playIntent.putExtra("com.garladex.elawadi.extra.PLAYLIST_ID", playThisPlaylist.id);
                    }
                    playIntent.putExtra("com.garladex.elawadi.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio149750_PlaylistManager.getKeyPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.garladex.elawadi.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio149750_PlaylistManager.createLoadIntent(this,
                                                                                     "Audio149750_playlist.json");
                    playIntent.putExtra("com.garladex.elawadi.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                    if (pendingPlayIntent != null) {
                        // A bound cache service takes the download call directly. Otherwise a
                        // DOWNLOAD intent with the url, autoplay on and the play intent starts the
                        // download.
                        if (audioCacheService != null) {
                            audioCacheService.download(itemToStream.url,
                                                       false,
                                                       true,
                                                       pendingPlayIntent);
                        }
                        else {
                            Intent intent;
                            intent = new Intent("com.garladex.elawadi.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.garladex.elawadi.extra.FROM_URI", itemToStream.url);
                            intent.putExtra("com.garladex.elawadi.extra.AUTOPLAY", true);
                            intent.putExtra("com.garladex.elawadi.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio149750");
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues a remote, non-live track for download without playing it: directly when the cache
        // service is bound, otherwise through a DOWNLOAD intent with autoplay off.
        case ADD_TO_CACHE_CONTEXT_MENU:
            if (playlist != null) {
                AudioItem itemToCache = playlist.getItem(trackRow);
                if (itemToCache != null && itemToCache.isRemote() && !itemToCache.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent intent;

                        intent =
                            new Intent("com.garladex.elawadi.AudioCache.action.DOWNLOAD",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        intent.putExtra("com.garladex.elawadi.extra.FROM_URI", itemToCache.url);
                        intent.putExtra("com.garladex.elawadi.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else {
                        audioCacheService.enqueueDownload(itemToCache.url);
                    }
                }
            }
            break;
        // The status is checked again because it may have changed since the menu was built. Only a
        // queued or running download is cancelled.
        case REMOVE_FROM_QUEUE_CONTEXT_MENU:
            if (playlist != null && audioCacheService != null) {
                AudioItem itemToRemove = playlist.getItem(trackRow);
                if (itemToRemove != null) {
                    String url = itemToRemove.url;
                    if (audioCacheService.cache != null && url != null && url.length() > 0) {
                        CacheItem.Status status = audioCacheService.cache.getStatus(url);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            // cancel the queued or running download
                            Intent cancelIntent =
                                new Intent("com.garladex.elawadi.FileDownloader.action.CANCEL",
                                           null,
                                           audioCacheService.getApplicationContext(),
                                           FileDownloader.class);
                            // The cancel carries the url, the current time and the selected
                            // cache's name to FileDownloader.
                            cancelIntent.putExtra("com.garladex.elawadi.extra.FROM_URI", url);
                            cancelIntent.putExtra("com.garladex.elawadi.extra.TIMESTAMP",
                                                  System.currentTimeMillis());
                            cancelIntent.putExtra("com.garladex.elawadi.extra.AUDIO_CACHE_FILENAME",
                                                  audioCacheService.currentName);
                            audioCacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            break;
        // Both play groups play the row the same way.
        case START_NEXT_FILE_CONTEXT_MENU:
        case START_THIS_FILE_CONTEXT_MENU:
            playTrack(trackRow);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio149750");
            break;
        // Pause and stop act only when the row is still the current track of the playing playlist,
        // which may have changed since the menu was shown.
        case PAUSE_THIS_FILE_CONTEXT_MENU:
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackRow)) {

                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            break;
        case STOP_THIS_FILE_CONTEXT_MENU:
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackRow)) {

                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            break;
        // Resets a row. When it is the current playing track, the service also seeks to 0. With a
        // cache service bound, the row's cache entry gets 0 and its existing status through
        // setStatusAt. The list is redrawn only when something changed.
        case CLEAN_STATE_CONTEXT_MENU:
            if (audioService != null && playlist != null) {
                boolean changed;

                changed = false;
                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackRow)) {

                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setStatusAt(playlist.getUrl(trackRow), 0,
                                                      audioCacheService.getItem(playlist.getUrl(trackRow)).status);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setStatusAt(playlist.getUrl(trackRow), 0,
                                                  audioCacheService.getItem(playlist.getUrl(trackRow)).status);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Removes the row's cached file, directly or through a DELETE intent when the cache
        // service is not bound.
        case REMOVE_FROM_CACHE_CONTEXT_MENU:
            if (playlist != null) {
                AudioItem itemToUncache = playlist.getItem(trackRow);
                if (itemToUncache != null) {
                    if (audioCacheService == null) {
                        Intent intent;

                        intent =
                            new Intent("com.garladex.elawadi.AudioCache.action.DELETE",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        intent.putExtra("com.garladex.elawadi.extra.FROM_URI", itemToUncache.url);
                        startService(intent);
                    }
                    else {
                        audioCacheService.deleteCached(itemToUncache.url);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in this order: inflate the player controls and wire their clicks, prepare
     * the list, find this activity's index, restore saved state, read the autoplay row, and create
     * or request the playlist. Ads, rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149750_activity_title);

        ViewStub controlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id its own root declares.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that the list's own size does not change with its content, so it can
        // skip relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class names in the array are relative to the package. For example, "Audio149750" is
        // compared as "com.garladex.elawadi.Audio149750". activityIndex stays -1 when no entry
        // matches.
        if (activityIndex == -1) {
            // look up this activity's index in the activity class list
            String[] classes =
                getResources().getStringArray(R.array.activity_000_classes);
            String myActivityClass = getClass().getName();
            String packagePrefix =
                getPackageName() + ".";
            int myActivityIndex = -1;
            int index = 0;
            for (String className : classes) {
                String classToCompare =
                    packagePrefix + className;
                if (myActivityClass.equals(classToCompare)) {
                    myActivityIndex = index;
                    break;
                }
                else {
                    index++;
                }
            }
            activityIndex = myActivityIndex;
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the dialog was showing or a fetch was under way. In
            // that case the playlist is loaded with max age 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is put back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to play automatically, or -1.
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // create the playlist
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded, with the reply arriving by
        // broadcast, and a fixed one is built here from the resource arrays. When the manager is
        // already busy, its broadcast will deliver the playlist. In that case only the menu flags
        // are set on a fresh start, and the spinner is shown while expanding.
        if (!Audio149750_PlaylistManager.
                    isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides between the manager path and the resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // try to load immediately
                loadPlaylist(!showingTrackInfo &&
                             !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                Playlist.Builder builder;

                // Same id as the playlist built by expandPlaylist.
                builder = new Playlist.Builder(this);
                builder.id = "Audio149750/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio149750_track_files),
                                  resources.getStringArray(R.array.Audio149750_track_titles),
                                  resources.getStringArray(R.array.Audio149750_track_descriptions),
                                  resources.getStringArray(R.array.Audio149750_track_types));
                builder.type = Playlist.Type.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Attaching now lets the list show before the service connects; refreshAdapter's
                // autoplay waits for the service.
                refreshAdapter();   // attach the adapter
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            if (Audio149750_PlaylistManager.
                        isExpanding(this)) {
                showRefreshAction();
            }
        }

        // allow volume buttons to work without an active session
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the accent to be derived from the toolbar theme. onToolbarSwatchReady may
        // recolour later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Closing that
     * dialog either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder alertBuilder;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                alertBuilder.
                     setPositiveButton(android.R.string.ok,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               showingTrackInfo = false;
                                           }
                                       });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = alertBuilder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and drops the dialog, so the next
                // fetch gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps or removes the share and refresh actions. A refresh that was requested before the menu
     * existed is shown now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; when disabled, it is removed
        // from the menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is null whenever the action is removed, so showing and hiding the
        // spinner then do nothing.
        if (needRefreshAction) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. Handled ones return true; the others go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        String contentText;
        AudioItem playThisItem;

        handled = false;

        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio149750.this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the expanded list reopens at the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio149750");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes first from the service's loaded track: listening_to with the
            // now-playing text, unless that is empty or no_track, then the url if it is shareable,
            // joined by a space. Without a loaded track, the selected row's text is used. Failing
            // both, the activity title is used.
            case R.id.share:
                Intent intent;
                contentText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle;

                    // use current track to share
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        contentText =
                            getString(R.string.listening_to, trackTitle);
                    }

                    playThisItem = audioService.getCurrentItem();
                    if (playThisItem != null && playThisItem.hasShareableUrl()) {
                        if (contentText.length() > 0) {
                            contentText += " ";
                        }
                        contentText += playThisItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // use selected track to share
                    contentText =
                        buildNowPlayingText(playlist.getCurrentItem());
                }
                if (contentText.length() == 0) {
                    contentText =
                        getString(R.string.listening_to,
                                  ActivityTitles.getTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contentText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position is stored every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // store playlist position after scrolling
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, each section's heading,
     * divider line and text are shown when the text is non-empty and hidden together otherwise.
     * For the progress dialog, the fetch for pendingTrackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // A dialog restored without its flag or its view is left as it is.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText =
                (TextView)trackInfoView.
                              findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title falls back to track_has_no_title.
                titleText.setText(trackInfoTitle != null &&
                                  trackInfoTitle.length() > 0 ? trackInfoTitle :
                                      getString(R.string.track_has_no_title));
            }

            View artistHeading =
                trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.
                                      findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading =
                trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.
                                     findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading =
                trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.
                                         findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading =
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.
                                    findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out, when the
                        // saved offset can apply.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,
                                                    trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Chooses the fetch by kind of item. Live streams use StreamInfoTask, assets use
            // AudioFileInfoTask on an asset descriptor, and anything else uses ItemInfoTask on the
            // url. With no pending item, the spinner is removed and no_track is shown.
            final AudioItem itemToInfo = pendingTrackInfoItem;
            // start the track info task
            if (itemToInfo != null) {
                TrackInfoHandler callback;

                if (itemToInfo.type.isLiveStream()) {
                    // A stream url equal to lastBadHtml is not fetched again; empty info is shown
                    // instead.
                    if (isNewHtml(itemToInfo.url)) {
                        pendingTrackInfoItem = itemToInfo;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener(this, itemToInfo));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {itemToInfo.url});
                        return;
                    }
                    showTrackInfo(itemToInfo, StreamInfo.empty());
                    return;
                }

                pendingTrackInfoItem = itemToInfo;
                // One handler with three outcomes serves the file and url tasks: tags found, only
                // a title, or failure.
                callback = new TrackInfoHandler(new TagsInfoListener(this, itemToInfo),
                                                new TitleOnlyInfo(this, itemToInfo),
                                                new TrackInfoFailure(this));
                if (itemToInfo.isAsset()) {
                    AudioFileInfoTask assetTask =
                        new AudioFileInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String assetName = itemToInfo.url;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder and the url joined by a slash, or
                        // the url alone when the folder is null or empty. For example, folder
                        // music and a.mp3 give music/a.mp3.
                        String assetPath =
                            folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the fetch is abandoned and the spinner
                        // is replaced by a track_has_no_title toast.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    Toast.makeText(Audio149750.this,
                                                   getString(R.string.track_has_no_title),
                                                   Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                ItemInfoTask urlTask =
                    new ItemInfoTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[] {itemToInfo.url});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        Toast.makeText(Audio149750.this,
                                       getString(R.string.no_track),
                                       Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes; repeat defaults to
     * the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.
                               findItem(getShuffleMode() ==
                                             Playlist.ShuffleMode.SEQUENTIAL ?
                                                 R.id.shuffle_mode_off :
                                                 R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    selectedModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedModeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                menuItem = subMenu.findItem(selectedModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage permission request. The request code names the sound type and
     * pendingTrackIndex names the row. Only the first result is read, since one permission was
     * requested. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_REQUEST:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the ad is refreshed. Status
     * EXPANDED leads to a new expand, and status SAVED to a load with a one-day max age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus status;

        if (playlistExpandable) {
            AdHelper.refresh();
            status = Audio149750_PlaylistManager.
                             getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // state is restored in onCreate
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, title and refresh state that onCreate reads back. The dialog's scroll
     * offset is written only while the dialog is showing; otherwise the key is absent and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once. serviceBinding stops a second bind while the first is still
     * connecting. The receivers are registered only if onStop cleared them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read fresh on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            Intent startServiceIntent;

            // Set before bindService, so a later onStart or onStop in the meantime sees the bind
            // in flight.
            serviceBinding = true;

            startServiceIntent =
                new Intent("com.garladex.elawadi.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            // The START intent carries player type 0, the type every hand-over in this class uses.
            startServiceIntent.putExtra("com.garladex.elawadi.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service again whenever it is not bound.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent("com.garladex.elawadi.AudioCache.action.START",
                                   null,
                                   this,
                                   AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so one start registers each receiver at most once. Registration goes
        // through LocalBroadcastManager, so only broadcasts sent through it in this process
        // arrive.
        if (audioServiceReceiver == null) {
            // filter for broadcasts from AudioService
            intentFilter =
                new IntentFilter("com.garladex.elawadi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garladex.elawadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garladex.elawadi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garladex.elawadi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garladex.elawadi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.
                        registerReceiver(audioServiceReceiver,
                                         intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // filter for broadcasts from SetRingtoneService
            intentFilter =
                new IntentFilter("com.garladex.elawadi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garladex.elawadi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.
                        registerReceiver(setRingtoneReceiver,
                                         intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // filter for broadcasts from Playlist Manager
            intentFilter =
                new IntentFilter("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.
                        registerReceiver(playlistManagerReceiver,
                                         intentFilter);
            }
        }

        // LOADED broadcasts retry the cache sync, which waits while the loader reads the selected
        // cache.
        if (audioCacheServiceReceiver == null) {
            // filter for broadcasts from AudioCacheService
            intentFilter =
                new IntentFilter("com.garladex.elawadi.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.
                    registerReceiver(audioCacheServiceReceiver,
                                     intentFilter);
        }

        // Runs before the connection callback, using whatever audioService still holds from an
        // earlier connection. onServiceConnected refreshes again once bound.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable &&
            !Audio149750_PlaylistManager.
                 isSavingOrExpanding(Audio149750.this)) {

            savePlaylist();
        }
        // The sync task reads this activity's services and playlist, so it is stopped before they
        // are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress. Both flags are cleared so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A color of -1 means the swatch gave no toolbar colour, and the controls' background is left
     * alone. The accent is applied either way, where -1 again means it is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int customAccentColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(customAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garladex.elawadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garladex.elawadi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into playlist updates. LOADED and EXPANDED adopt the
     * manager's current playlist with the stored modes, sync it with the service and refresh the
     * list. NOT_LOADED falls back to expanding from resources. An ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced. The service is updated
                // unless it is missing or already holds a playlist that does not match. A service
                // with no playlist is updated.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so the stored preferences win over the
                // values in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio149750_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the playlist over. The updateService
                    // step below repeats that for a service that had a matching playlist or none.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Saved back so the file holds the modes that were applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    // Blinks the time when the service is paused on this playlist, as after a
                    // reconnect.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    startCacheSync();
                }
                return;
            }
            // No saved playlist could be used, so the playlist is rebuilt from resources.
            if ("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as the load case, but without refreshing the player bar or saving, since the
            // expand request carried the save-after-expanding flag.
            if ("com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio149750_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    startCacheSync();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
                return;
            }
            // Only an ERROR that carries a status name is acted on. The name must be a
            // PlaylistStatus constant for valueOf.
            if (!"com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.garladex.elawadi.Audio149750.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garladex.elawadi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A loaded cache (the main one, or the old one merged into it) is reconciled with the disk.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Applies AudioService broadcasts to the player bar and the list. Everything is ignored unless
     * the service is on this playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garladex.elawadi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garladex.elawadi.extra.STATE");
                intent.getIntExtra("com.garladex.elawadi.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant for valueOf.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the pause button and a zeroed time ahead of playback, with
                    // the service's now-playing text as the title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears a real title but leaves no_track in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh picks up the new duration and restarts the once-a-second seek
                    // update.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // Paused shows play and blinks the time; the blinking stops at the next
                    // showCurrentTime.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so each reflects the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar only while it is cached, that is, after
            // refreshPlayerUi or resetSeekBar found it.
            if ("com.garladex.elawadi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garladex.elawadi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes no_track. Non-empty text that arrives while the player is stopped
            // blanks the title instead, unless the title shows no_track. For example, a stopped
            // player that sends a track name while the title shows that track leaves an empty
            // title.
            if ("com.garladex.elawadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.garladex.elawadi.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // ERROR shows its message, if there is one, in the title. TRACK_CHANGED needs nothing
            // here.
            if (!"com.garladex.elawadi.broadcast.TRACK_CHANGED".equals(action) &&
                "com.garladex.elawadi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garladex.elawadi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Starts a cache sync pass when both services are connected, the playlist has arrived and the
     * selected cache is no longer being read, unless the previous pass is still running.
     */
    private void startCacheSync() {
        // While currentName equals loaderFilename, the loader is still reading that cache, and the
        // LOADED broadcast calls this again later. currentName must be non-null here, since equals
        // is called on it.
        if (audioService != null && audioCacheService != null && playlist != null &&
            !audioCacheService.currentName.equals(audioCacheService.loaderFilename) &&
            (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            // owner is set before execute because doInBackground reads the activity's fields
            // through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback. It reads the owner's fields from a worker thread. onPostExecute
     * redraws the list on the main thread only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio149750 owner;

        @Override
        protected Object doInBackground(Object... params) {
            AudioItem playThisItem;
            String url;
            boolean playingThisPlaylist;
            int size;
            boolean changed;
            boolean online;
            boolean mediaMounted;
            CacheItem item;
            CacheItem.Status status;
            Playlist playlist;

            changed = false;
            playlist = owner.playlist;

            if (playlist != null && owner.audioCacheService != null) {

                // Read-only media counts as mounted here, unlike in isExternalStorageMounted.
                String mediaState = Environment.getExternalStorageState();
                mediaMounted = Environment.MEDIA_MOUNTED.equals(mediaState) ||
                               Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);

                // The online state decides whether queued downloads are enqueued again.
                online = ConnectivityChecker.isOnline();

                // With a service, each item also gets its playing status fixed; without one, only
                // file availability is checked.
                if (owner.audioService != null) {
                    playingThisPlaylist =
                        owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another playlist, playThisItem is AudioItem.empty().
                    // The playing-status branch below is then skipped, because playingThisPlaylist
                    // is false.
                    if (playingThisPlaylist) {
                        playThisItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        playThisItem = AudioItem.empty();
                    }

                    size = owner.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem itemToPlay;
                        itemToPlay = owner.playlist.getItem(index);
                        if (itemToPlay == null) {
                            continue;
                        }

                        url = itemToPlay.url;
                        // Urls are compared after normalizeUrl and ignoring case, so two spellings
                        // of one address count as the same item.
                        boolean isPlayingThisItem =
                            playThisItem != null && itemToPlay.url != null && playThisItem.url != null ?
                                AudioItem.normalizeUrl(itemToPlay.url).equalsIgnoreCase(AudioItem.normalizeUrl(playThisItem.url)) : false;

                        // Only items the cache knows get availability fixes. An available entry
                        // whose file is gone is unpinned. An unavailable DOWNLOADED entry is
                        // pinned when its file exists and set to NONE when it does not.
                        if (owner.audioCacheService.isLoaded(url)) {
                            item = owner.audioCacheService.getItem(url);
                            if (item.available) {
                                // update availability if removed
                                if (!(mediaMounted && owner.cachedFileExists(item.fileName))) {
                                    owner.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if (item.status == CacheItem.Status.DOWNLOADED) {
                                if (mediaMounted && owner.cachedFileExists(item.fileName)) {
                                    owner.audioCacheService.setPinned(url, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            status = item.status;
                            // Queued remote, non-live tracks are enqueued again when online.
                            if (online && status == CacheItem.Status.QUEUED) {
                                if (itemToPlay.isRemote() && !itemToPlay.type.isLiveStream()) {
                                    // re-queue download
                                    owner.audioCacheService.enqueueDownload(itemToPlay.url);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING ||
                                      status == CacheItem.Status.STREAMING) &&
                                     (!playingThisPlaylist || !isPlayingThisItem)) {
                                // remove any left over 'is playing'
                                owner.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                // When the service plays another playlist, this applies to every
                                // row that still shows PLAYING or STREAMING.
                                changed = true;
                            }
                        }
                        // The current row's status follows the service: STREAMING or PLAYING while
                        // playing, depending on isStreaming, and PAUSED while paused. A stopped
                        // service leaves the status as it is.
                        if (playingThisPlaylist && isPlayingThisItem) {
                            // set status for the currently playing item
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                }
                                else {
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Same availability rules as above. The continue statements skip rows that
                    // need no change, so changed is set only when an entry was updated.
                    size = owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem itemToPlay;
                        itemToPlay = owner.playlist.getItem(index);
                        if (itemToPlay == null) {
                            continue;
                        }
                        url = itemToPlay.url;

                        if (owner.audioCacheService.isLoaded(url)) {
                            item = owner.audioCacheService.getItem(url);
                            if (item.available) {
                                // update availability if removed
                                if (mediaMounted && owner.cachedFileExists(item.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setPinned(url, false);
                            }
                            else {
                                if (item.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (mediaMounted && owner.cachedFileExists(item.fileName)) {
                                    owner.audioCacheService.setPinned(url, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled pass or a pass with no changes leaves the list
         * alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
