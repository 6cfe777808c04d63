package com.garladex.elawadi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of an audio file; a missing tag is null.
 */
final class TrackTags {
    final String artist;
    final String album;
    final String year;

    TrackTags(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    boolean isEmpty() {
        return isEmpty(artist) && isEmpty(album) && isEmpty(year);
    }

    private static boolean isEmpty(String tag) {
        return tag == null || tag.trim().length() == 0;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // nothing more to free
        }
    }
}
