/*
 * Fills the owner's track-info fields from the item alone, leaving metadata blank, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev904880.app1151197;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1611694469_b1c41c3d07 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Audioplayer_1611694469_b1c41c3d07 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.hideTrackInfoProgress();
        this.owner.trackInfoTitle = this.item.title;
        // Only title and description come from the item; artist, album, year and shoutcast are set
        // to empty strings.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        // The flag is set before showDialog(2), after the views are refreshed.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
