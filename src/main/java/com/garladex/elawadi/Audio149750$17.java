package com.garladex.elawadi;

/**
 * Once tags are read, closes dialog 3, fills the track-info fields and opens dialog 2.
 */
final class Audio149750$17 implements TrackTagsListener {
    final Audio149750 audio;
    final AudioItem item;
    Audio149750$17(Audio149750 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Without tags, artist, album and year become empty strings, so values from a previous
        // track never show.
        if (tags != null) {
            this.audio.trackInfoArtist = tags.artist;
            this.audio.trackInfoAlbum = tags.album;
            this.audio.trackInfoYear = tags.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The Shoutcast field is always emptied for tag-based info.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.removeDialog(2);
        this.audio.showDialog(2);
    }
}
