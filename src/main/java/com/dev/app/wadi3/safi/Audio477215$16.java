/*
 * Sends a dialog result back to the Audio477215 instance: success shows the track info for the
 * stored item, and some failures keep the message.
 */
package com.dev.app.wadi3.safi;

final class Audio477215$16 implements AudioCallbacks.DialogResultListener {

	final Audio477215 audio;
	final AudioItem item;

	Audio477215$16(Audio477215 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(TrackInfo trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFailure(String message, int errorType)
	{
		// Only error types -3 and -1 store the message in lastHtml; any other failure is ignored.
		if(errorType == -3 || errorType == -1) {
			audio.lastHtml = message;
		}
	}

}
