package com.torvevio.cheba.malak.app.zrikaphone;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url.
 */
final class RemoteTagTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    RemoteTagTask(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file that can't be had or decoded has no tags, so the dialog shows the playlist
            // title.
            e.printStackTrace();
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        this.listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
