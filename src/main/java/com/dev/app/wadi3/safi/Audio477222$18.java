/*
 * Runnable that shows dialog 2 with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings. Unlike the TrackInfoCallback path, access$5500 runs here
 * before the fields are set rather than after.
 */
package com.dev.app.wadi3.safi;

final class Audio477222$18 implements Runnable {
    final Audio477222 player;
    final AudioItem item;

    Audio477222$18(final Audio477222 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        Audio477222 player = this.player;
        player.removeDialog(3);
        Audio477222.access$5300(player);
        Audio477222.access$5500(player);
        player.trackTitle = this.item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackShoutcast = "";
        player.trackDescription = this.item.description;
        Audio477222.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
