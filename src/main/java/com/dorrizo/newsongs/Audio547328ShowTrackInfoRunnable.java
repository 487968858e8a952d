package com.dorrizo.newsongs;

/**
 * Runnable that closes the wait dialog and shows the track info dialog with
 * only the title and description of the audio item.
 */
final class Audio547328ShowTrackInfoRunnable implements Runnable {
    final Audio547328 owner;
    final AudioItem item;
    
    Audio547328ShowTrackInfoRunnable(Audio547328 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Touches dialogs and views, so it has to run on the main thread.
     */
    public final void run() {
        owner.removeDialog(Audio547328.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo(); 
        // Here the dialog is prepared before the fields are set, the reverse of the order in
        // Audio547328DialogCallback.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews(); 
        owner.showingTrackInfo = true;
        owner.showDialog(Audio547328.DIALOG_TRACK_INFO);
    }
}
