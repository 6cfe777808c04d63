package com.garladex.elawadi;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike the tag
 * listener, removeDialog(2) runs here before the fields are set and before showingTrackInfo is raised.
 */
final class Audio149750$18 implements Runnable {
    final Audio149750 audio;
    final AudioItem item;
    Audio149750$18(Audio149750 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.removeDialog(2);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
