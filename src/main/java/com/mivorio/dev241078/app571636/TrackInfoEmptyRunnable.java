package com.mivorio.dev241078.app571636;

final class TrackInfoEmptyRunnable implements Runnable {
	final Radio163966 owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(Radio163966 owner,
					 	   AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeTrackInfoDialog();
		// Here dropTrackInfoLookup runs before the fields change and before showingTrackInfo is set.
		owner.dropTrackInfoLookup();
		// Show the item's own title and description with no further track info.
		owner.trackInfoTitle = item.title;
		// Fields with no data are set to empty strings, not null.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		// Indicate the info dialog is being displayed.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
