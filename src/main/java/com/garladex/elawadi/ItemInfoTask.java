/*
 * Reads the tags of one url on a background thread and gives the handler, on the main thread, a
 * TrackTags or null when the source could not be read.
 */
package com.garladex.elawadi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the audio at a url.
 */
final class ItemInfoTask extends TrackInfoTask<String, TrackTags> {
    private final TrackInfoHandler handler;

    ItemInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; any other urls are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackTags(retriever);
        }
        catch (RuntimeException e) {
            // A source that cannot be read gives null.
            return null;
        }
        finally {
            // The retriever is released on success and on failure alike.
            TrackTags.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        handler.handleResult(tags);
    }
}
