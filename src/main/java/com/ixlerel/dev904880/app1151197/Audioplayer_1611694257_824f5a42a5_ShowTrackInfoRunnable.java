/*
 * Fills the owner's track fields from a bare AudioItem, with no lookup result, and replaces the
 * progress dialog with the track-info dialog. Title and URL come from the item, and the artist,
 * album, year and comment fields are set to empty strings.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * Shows the same dialog as the track-info listener but with only the item's title and URL. Every
 * other field is cleared so no values from a previous track remain.
 */
final class Audioplayer_1611694257_824f5a42a5_ShowTrackInfoRunnable implements Runnable {
    Audioplayer_1611694257_824f5a42a5_ShowTrackInfoRunnable(Audioplayer_1611694257_824f5a42a5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
   	@Override
   	public final void run() {
        owner.removeDialog(Audioplayer_1611694257_824f5a42a5.DIALOG_PROGRESS_ID);
        owner.clearTrackInfo();
        owner.hideTrackInfoProgress();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.uri;
        // The views are refreshed only after all six fields are set, and showingTrackInfo is
        // raised before the dialog is shown.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1611694257_824f5a42a5.DIALOG_TRACK_INFO);
   	}

	final Audioplayer_1611694257_824f5a42a5 owner;
   	
   	final AudioItem item;
}
