package com.ixlerel.dev904880.app1151197;

/**
 * Passes the load result for the stored item on to the owner.
 */
final class Audioplayer_1611694257_824f5a42a5$16 implements AudioLoader.AudioLoadListener {
    Audioplayer_1611694257_824f5a42a5$16(Audioplayer_1611694257_824f5a42a5 this$0, AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }
    
    @Override
    public final void onAudioLoaded(AudioLoadResult result) {
        this.owner.startTrackInfo(this.item, result);
    }

	@Override
	public final void onError(String feedUrl, int resultCount) {
		// The feed URL is kept only for result counts of -3 and -1.
		if (resultCount == -3 || resultCount == -1) {
			this.owner.lastFeedUrl = feedUrl; 
		}
	}

	final Audioplayer_1611694257_824f5a42a5 owner;

	final AudioItem item;
}
