package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * Receives the result of a track info lookup, or null when there is none.
 */
interface DialogCallback {
    void onResult(TrackInfo ti);
}
