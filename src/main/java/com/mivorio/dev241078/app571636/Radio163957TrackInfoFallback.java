package com.mivorio.dev241078.app571636;

/**
 * Fallback that opens dialog 2 with only the item's title and description.
 */
final class Radio163957TrackInfoFallback implements Runnable {
    final Radio163957 outer;
    final AudioItem item;

    Radio163957TrackInfoFallback(Radio163957 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // These are cleared so dialog 2 does not show values left over from an earlier track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
