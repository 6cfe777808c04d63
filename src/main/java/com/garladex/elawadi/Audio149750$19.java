package com.garladex.elawadi;

import android.widget.Toast;

/**
 * Closes dialog 3, ends the fetch and shows a long toast. Toast needs a thread with a Looper, so
 * this has to run on the UI thread.
 */
final class Audio149750$19 implements Runnable {
    final Audio149750 audio;
    Audio149750$19(Audio149750 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
