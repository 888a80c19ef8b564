/*
 * Runnable that fills radio's track-info fields from the item alone, using its title and
 * description and blanking artist, album, year and the shoutcast field. It then refreshes the
 * views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app571636;

final class Radio164269TrackInfoFallback implements Runnable {
    final Radio164269 radio;
    final AudioItem item;

    Radio164269TrackInfoFallback(Radio164269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are assigned, whereas
        // Radio164269TrackInfoListener calls it after.
        this.radio.prepareTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
