package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * Holds the callback type of a playlist items lookup.
 */
final class PlaylistItemsLoader {
    interface PlaylistCallback {
        void onLoaded(PlaylistItems pl);

        void onError(String html, int httpResponse);
    }
}
