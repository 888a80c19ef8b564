package com.mivorio.dev241078.app571636;

final class TrackLoadListener
  implements TrackInfoTask.Listener
{
  final Radio163960 radio;
  final AudioItem item;

  TrackLoadListener(Radio163960 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onAudioInfo(AudioInfo info)
  {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the URL as lastBadHtml. Other failure codes are ignored.
    if (code == -3 || code == -1)
    {
      radio.lastBadHtml = url;
    }
  }
}
