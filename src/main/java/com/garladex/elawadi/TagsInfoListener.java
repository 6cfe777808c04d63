/*
 * Callback for a tag-reading request on one audio item, writing into the Audio149750 screen's
 * track-info fields.
 */
package com.garladex.elawadi;

/**
 * Once tags are read, closes the progress dialog, fills the track-info fields and opens the details
 * dialog.
 */
final class TagsInfoListener implements TrackTagsListener {
    final Audio149750 audio;
    final AudioItem item;
    TagsInfoListener(Audio149750 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        // Clearing the task and the pending item marks the request finished, so another one can
        // start.
        this.audio.removeDialog(Audio149750.GETTING_TRACK_INFO_DIALOG);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null tags still open the dialog, with a blank artist, album and year.
        if (tags != null) {
            this.audio.trackInfoArtist = tags.artist;
            this.audio.trackInfoAlbum = tags.album;
            this.audio.trackInfoYear = tags.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Removing the dialog first makes showDialog build it again from the fields just set
        // instead of reusing the old one.
        this.audio.removeDialog(Audio149750.TRACK_INFO_DIALOG);
        this.audio.showDialog(Audio149750.TRACK_INFO_DIALOG);
    }
}
