package com.garladex.elawadi;

/**
 * Track-info callback tied to one activity and one item. A successful result is handed back to the
 * activity with that item.
 */
final class Audio149750$16 implements TrackInfoTask.Listener {
    final Audio149750 audio;
    final AudioItem item;
    Audio149750$16(Audio149750 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Any other error code leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(String response, int code) {
        // Keep the response for the error codes -3 and -1
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = response;
        }
    }

    @Override
    public final void onTrackInfo(StreamInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }
}
