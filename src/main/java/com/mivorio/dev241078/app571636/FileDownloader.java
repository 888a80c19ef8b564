/*
 * Downloads a URL to a file on an IntentService worker thread and reports each stage through local
 * broadcasts. onStartCommand runs on the main thread, so a CANCEL intent takes effect at once: it
 * flags the service and the active DownloadListener, while every intent is still passed on to the
 * queue for onHandleIntent. onHandleIntent reads the request extras, calls download, then
 * broadcasts DOWNLOADED or CANCELLED according to the shared cancelled flag. download resolves the
 * target file, holds a Wi-Fi lock, and hands the connection to HttpDownloads with a listener that
 * sends PROGRESS broadcasts and returns the cancel flag. Each broadcast copies the request's
 * extras so receivers can match it to their request.
 */
package com.mivorio.dev241078.app571636;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by a cancel or by onDestroy and read on the worker thread after
     * download returns, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Set by the worker for the current request and read on the main thread when a cancel arrives,
     * so a cancel can be matched against what is running.
     */
    private volatile String downloadUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Points at the listener of the latest transfer, so a cancel can reach a transfer already
     * inside HttpDownloads.
     */
    DownloadListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        // Flagging the listener makes the running transfer see the cancellation at its next
        // progress report, since reportProgress returns the flag.
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev241078.app571636.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev241078.app571636.extra.TIMESTAMP", 0);

                boolean fromUriMatches = true;
                boolean timeStampNewer = true;

                // a cancel request older than the running download is ignored
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timeStampNewer = false;
                }

                // The timestamp only counts when a URI is given. A cancel without FROM_URI matches
                // whatever is running; an empty URI never matches. With a running download at
                // timestamp 200, a cancel for the same URI stamped 150 is rejected, and a
                // timestamp of 0 on either side skips the age check.
                if (fromUri != null && !(fromUri.length() > 0 && fromUri.equals(downloadUri) && timeStampNewer)) {
                    fromUriMatches = false;
                }

                if (fromUriMatches) {
                    cancelled = true;

                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    broadcastCancelled(downloadUri, intent);

                    // stopSelf() without a start id ends the service, and onDestroy then sets the
                    // flags again.
                    stopSelf();
                }
            }
        }

        // The cancel intent is still passed to IntentService, which queues it, so onHandleIntent
        // must skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File downloadedFile = null;

        // A cancel was handled in onStartCommand on arrival; here it has nothing left to do.
        if ("com.mivorio.dev241078.app571636.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        downloadUri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev241078.app571636.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev241078.app571636.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing target file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.OVERWRITE", true);

        // downloadUri may itself be null in this ERROR broadcast.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        downloadedFile = download(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A null file without cancellation means download caught an IOException and has already
        // broadcast ERROR. A cancellation wins even if a file was returned.
        if (!cancelled) {
            if (downloadedFile != null) {
                broadcastDownloaded(downloadUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            broadcastCancelled(downloadUri, intent);
        }
    }

    /**
     * Returns the target file once the transfer call returns, or an existing file left in place,
     * or null after an IOException, which it has already broadcast as ERROR.
     */
    private File download(String fromUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent progressIntent) {
        File download = null;

        if (fromUri != null && targetPath != null) {
            File file = new File(targetPath);

            // A directory target gets a name guessed from the URL; for example, a directory
            // "/sdcard/Download" with a URL ending in "report.pdf" resolves to
            // "/sdcard/Download/report.pdf".
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);

                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, fileName);
                }
            }

            // An existing file kept this way skips the network and the DOWNLOADING broadcast;
            // onHandleIntent still reports it as DOWNLOADED unless cancelled.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally undoes the acquire
                    // however often acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A device that refuses the lock still downloads; the exception is only
                        // logged.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String toPath = file.getAbsolutePath();

                broadcastDownloading(fromUri, toPath, progressIntent);

                // The listener gets its own copy of the request intent, so its PROGRESS broadcasts
                // carry the request's extras. The local copy keeps this transfer's listener fixed
                // if the field changes.
                listener = new DownloadListener(fromUri, new Intent(progressIntent));
                final DownloadListener currentListener = listener;

                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                HttpURLConnection connection = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // Rejected types raise FileNotFoundException, an IOException, so the catch
                    // below turns it into an ERROR broadcast carrying that message.
                    if (unacceptableMimeTypes != null && HttpDownloads.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloads.downloadToFile(connection, file, currentListener);
                }
                download = file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), progressIntent);
            } finally {
                // isHeld guards the release because acquire may have thrown and left the lock
                // unheld.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return download;
    }

    /**
     * Sent once per real transfer, before the connection opens, with the resolved absolute path.
     * FROM_URI and TO_PATH are put after the copied extras, so these values replace any of the
     * same key.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent extras) {
        final Intent componentIntent = new Intent();
        componentIntent.setAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.DOWNLOADING");
        componentIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            componentIntent.putExtras(extras.getExtras());
        }
        componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", fromUri);
        componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(componentIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent extras) {
        final Intent componentIntent = new Intent();
        componentIntent.setAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.DOWNLOADED");
        componentIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            componentIntent.putExtras(extras.getExtras());
        }
        componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", fromUri);
        componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(componentIntent);
    }

    private void broadcastCancelled(String fromUri, Intent extras) {
        final Intent componentIntent = new Intent();
        componentIntent.setAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.CANCELLED");
        componentIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may carry no extras at all.
        if (extras != null && extras.getExtras() != null) {
            componentIntent.putExtras(extras.getExtras());
        }
        componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(componentIntent);
    }

    /**
     * Carries the exception or resource message under ERROR_MESSAGE; FROM_URI may be null for
     * invalid requests.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent extras) {
        final Intent componentIntent = new Intent();
        componentIntent.setAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.ERROR");
        componentIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            componentIntent.putExtras(extras.getExtras());
        }
        componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", fromUri);
        componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(componentIntent);
    }

    /**
     * Bridges HttpDownloads progress callbacks to PROGRESS broadcasts; totalBytes stays 0 until
     * setTotalBytes is called, and is reported as-is.
     */
    final class DownloadListener implements HttpDownloads.ProgressCallback {
        private long totalBytes;

        private String fromUri;
        private Intent intent;

        /**
         * Set from the main thread by a cancel or onDestroy while the worker thread reads it
         * during the transfer.
         */
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean reportProgress(long downloadedBytes) {
            if (!cancelled) {
                final Intent componentIntent = new Intent();
                componentIntent.setAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.PROGRESS");
                componentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    componentIntent.putExtras(intent.getExtras());
                }
                componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", fromUri);
                componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.PROGRESS_BYTES", downloadedBytes);
                componentIntent.putExtra("com.mivorio.dev241078.app571636.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(componentIntent);
            }

            // Returns true once cancelled, which is how the transfer learns it should stop; no
            // PROGRESS is sent after that point.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For a 100 MiB total this gives 5 MiB; for 10 MiB, 5% is 0.5 MiB, so the 2 MiB floor
            // applies. Before setTotalBytes, or for a total of 0, the size is 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
        }
    }
}
