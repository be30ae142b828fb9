/*
 * Turns the result of a metadata lookup for one item into the player's info fields, then opens the
 * info dialog. onTrackInfoLoaded clears the fields, takes the title and description from the item,
 * and takes album, artist and year from the TrackInfo when one came back. It then refreshes the
 * views, marks the info as shown and replaces the progress dialog with the info dialog.
 */
package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611676494_814b0daafb_TrackInfoLoadListener
    implements LoadListener
{

    Audioplayer_1611676494_814b0daafb_TrackInfoLoadListener(Audioplayer_1611676494_814b0daafb player, AudioItem  item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens with the new info.
        player.removeDialog(Audioplayer_1611676494_814b0daafb.DIALOG_PROGRESS_ID);
        // Clearing first means any field not assigned below stays blank rather than keeping an
        // older value.
        player.clearTrackInfo();
        player.infoTitle = item.title;
        // A null trackInfo blanks album, artist and year, so values from an earlier track never
        // show.
        if (trackInfo != null)
        {
            player.infoAlbum = trackInfo.album;
            player.infoArtist = trackInfo.artist;
            player.infoYear = trackInfo.year;
        } else
        {
            player.infoAlbum = "";
            player.infoArtist = "";
            player.infoYear = "";
        }
        // Always empty, whatever trackInfo holds.
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfoViews();
        // Set before the info dialog opens.
        player.trackInfoShown = true;
        player.hideTrackInfoProgress();
        player.showDialog(Audioplayer_1611676494_814b0daafb.DIALOG_TRACK_INFO);
    }

    /**
     * Fixed at construction; the item supplies the title and description whatever the lookup
     * returned.
     */
    final Audioplayer_1611676494_814b0daafb player;
    final AudioItem  item;
}
