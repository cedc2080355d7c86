/*
 * Passes the items loaded for one audio item back to the activity together with that item. On
 * error, only responses -3 and -1 store the returned html in the activity's lastBadHtml; every
 * other code is ignored.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

final class PlaylistInfoCallback implements PlaylistItemsLoader.PlaylistCallback {
    final Audio237219 activity;
    final AudioItem item;
    PlaylistInfoCallback(final Audio237219 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override public final void onLoaded(final PlaylistItems pl) {
        activity.onPlaylistItemsLoaded(item, pl); }
    @Override public final void onError(final String html, final int httpResponse) {
        switch (httpResponse) {
            case -3: activity.lastBadHtml = html; break;
            case -1: activity.lastBadHtml = html; break;
        }
    }
}
