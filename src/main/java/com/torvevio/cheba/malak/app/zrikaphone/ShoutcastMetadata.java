package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * The figures of a Shoutcast stream's 7.html status page. empty() is the one instance that means
 * "no figures" and is compared by identity.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    ShoutcastMetadata(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate, final String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    String getCurrentSong() {
        return this.currentSong;
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
