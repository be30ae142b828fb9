/*
 * Returns one AudioLoader request to the owner for a fixed AudioItem. A successful load passes the
 * item and its result to startTrackInfo. An error only records the failing address.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * Passes the load result for the stored item on to the owner.
 */
final class Audioplayer_1611694257_824f5a42a5_TrackAudioLoadListener implements AudioLoader.AudioLoadListener {
    Audioplayer_1611694257_824f5a42a5_TrackAudioLoadListener(Audioplayer_1611694257_824f5a42a5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onAudioLoaded(AudioLoadResult result) {
        this.owner.startTrackInfo(this.item, result);
    }

	@Override
	public final void onError(String url, int errorCode) {
		// The address is kept only for these two error codes.
		if (errorCode == AudioLoader.ERROR_GARBLED_PAGE || errorCode == AudioLoader.ERROR_UNREACHABLE) {
			// Other error codes leave lastBadHtml unchanged, so it keeps any address stored by an
			// earlier failure.
			this.owner.lastBadHtml = url;
		}
	}

	final Audioplayer_1611694257_824f5a42a5 owner;

	final AudioItem item;
}
