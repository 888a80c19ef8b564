package com.mivorio.dev241078.app571636;

final class Radio163936TrackInfoListener implements TrackInfoListener {
  final Radio163936 owner;
  final AudioItem item;

  Radio163936TrackInfoListener(Radio163936 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // All fields are set before dropTrackInfoLookup and showDialog(2) run. A null trackInfo blanks
    // artist, album and year, keeping the item's title and description.
    owner.removeDialog(3);
    Radio163936.clearTrackInfo(owner);
    owner.trackInfoTitle = item.title;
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
    Radio163936.dropTrackInfoLookup(owner);
    owner.showingTrackInfo = true;
    Radio163936.scrollTrackInfoToTop(owner);
    owner.showDialog(2);
  }
}
