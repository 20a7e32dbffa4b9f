/*
 * Downloads files on the IntentService worker thread and reports each stage through local
 * broadcasts that carry the request's extras. onHandleIntent reads the source URI, target path and
 * options, then download() resolves the target file, holds a Wi-Fi lock and hands off to
 * Downloader.download. A BroadcastingListener sends progress broadcasts and passes a cancel flag
 * back to Downloader. Cancel intents are handled in onStartCommand on the main thread, before they
 * are queued. They set the volatile cancelled flags on the service and on the current listener,
 * which the worker thread reads, and they use fromUri and timestamp to decide whether the cancel
 * matches the download that is running.
 */
package com.raltaZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    private volatile String fromUri;

    private volatile long timestamp;

    BroadcastingListener listener;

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
        // Both flags are set so that a running download sees the cancel at its next progress
        // callback. The listener is null if no download has started.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.raltaZo.FileDownloader.action.CANCEL")) {
                    // Pull other parameters
                    String fromUri = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.raltaZo.extra.TIMESTAMP", 0);
                    // A zero timestamp on either side skips the check. Otherwise the cancel must
                    // not be older than the current download: a cancel stamped 900 against a
                    // download stamped 1000 is ignored.
                    boolean timestampOK = (timestamp == 0L) || (this.timestamp == 0L) || (timestamp >= this.timestamp);
                    // A null URI cancels whatever is running. Otherwise the URI must be non-empty
                    // and equal the current download's URI, which is still null if no download has
                    // begun, so that case never matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, including a cancel, is still passed to super, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued copy is no download.
        if ("com.raltaZo.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in the volatile fields on the worker thread so that onStartCommand can match
        // later cancels against this download.
        fromUri = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.raltaZo.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.raltaZo.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.raltaZo.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.raltaZo.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.raltaZo.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // download() returns the target whenever Downloader.download returns without an
            // IOException, so the flag is checked first so that a cancel is reported as cancelled,
            // not as a success.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // A null result means download() has already broadcast an error.
            if (file != null) {
                broadcastDownloaded(fromUri, file, intent);
            }
        } else {
            // Call back with error
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * When toPath is a directory, a file name guessed from the URI is appended. When overwrite is
     * false and the target exists, that file is returned untouched, so the caller reports it as
     * downloaded without any downloading or progress broadcasts. Returns null after an
     * IOException.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extras) {
        // Check parameters
        if (fromUri != null && toPath != null) {
            // Check if toPath is folder
            File target = new File(toPath);
            if (target.isDirectory()) {
                // Try to guess file name from the URI
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, filename);
            }
            // Check overwrite
            if (!overwrite && target.exists()) {
                return target;
            }
            // Hold a WifiLock while downloading
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                // Start downloading
                if (wifiLock != null) {
                    // With reference counting off, one release frees the lock however many
                    // acquires came before it. If acquire fails, the failure is logged and the
                    // download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, target.getAbsolutePath(), extras);
                // The listener is kept in a field so that onStartCommand and onDestroy can flag
                // it. Its intent is a copy of the request, so progress broadcasts carry the
                // request's extras.
                listener = new BroadcastingListener(fromUri, new Intent(extras));
                Downloader.download(fromUri, target, acceptHeader, unacceptableMimeTypes, listener);
                return target;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), extras);
            } finally {
                // Close wifiLock before returning
                if (wifiLock != null) {
                    // The isHeld check covers an acquire that threw or never happened.
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.raltaZo.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        // These are written after putExtras, so they replace any same-named keys copied from the
        // request.
        broadcast.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.raltaZo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, File file, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.raltaZo.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
        // This is the resolved absolute path, which differs from the request's TO_PATH when that
        // named a directory.
        broadcast.putExtra("com.raltaZo.extra.TO_PATH", file.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.raltaZo.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMsg, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.raltaZo.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.raltaZo.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Adapts Downloader's callbacks. It records the total size, sizes the read buffer from that
     * total, broadcasts progress and returns the cancel flag.
     */
    final class BroadcastingListener implements Downloader.DownloadListener {

        private String fromUri;

        private long totalBytes;

        private Intent intent;

        // Set on the main thread and read on the worker thread, hence volatile.
        volatile boolean cancelled;

        BroadcastingListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * totalBytes is 0 until setTotalBytes is called, which gives 2,097,152 bytes. A 100 MB
         * total gives 5% of 104,857,600, which is 5,242,880 bytes.
         */
        @Override
        public final int getBufferSize() {
            // Chunks of 2 MB, or 5% of the total size if that is larger.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and true is returned to
            // Downloader on every later call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

    }

    /**
     * TOTAL_BYTES is 0 if Downloader never reported a total.
     */
    void broadcastProgress(String fromUri, long progress, long total, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.raltaZo.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.raltaZo.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.raltaZo.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

}
