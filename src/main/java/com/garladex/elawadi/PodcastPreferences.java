package com.garladex.elawadi;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The playback mode stored under "playback_mode", STREAM when none is stored. */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
