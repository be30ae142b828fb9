package com.ixlerel.dev904880.app1151197;

// Referenced classes of package com.ixlerel.dev904880.app1151197:
//            TrackInfo, AudioItem

final class Audioplayer_1611676494_814b0daafb$17
    implements LoadListener
{

    Audioplayer_1611676494_814b0daafb$17(Audioplayer_1611676494_814b0daafb player, AudioItem  item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens with the new info.
        player.removeDialog(3);
        player.clearTrackInfo();
        player.infoTitle = item.title;
        // A null trackinfo blanks album, artist and year, so values from an earlier track never
        // show.
        if (trackinfo != null)
        {
            player.infoAlbum = trackinfo.album;
            player.infoArtist = trackinfo.artist;
            player.infoYear = trackinfo.year;
        } else
        {
            player.infoAlbum = "";
            player.infoArtist = "";
            player.infoYear = "";
        }
        // Always empty, whatever trackinfo holds.
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfoViews();
        // Set before showDialog(2) opens the info dialog.
        player.trackInfoShown = true;
        player.hideTrackInfoProgress();
        player.showDialog(2);
    }

    final Audioplayer_1611676494_814b0daafb player;
    final AudioItem  item;
}
