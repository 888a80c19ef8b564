/*
 * Fills the owner's track-info fields from the audio item alone, blanking artist, album, year and
 * shoutcast, after closing dialog 3 and clearing old values; it then drops the pending lookup,
 * flags the info as showing and opens dialog 2.
 */
package com.mivorio.dev241078.app571636;

/**
 * Same outcome as a null TrackInfo in Radio163936TrackInfoListener, except scrollTrackInfoToTop runs
 * before the fields are filled.
 */
final class Radio163936TrackInfoFallback implements Runnable {
  final Radio163936 owner;
  final AudioItem item;

  Radio163936TrackInfoFallback(Radio163936 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio163936.clearTrackInfo(owner);
    Radio163936.scrollTrackInfoToTop(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio163936.dropTrackInfoLookup(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
