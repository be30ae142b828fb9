package com.ixlerel.dev904880.app1151197;

// Referenced classes of package com.ixlerel.dev904880.app1151197:
//            AudioItem

final class Audioplayer_1611676494_814b0daafb$18
    implements Runnable
{

    Audioplayer_1611676494_814b0daafb$18(Audioplayer_1611676494_814b0daafb player, AudioItem  item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog with only the item's title and description. All other fields are
        // blanked.
        player.removeDialog(3);
        player.clearTrackInfo();
        player.hideTrackInfoProgress();
        player.infoTitle = item.title;
        player.infoAlbum = "";
        player.infoArtist = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfoViews();
        // Set before showDialog(2) opens the info dialog.
        player.trackInfoShown = true;
        player.showDialog(2);
    }

    final Audioplayer_1611676494_814b0daafb player;
    final AudioItem  item;
}
