/*
 * Turns one finished tag lookup into the owner's track-info fields. Title and description come
 * from the bound item, and artist, album and year come from the TrackInfo. The Shoutcast field is
 * always emptied.
 */
package com.mivorio.dev241078.app571636;

/**
 * Fills the activity's track-info fields from one item and opens dialog 2.
 */
final class Radio163957TrackInfoListener implements TrackInfoListener {
    final Radio163957 owner;
    final AudioItem item;

    Radio163957TrackInfoListener(Radio163957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo means the file could not be read, and the three tag fields are blanked.
        // A non-null one can still hold null tags that the file lacks.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag and fields are set before prepareTrackInfoDialog and showDialog(2), so the
        // dialog is built from the current values.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
