package com.torvevio.cheba.malak.app.zrikaphone;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The mode stored by name under "download_mode", STREAM when none is stored.
     */
    public static DownloadMode getDownloadMode(final Context context) {
        return DownloadMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("download_mode", DownloadMode.STREAM.name()));
    }
}
