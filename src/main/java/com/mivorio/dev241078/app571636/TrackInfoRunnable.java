/*
 * Runnable that fills Radio163960's track info from the AudioItem alone, using its title and
 * description with every other field blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app571636;

final class TrackInfoRunnable
  implements Runnable
{
  final Radio163960 radio;
  final AudioItem item;

  TrackInfoRunnable(Radio163960 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    // The change is announced right after the reset, before the title and description are set.
    radio.notifyTrackInfoChanged();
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
