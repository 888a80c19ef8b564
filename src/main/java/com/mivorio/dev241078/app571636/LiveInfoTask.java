/*
 * Fetches a live stream's status page from the stream's own host and port, strips its HTML tags
 * and turns the remaining line into an AudioInfo in doInBackground, then reports it in
 * onPostExecute. Failures go through fail, which records errorUrl and errorCode and returns an
 * empty AudioInfo. onPostExecute first passes any nonzero code to onError, then always hands the
 * info to onAudioInfo.
 */
package com.mivorio.dev241078.app571636;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its Shoutcast-style server: the "/7.html" page on the
 * stream's host and port, whose body is one line
 * "current,status,peak,max,unique,bitrate,song title".
 */
final class LiveInfoTask extends TrackInfoTask<String, AudioInfo> {
    private final Listener listener;
    private String errorUrl;
    private int errorCode;

    LiveInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioInfo doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // A stream URL without a port passes -1 here, so the protocol's default port is used.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends its status page to browsers only, and the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer is recorded as code -3 together with the stream URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(url, -3);
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            try {
                // Tags are removed, e.g. "<html><body>12,1,40,100,9,128,Song</body></html>"
                // becomes "12,1,40,100,9,128,Song"; a line AudioInfo rejects with
                // IllegalArgumentException is recorded as code -1.
                return new AudioInfo(page.toString().replaceAll("<[^>]*>", "").trim());
            } catch (IllegalArgumentException e) {
                return fail(url, -1);
            }
        } catch (IOException e) {
            // Connection and read errors give code -2 without a URL.
            return fail(null, -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private AudioInfo fail(String url, int code) {
        errorUrl = url;
        errorCode = code;
        return AudioInfo.empty();
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        // errorCode stays 0 unless fail ran, so a successful lookup calls only onAudioInfo.
        if (errorCode != 0) {
            listener.onError(errorUrl, errorCode);
        }
        listener.onAudioInfo(info);
    }
}
