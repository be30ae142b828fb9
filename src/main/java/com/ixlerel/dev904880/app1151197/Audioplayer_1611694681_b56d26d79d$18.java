package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611694681_b56d26d79d$18 implements Runnable {
    final Audioplayer_1611694681_b56d26d79d outer;
final AudioItem item;

    Audioplayer_1611694681_b56d26d79d$18(Audioplayer_1611694681_b56d26d79d outer, final AudioItem item) {
      this.outer = outer;
this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the item's title and description only. The other fields are blanked so details
        // from an earlier track are not shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
      }
    }
