package com.dorrizo.newsongs;

/**
 * Listener for the track info requested for an audio item. On success the
 * info is shown; for the error codes -3 and -1 the returned text is kept.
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
    public void onError(final String html, final int error) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; every other error is
        // dropped with no effect.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
