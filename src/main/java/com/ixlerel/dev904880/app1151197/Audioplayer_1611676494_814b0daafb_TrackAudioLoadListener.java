/*
 * Receives the outcome of one AudioLoader run and reports it to the player. A loaded result goes
 * to startTrackInfo together with the item given at construction. Certain errors store the failing
 * address in the player's lastBadHtml. The item is fixed per instance, so each load needs its own
 * listener.
 */
package com.ixlerel.dev904880.app1151197;

final class Audioplayer_1611676494_814b0daafb_TrackAudioLoadListener
    implements AudioLoader.AudioLoadListener
{

    /**
     * Holds the player and the item being loaded, for use in the callbacks.
     */
    Audioplayer_1611676494_814b0daafb_TrackAudioLoadListener(Audioplayer_1611676494_814b0daafb player, AudioItem  item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(AudioLoadResult result)
    {
        // The loaded result goes back to the player together with the item it belongs to.
        player.startTrackInfo(item, result);
    }

    /**
     * Any other code leaves the player's lastBadHtml unchanged.
     */
    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these error codes keep the address
        if (errorCode == AudioLoader.ERROR_GARBLED_PAGE || errorCode == AudioLoader.ERROR_UNREACHABLE)
            player.lastBadHtml = url;
    }

    /**
     * Final and set once, so the result can never be paired with a different item.
     */
    final Audioplayer_1611676494_814b0daafb player;
    final AudioItem  item;
}
