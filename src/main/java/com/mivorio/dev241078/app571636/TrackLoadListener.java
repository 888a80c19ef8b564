package com.mivorio.dev241078.app571636;

final class TrackLoadListener
  implements AudioListener
{
  final Radio163960 radio;
  final AudioItem item;

  TrackLoadListener(Radio163960 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void loaded(AudioInfo info)
  {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void failed(String staticMessage, int code)
  {
    // Only codes -3 and -1 keep the message as lastBadHtml. Other failure codes are ignored.
    if (code == -3 || code == -1)
    {
      radio.lastBadHtml = staticMessage;
    }
  }
}
