package com.dorrizo.newsongs;

/**
 * Callback that fills in and shows the track info dialog once the track
 * metadata has been retrieved. Without metadata the artist, album and year
 * are left empty.
 */
final class Audio547328DialogCallback implements DialogCallback {
    final Audio547328 owner;
    final AudioItem item;
    
    Audio547328DialogCallback(Audio547328 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(TrackMetadata metadata) {
        // Closes the progress dialog and clears the old track info before any of the new values
        // are written.
        owner.removeDialog(Audio547328.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        
        // A null result still shows the dialog, just with the title and description only.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // All fields and the flag are set before the dialog is prepared and shown, so it shows
        // this item.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio547328.DIALOG_TRACK_INFO);
    }
}
