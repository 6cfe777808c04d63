/*
 * Receives the tags read from a track's file once reading ends.
 */
package com.garladex.elawadi;

interface TrackTagsListener {
    void onTagsRead(TrackTags tags);
}
