/*
 * Runs MediaMetadataRetriever over one asset slice and hands the resulting TrackTags, or null when
 * the retriever throws, to the handler given at construction.
 */
package com.garladex.elawadi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, and closes it.
 */
final class AudioFileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackInfoHandler handler;

    AudioFileInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; the rest are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's bytes inside the packed file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // Runs on success and failure alike, so the caller must not use the descriptor
            // afterwards.
            TrackTags.release(retriever);
            try {
                file.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // Receives null when the tags could not be read.
        handler.handleResult(tags);
    }
}
