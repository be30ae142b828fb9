/*
 * Handles a finished metadata lookup for one item and turns it into the player's track info fields
 * before showing the dialog. The fields are cleared, the title and description are taken from the
 * item, and artist, album and year are taken from the TrackInfo if one came back. The Shoutcast
 * field is always emptied on this path, and the info dialog then replaces the progress dialog.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * Fills the track info dialog for one item from looked-up metadata.
 */
final class Audioplayer_1611694006_ebbb282a5f_TrackInfoLoadListener implements LoadListener
{
   final Audioplayer_1611694006_ebbb282a5f player;
   final AudioItem item;

   Audioplayer_1611694006_ebbb282a5f_TrackInfoLoadListener
   (Audioplayer_1611694006_ebbb282a5f player,
    AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      player.removeDialog(Audioplayer_1611694006_ebbb282a5f.DLG_GETTING_TRACK_INFO);
      player.clearTrackInfo();
      // Title and description always come from the item, whatever the lookup returned.
      player.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         player.trackInfoArtist = trackInfo.artist;
         player.trackInfoAlbum = trackInfo.album;
         player.trackInfoYear = trackInfo.year;
      }
      else
      {
         // A null result blanks these fields so no values from the previous track remain.
         player.trackInfoArtist = "";
         player.trackInfoAlbum = "";
         player.trackInfoYear = "";
      }
      // Always blank on this path, whether or not trackInfo is null.
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      // Views are refreshed and the flag set before the progress is hidden and the dialog shown.
      player.refreshTrackInfoViews();
      player.showingTrackInfo = true;
      player.hideTrackInfoProgress();
      player.showDialog(Audioplayer_1611694006_ebbb282a5f.DLG_TRACK_INFO);
   }
}
