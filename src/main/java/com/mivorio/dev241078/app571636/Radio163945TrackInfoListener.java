/*
 * Track-info callback that swaps dialog 3 for dialog 2 on the given Radio163945. The title and
 * description always come from the audio item, while artist, album and year come from trackInfo,
 * or are emptied when it is null. Here prepareTrackInfoDialog runs after the views are updated,
 * just before the dialog is shown.
 */
package com.mivorio.dev241078.app571636;

final class Radio163945TrackInfoListener implements TrackInfoListener {
	final Radio163945 radio;
	final AudioItem item;

	Radio163945TrackInfoListener(Radio163945 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
