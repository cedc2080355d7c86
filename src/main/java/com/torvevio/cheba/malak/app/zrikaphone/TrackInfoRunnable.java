/*
 * Shows the details dialog for an item without fetched track info. It closes dialog 3 and ends the
 * request. It then fills the activity's fields with the item's title and description and a blank
 * artist, album, year and shoutcast, updates the web view and shows dialog 2.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

final class TrackInfoRunnable implements Runnable {
    final Audio237219 activity;
    final AudioItem item;
    TrackInfoRunnable(final Audio237219 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.prepareDetailsDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateDetailsWebView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
