/*
 * Listener handed to an AudioLoader for one AudioItem. A successful load passes the result, paired
 * with that item, to the outer activity's startTrackInfo, and some failures store the failing URL
 * in lastBadHtml.
 */
package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611694681_b56d26d79d_TrackAudioLoadListener implements AudioLoader.AudioLoadListener {
    final Audioplayer_1611694681_b56d26d79d outer;
/**
 * Bound at construction, so each result is paired with the track that asked for it.
 */
final AudioItem item;

    Audioplayer_1611694681_b56d26d79d_TrackAudioLoadListener(Audioplayer_1611694681_b56d26d79d outer, final AudioItem item) {
      this.outer = outer;
this.item = item;
    }
    
    /**
     * Hands the loaded result and the item this listener was created for to the outer activity.
     */
    @Override
    public final void onAudioLoaded(final AudioLoadResult result) {
      outer.startTrackInfo(item, result);
    }
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two codes record the URL as lastBadHtml. Other error codes are ignored.
        if (errorCode == AudioLoader.ERROR_GARBLED_PAGE || errorCode == AudioLoader.ERROR_UNREACHABLE) {
          outer.lastBadHtml = url;
        }
    }
  }
