package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * How a remote track is played: streamed from its address, or downloaded into the cache first.
 * Stored by name in the app's default preferences.
 */
public enum DownloadMode {
    STREAM,
    DOWNLOAD
}
