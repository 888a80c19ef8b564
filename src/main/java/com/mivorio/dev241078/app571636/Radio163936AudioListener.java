package com.mivorio.dev241078.app571636;

/**
 * Callback that hands the fetched audio info for one item to its owner's track-info dialog.
 */
final class Radio163936AudioListener implements TrackInfoTask.Listener {
  final Radio163936 owner;
  final AudioItem item;

  Radio163936AudioListener(Radio163936 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code) {
    // only these two codes keep the stream address, which is then not asked again
    if (code == -3 || code == -1) {
      owner.lastBadHtml = url;
    }
  }

  @Override
  public final void onAudioInfo(AudioInfo audioInfo) {
    owner.showTrackInfoDialog(item, audioInfo);
  }
}
