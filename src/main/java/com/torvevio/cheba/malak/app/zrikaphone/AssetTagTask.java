package com.torvevio.cheba.malak.app.zrikaphone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, opened by the activity as an asset file descriptor.
 */
final class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    AssetTagTask(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file that can't be decoded has no tags, so the dialog shows the playlist title.
            e.printStackTrace();
            return new String[4];
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        this.listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
