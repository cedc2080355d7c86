package com.torvevio.cheba.malak.app.zrikaphone;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a live Shoutcast stream from the 7.html status page of the stream's server.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    interface Listener {
        void onShoutcastInfo(ShoutcastMetadata metadata);
    }

    private final ShoutcastInfoTask.Listener listener;

    ShoutcastInfoTask(final ShoutcastInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * A page that can't be had or read gives ShoutcastMetadata.empty().
     */
    @Override
    protected ShoutcastMetadata doInBackground(final String... uris) {
        try {
            // Example: stream "http://host:8000/;" has its page at "http://host:8000/7.html".
            final HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server answers a non-browser client with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastMetadata.empty();
                }
                final StringBuilder page = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        page.append(line);
                    }
                } finally {
                    reader.close();
                }
                // The body is one line: current listeners, stream status, peak listeners, max
                // listeners, unique listeners, bitrate, song title (which may hold commas).
                final String[] fields = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
                return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6].trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastMetadata metadata) {
        this.listener.onShoutcastInfo(metadata);
    }
}
