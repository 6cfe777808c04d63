package com.garladex.elawadi;

import android.widget.Toast;

/**
 * Closes the progress dialog, ends the fetch and shows a long toast. Toast needs a thread with a
 * Looper, so this has to run on the UI thread.
 */
final class TrackInfoFailure implements Runnable {
    final Audio149750 audio;
    TrackInfoFailure(Audio149750 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio149750.GETTING_TRACK_INFO_DIALOG);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
