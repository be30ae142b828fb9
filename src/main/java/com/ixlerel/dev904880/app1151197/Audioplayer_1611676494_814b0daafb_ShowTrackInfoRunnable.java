/*
 * Closes the player's progress dialog and opens its track info dialog using only the item's own
 * title and description. The player and item are fixed at construction, and run sets the player's
 * info fields and flag before calling showDialog, so the dialog only ever reads finished values.
 */
package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611676494_814b0daafb_ShowTrackInfoRunnable
    implements Runnable
{

    Audioplayer_1611676494_814b0daafb_ShowTrackInfoRunnable(Audioplayer_1611676494_814b0daafb player, AudioItem  item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog with only the item's title and description. All other fields are
        // blanked.
        player.removeDialog(Audioplayer_1611676494_814b0daafb.DIALOG_PROGRESS_ID);
        // clearTrackInfo runs before the assignments below, so each value the dialog shows comes
        // from this method, and nothing is left over from an earlier track.
        player.clearTrackInfo();
        player.hideTrackInfoProgress();
        player.infoTitle = item.title;
        player.infoAlbum = "";
        player.infoArtist = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfoViews();
        // Set before the info dialog opens.
        player.trackInfoShown = true;
        player.showDialog(Audioplayer_1611676494_814b0daafb.DIALOG_TRACK_INFO);
    }

    /**
     * Both references are final and set once in the constructor, so one runnable always acts on
     * one player and one item.
     */
    final Audioplayer_1611676494_814b0daafb player;
    final AudioItem  item;
}
