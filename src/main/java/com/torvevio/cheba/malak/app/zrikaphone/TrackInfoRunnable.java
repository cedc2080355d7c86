package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * Shows the details dialog with only the item's own title and description, and all looked-up
 * fields empty.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio237219 d;
    final AudioItem item;
    TrackInfoRunnable(final Audio237219 _d, final AudioItem _item) {
        d = _d;
        item = _item;
    }
    @Override public final void run() {
        d.removeDialog(3);
        d.finishTrackInfoRequest();
        d.prepareDetailsDialog();
        d.trackInfoTitle = item.title;
        d.trackInfoArtist = "";
        d.trackInfoAlbum = "";
        d.trackInfoYear = "";
        d.trackInfoShoutcast = "";
        d.trackInfoDescription = item.description;
        d.updateDetailsWebView();
        d.showingTrackInfo = true;
        d.showDialog(2);
    }
}
