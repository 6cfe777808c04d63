/*
 * Callback for a stream-info fetch bound to one audio item: a result is shown for that item on the
 * Audio149750 screen, and two error codes record the failing url in lastBadHtml.
 */
package com.garladex.elawadi;

final class StreamInfoListener implements TrackInfoTask.Listener {
    final Audio149750 audio;
    final AudioItem item;
    StreamInfoListener(Audio149750 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the url for the error codes NOT_A_STATUS_PAGE and BAD_NUMBER
        if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_NUMBER) {
            this.audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(StreamInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }
}
