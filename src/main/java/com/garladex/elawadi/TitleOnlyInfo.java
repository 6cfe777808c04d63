package com.garladex.elawadi;

/**
 * Fallback that shows the details dialog with only the item's title and description. Unlike the
 * tag listener, it removes the old details dialog before the fields are set and before
 * showingTrackInfo is raised.
 */
final class TitleOnlyInfo implements Runnable {
    final Audio149750 audio;
    final AudioItem item;
    TitleOnlyInfo(Audio149750 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio149750.GETTING_TRACK_INFO_DIALOG);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.removeDialog(Audio149750.TRACK_INFO_DIALOG);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio149750.TRACK_INFO_DIALOG);
    }
}
