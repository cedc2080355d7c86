package com.torvevio.cheba.malak.app.zrikaphone;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio237219 d;
    final AudioItem item;
    TrackInfoDialogCallback(final Audio237219 _d, final AudioItem _item) {
        d = _d;
        item = _item;
    }
    /**
     * Dismisses dialog 3, then shows details dialog 2 filled with the lookup result.
     */
    @Override public final void onResult(final TrackInfo ti) {
        
        d.removeDialog(3);
        
        d.finishTrackInfoRequest();
        
        d.trackInfoTitle = item.title;
        
        if (ti != null) {
            
            d.trackInfoArtist = ti.artist;
            d.trackInfoAlbum = ti.album;
            d.trackInfoYear = ti.year;
        }
        else {
            
            // A missing result clears the fields so values from an earlier track are not shown.
            d.trackInfoArtist = "";
            d.trackInfoAlbum = "";
            d.trackInfoYear = "";
        }
        
        d.trackInfoShoutcast = "";
        d.trackInfoDescription = item.description;
        
        // The web view is refreshed before the dialog is shown so it opens with the new text.
        d.updateDetailsWebView();
        d.showingTrackInfo = true;
        
        d.prepareDetailsDialog();
        
        d.showDialog(2);
    }
}
