package com.mivorio.dev241078.app571636;

final class Radio163933TrackInfoFallback implements Runnable {
    final Radio163933 outer;

    Radio163933TrackInfoFallback(Radio163933 radio163933, AudioItem audioitem) {
        outer = radio163933;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. The artist, album, year and
     * shoutcast fields are set empty.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
