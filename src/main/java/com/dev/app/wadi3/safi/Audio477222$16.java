/*
 * Result listener tied to one player and item: track info is passed on through
 * Audio477222.access$3300, and an error with result code -3 or -1 stores its result string in
 * player.lastBadHtml, while other codes are ignored.
 */
package com.dev.app.wadi3.safi;

final class Audio477222$16 implements AudioInfoTask.ResultListener {
    final Audio477222 player;
    final AudioItem item;

    Audio477222$16(final Audio477222 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        Audio477222.access$3300(this.player, this.item, info);
    }

    @Override
    public final void onError(final String result, final int resultCode) {
        switch (resultCode) {
            case -3:
            case -1:
                this.player.lastBadHtml = result;
                break;
            default:
                break;
        }
    }
}
