/*
 * Loader callback that removes dialog 3, fills the owner's track-info fields from the item and the
 * loaded TrackInfo, refreshes the views and shows dialog 2.
 */
package com.ixlerel.dev904880.app1151197;

final class TrackInfoLoadListener implements LoadListener
{
    final Audioplayer_1611694469_b1c41c3d07 owner;
    final AudioItem item;
    
    TrackInfoLoadListener(final Audioplayer_1611694469_b1c41c3d07 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo still leads to dialog 2, with artist, album and year set to empty
        // strings and only the item's title and description filled.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // The progress indicator is hidden after the views are refreshed, just before dialog 2 is
        // shown.
        this.owner.hideTrackInfoProgress();
        this.owner.showDialog(2);
    }
}
