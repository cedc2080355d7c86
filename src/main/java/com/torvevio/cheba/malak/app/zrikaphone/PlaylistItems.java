package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * The items a playlist items lookup delivers to PlaylistItemsLoader.PlaylistCallback.onLoaded.
 */
final class PlaylistItems {
}
