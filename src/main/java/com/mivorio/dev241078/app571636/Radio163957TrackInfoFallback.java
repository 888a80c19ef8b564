/*
 * Runnable that replaces dialog 3 with dialog 2, filled from the AudioItem alone: the item's title
 * and description are used, artist, album, year and Shoutcast are blanked, and the views are
 * refreshed before showing.
 */
package com.mivorio.dev241078.app571636;

final class Radio163957TrackInfoFallback implements Runnable {
    final Radio163957 owner;
    final AudioItem item;

    Radio163957TrackInfoFallback(Radio163957 owner, AudioItem item) {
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
}
