/*
 * Loader callback for one item: a successful load passes the item and the result to
 * owner.showTrackInfo, and certain errors record the failing URL in owner.lastBadHtml.
 */
package com.ixlerel.dev904880.app1151197;

final class TrackAudioLoadListener implements AudioLoader.AudioLoadListener
{
    final Audioplayer_1611694469_b1c41c3d07 owner;
    final AudioItem item;
    
    TrackAudioLoadListener(final Audioplayer_1611694469_b1c41c3d07 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(final AudioLoadResult audioLoadResult) {
        this.owner.showTrackInfo(this.item, audioLoadResult);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two codes keep the address. Any other code is ignored here.
        if (errorCode == AudioLoader.ERROR_GARBLED_PAGE || errorCode == AudioLoader.ERROR_UNREACHABLE) {
            this.owner.lastBadHtml = url;
        }
    }
}
