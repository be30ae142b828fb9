/*
 * Copies a track-info lookup result for one AudioItem into the owner's track fields and then
 * switches from the progress dialog to the track-info dialog. The comment field is always emptied,
 * and artist, album and year come from the TrackInfo only when one is given.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * When track info arrives, fills in the owner's track fields and shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1611694257_824f5a42a5_TrackInfoLoadListener implements LoadListener {
    Audioplayer_1611694257_824f5a42a5_TrackInfoLoadListener(Audioplayer_1611694257_824f5a42a5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
   	@Override
   	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer_1611694257_824f5a42a5.DIALOG_PROGRESS_ID);
        owner.clearTrackInfo();
        // Clearing happens first, so every field below is written again after clearTrackInfo.
        owner.trackTitle = item.title;
        
        // Null info clears artist, album and year, so no values from a previous track remain.
        // Title and URL always come from the item.
        if (trackInfo != null) {
        	owner.trackArtist = trackInfo.artist;
        	owner.trackAlbum = trackInfo.album;
        	owner.trackYear = trackInfo.year;
        }
        else {
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        	owner.trackYear = "";
        }
        
        owner.trackComment = "";
        owner.trackUrl = item.uri;
        // The refresh comes after every field is assigned, so the views read a complete set.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this hides the progress indicator after the fields are
        // filled; in both, this happens before showDialog.
        owner.hideTrackInfoProgress();
        owner.showDialog(Audioplayer_1611694257_824f5a42a5.DIALOG_TRACK_INFO);
   	}
   	
   	final Audioplayer_1611694257_824f5a42a5 owner;
   	
   	final AudioItem item;
}
