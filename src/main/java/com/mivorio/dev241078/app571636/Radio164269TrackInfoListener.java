/*
 * Callback that receives a TrackInfo and copies its artist, album and year into radio. It always
 * takes the title and description from the item. It then refreshes the views, marks track info as
 * shown, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app571636;

final class Radio164269TrackInfoListener implements TrackInfoListener {
    final Radio164269 radio;
    final AudioItem item;

    Radio164269TrackInfoListener(Radio164269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, so the
        // views receive text either way.
        if (ti != null) {
            this.radio.trackInfoArtist = ti.artist;
            this.radio.trackInfoAlbum = ti.album;
            this.radio.trackInfoYear = ti.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // prepareTrackInfo runs after every field has been set, just before dialog 2 is shown.
        this.radio.prepareTrackInfo();
        this.radio.showDialog(2);
    }
}
