package com.garladex.elawadi;

/** How the screen plays its tracks. */
enum PlaybackMode {
    STREAM
}
