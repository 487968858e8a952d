package com.dorrizo.newsongs;

/**
 * Listener for the track info requested for an audio item. On success the
 * info is shown; for ERROR_NO_PAGE and ERROR_BAD_HTML the stream's location is kept.
 */
final class Audio547328PlaylistListener implements TrackInfoLoader.PlaylistListener {
    final Audio547328 owner;
    final AudioItem item;
    
    Audio547328PlaylistListener(Audio547328 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(PlaylistItem playlistItem) {
        owner.showTrackInfo(item, playlistItem);
    }

    @Override
    public void onError(final String location, final int error) {
        // Only ERROR_NO_PAGE and ERROR_BAD_HTML keep the location in lastBadLocation; every other
        // error is dropped with no effect.
        if (error == TrackInfoLoader.ERROR_NO_PAGE || error == TrackInfoLoader.ERROR_BAD_HTML) {
            owner.lastBadLocation = location;
        }
    }
}
