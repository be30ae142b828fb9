/*
 * Receives looked-up tags for one AudioItem and shows them in the outer activity's track-info
 * dialog. Artist, album and year come from the TrackInfo; title and description come from the
 * item.
 */
package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611694681_b56d26d79d_TrackInfoLoadListener implements LoadListener {
    final Audioplayer_1611694681_b56d26d79d outer;
final AudioItem item;

    Audioplayer_1611694681_b56d26d79d_TrackInfoLoadListener(Audioplayer_1611694681_b56d26d79d outer, final AudioItem item) {
      this.outer = outer;
this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      outer.removeDialog(Audioplayer_1611694681_b56d26d79d.DIALOG_PROGRESS_ID);
      outer.clearTrackInfo();
      outer.trackInfoTitle = item.title;
      // A null trackInfo blanks artist, album and year so values from an earlier track are not
      // shown.
      if (trackInfo != null) {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
      } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      // Shoutcast is blanked on both paths, because no TrackInfo value feeds it.
      outer.trackInfoShoutcast = "";
      // Title and description always come from the item, not from trackInfo.
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfoViews();
      outer.showingTrackInfo = true;
      // Progress is hidden only after the views are refreshed, just before the dialog opens.
      outer.hideTrackInfoProgress();
      outer.showDialog(Audioplayer_1611694681_b56d26d79d.DIALOG_TRACK_INFO);
    }
  }
