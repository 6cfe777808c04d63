package com.garladex.elawadi;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks. The screen keeps the running one and stops it with
 * cancel(true); a cancelled task calls none of its callbacks.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * The stream task's callbacks, on the UI thread. On failure onError comes first, then
     * onTrackInfo with StreamInfo.empty().
     */
    interface Listener {
        void onError(String url, int code);

        void onTrackInfo(StreamInfo info);
    }
}
