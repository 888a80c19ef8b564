/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields blanked.
 */
package com.mivorio.dev241078.app571636;

final class TrackInfoRefresh implements Runnable {

    final Radio163949 radio;
    final AudioItem item;

    TrackInfoRefresh(Radio163949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The pending lookup is dropped here, before the fields are set, whereas TrackInfoCallback
        // drops it only after updating the views.
        radio.dropTrackInfoLookup();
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
