package com.garladex.elawadi;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike the tag
 * listener, access$5500 runs here before the fields are set and before showingTrackInfo is raised.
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
        Audio149750.access$5300(this.audio);
        Audio149750.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio149750.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
