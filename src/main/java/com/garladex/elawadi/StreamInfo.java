package com.garladex.elawadi;

/**
 * A stream server's status, as its 7.html page gives it.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    String getCurrentSong() {
        return currentSong;
    }

    /**
     * The one instance that stands for "nothing known"; callers compare it by identity.
     */
    static StreamInfo empty() {
        return EMPTY;
    }
}
