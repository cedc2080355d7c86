/*
 * Finishes a track info request and shows the details dialog built from its result. Dialog 3 is
 * removed, the request ends, and the title and description come from the item.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio237219 activity;
    final AudioItem item;
    TrackInfoDialogCallback(final Audio237219 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override public final void onResult(final TrackInfo ti) {
        
        activity.removeDialog(3);
        
        activity.finishTrackInfoRequest();
        
        activity.trackInfoTitle = item.title;
        
        // A null result blanks artist, album and year, as TrackInfoRunnable does. The shoutcast
        // field is blank in both cases.
        if (ti != null) {
            
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        }
        else {
            
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // The fields are filled before this call, so the web view renders the new values before
        // dialog 2 opens.
        activity.updateDetailsWebView();
        activity.showingTrackInfo = true;
        
        activity.prepareDetailsDialog();
        
        activity.showDialog(2);
    }
}
