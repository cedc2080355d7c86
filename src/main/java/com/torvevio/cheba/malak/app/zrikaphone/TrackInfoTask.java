package com.torvevio.cheba.malak.app.zrikaphone;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track info lookups. Audio237219 keeps the running one in trackInfoTask so
 * that cancelling the progress dialog cancels it, and a cancelled lookup calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * The tags of the retriever's source in the listener's order: title, album, artist, year. A
     * missing tag is null.
     */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
