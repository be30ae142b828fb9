/*
 * Runnable that fills the outer activity's track-info fields from an AudioItem alone, with no
 * looked-up tags, and opens the track-info dialog.
 */
package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611694681_b56d26d79d_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1611694681_b56d26d79d outer;
final AudioItem item;

    Audioplayer_1611694681_b56d26d79d_ShowTrackInfoRunnable(Audioplayer_1611694681_b56d26d79d outer, final AudioItem item) {
      this.outer = outer;
this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the item's title and description only. The other fields are blanked so details
        // from an earlier track are not shown.
        outer.removeDialog(Audioplayer_1611694681_b56d26d79d.DIALOG_PROGRESS_ID);
        outer.clearTrackInfo();
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The views are refreshed from the new fields before showingTrackInfo is set and the
        // dialog is shown, so the dialog opens with this item's values.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1611694681_b56d26d79d.DIALOG_TRACK_INFO);
      }
    }
