package com.ixlerel.dev904880.app1151197;

// Referenced classes of package com.ixlerel.dev904880.app1151197:
//            AudioLoadResult, AudioItem

final class Audioplayer_1611676494_814b0daafb$16
    implements AudioLoader.AudioLoadListener
{

    /**
     * Holds the player and the item being loaded, for use in the callbacks.
     */
    Audioplayer_1611676494_814b0daafb$16(Audioplayer_1611676494_814b0daafb player, AudioItem  item)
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
     * Any other code leaves the player's loadErrorMessage unchanged.
     */
    @Override
    public final void onError(String text, int code)
    {
        // Only these error codes keep the message
        if (code == -3 || code == -1)
            player.loadErrorMessage = text;
    }

    final Audioplayer_1611676494_814b0daafb player;
    final AudioItem  item;
}
