/*
 * Callback that, once track info arrives, removes dialog 3, fills the player's track fields and
 * shows dialog 2. Title and description always come from the item, not trackInfo; a null trackInfo
 * leaves artist, album and year as empty strings rather than null, and the shoutcast field is
 * always cleared.
 */
package com.dev.app.wadi3.safi;

final class Audio477222$17 implements TrackInfoCallback {
    final Audio477222 player;
    final AudioItem item;

    Audio477222$17(final Audio477222 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audio477222 player = this.player;
        player.removeDialog(3);
        Audio477222.access$5300(player);
        player.trackTitle = this.item.title;
        if (trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackYear = trackInfo.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackShoutcast = "";
        player.trackDescription = this.item.description;
        Audio477222.access$5100(player);
        player.showingTrackInfo = true;
        Audio477222.access$5500(player);
        player.showDialog(2);
    }
}
