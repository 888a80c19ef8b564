/*
 * Shows the owner's track info dialog for one AudioItem using only its title and description: it
 * clears previous info, blanks artist, album, year and shoutcast, refreshes the views and marks
 * the info as shown.
 */
package com.mivorio.dev241078.app571636;

final class Radio163933TrackInfoFallback implements Runnable {
    final Radio163933 owner;

    Radio163933TrackInfoFallback(Radio163933 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
}
