package com.mivorio.dev241078.app571636;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio163966 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Radio163966 owner,
					  		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before any field changes, and dialog 2 is shown last.
		owner.removeDialog(3);
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// If the track info was found, populate the strings with values from
			// the retrieved TrackInfo object.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// No track info was found, clear the strings.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		// Indicate the info dialog is being displayed.
		owner.showingTrackInfo = true;
		// dropTrackInfoLookup runs after showingTrackInfo is set.
		owner.dropTrackInfoLookup();
		owner.showDialog(2);
	}

}
