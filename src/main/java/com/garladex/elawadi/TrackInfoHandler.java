package com.garladex.elawadi;

/**
 * The tag tasks' callbacks, run on the UI thread: tags read, a file without tags, or no info.
 */
final class TrackInfoHandler {
    private final TrackTagsListener tagsListener;
    private final Runnable noTags;
    private final Runnable failed;

    TrackInfoHandler(TrackTagsListener tagsListener, Runnable noTags, Runnable failed) {
        this.tagsListener = tagsListener;
        this.noTags = noTags;
        this.failed = failed;
    }

    /**
     * Null tags mean the file could not be read.
     */
    void handleResult(TrackTags tags) {
        if (tags == null) {
            failed.run();
        }
        else if (tags.isEmpty()) {
            noTags.run();
        }
        else {
            tagsListener.onTagsRead(tags);
        }
    }
}
