package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611694681_b56d26d79d$16 implements AudioLoader.AudioLoadListener {
    final Audioplayer_1611694681_b56d26d79d outer;
final AudioItem item;

    Audioplayer_1611694681_b56d26d79d$16(Audioplayer_1611694681_b56d26d79d outer, final AudioItem item) {
      this.outer = outer;
this.item = item;
    }
    
    /**
     * Hands the loaded result and the item this listener was created for to the outer activity.
     */
    @Override
    public final void onAudioLoaded(final AudioLoadResult html) {
      outer.startTrackInfo(item, html);
    }
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two codes record the URL as lastBadHtml. Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
          outer.lastBadHtml = url;
        }
    }
  }
