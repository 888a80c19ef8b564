/*
 * Runnable that swaps dialog 3 for dialog 2 using only the audio item: it clears and prepares
 * track info, copies the item's title and description, empties artist, album, year and shoutcast,
 * refreshes the views, then marks track info as showing.
 */
package com.mivorio.dev241078.app571636;

final class Radio163945TrackInfoFallback implements Runnable {
	final Radio163945 radio;
	final AudioItem item;

	Radio163945TrackInfoFallback(Radio163945 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
