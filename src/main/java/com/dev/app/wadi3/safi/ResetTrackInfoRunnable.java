/*
 * Resets Audio477214's info dialog for one item: it removes dialog 3, restarts info
 * auto-scrolling, sets title and description from the item with the other fields blank, applies
 * them, then marks track info as shown and opens dialog 2.
 */
package com.dev.app.wadi3.safi;

final class ResetTrackInfoRunnable implements Runnable {
	private final Audio477214 outer;
	private final AudioItem item;

	ResetTrackInfoRunnable(Audio477214 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
	    outer.stopAutoScrollingInfo();
	    outer.startAutoScrollingInfo();
	    outer.infoTitle = item.title;
	    // These fields are blanked so values from an earlier track are not copied into the dialog
	    // by applyTrackInfoToDialog.
	    outer.infoArtist = "";
	    outer.infoAlbum = "";
	    outer.infoYear = "";
	    outer.infoShoutcast = "";
	    outer.infoDescription = item.description;
	    outer.applyTrackInfoToDialog();
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
}
