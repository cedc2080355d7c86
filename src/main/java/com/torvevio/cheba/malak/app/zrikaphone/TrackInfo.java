package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * The looked-up tags that a DialogCallback shows beside the item's own title and description.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
