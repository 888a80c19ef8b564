/*
 * Receives the result of a track-info lookup for one AudioItem and shows it on the given
 * Radio163949: it closes dialog 3, fills the screen's track-info fields from the item and the
 * result, refreshes the views and then opens dialog 2.
 */
package com.mivorio.dev241078.app571636;

final class TrackInfoCallback implements TrackInfoListener {

    final Radio163949 radio;
    final AudioItem item;

    TrackInfoCallback(Radio163949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist =
                    trackInfo.artist;
            radio.trackInfoAlbum =
                    trackInfo.album;
            radio.trackInfoYear =
                    trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription =
                item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.dropTrackInfoLookup();
        radio.showDialog(2);
    }

}
