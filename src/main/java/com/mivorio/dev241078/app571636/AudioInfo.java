package com.mivorio.dev241078.app571636;

/**
 * A live stream's status as its Shoutcast-style server reports it on the "/7.html" page: online
 * or offline, current and unique listeners, peak, max, bitrate and the song now playing.
 */
final class AudioInfo {
    private static final AudioInfo EMPTY = new AudioInfo("0,0,0,0,0,0,");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Reads one status line, "current,status,peak,max,unique,bitrate,song title"; the title may
     * hold commas itself. Throws IllegalArgumentException for anything else.
     */
    AudioInfo(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException(line);
        }
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6];
    }

    /**
     * The shared instance that stands for "no info"; the screens compare with it by reference.
     */
    static AudioInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
