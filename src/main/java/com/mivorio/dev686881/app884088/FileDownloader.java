/*
 * Downloads one URI to a file per queued intent on the IntentService worker thread, holding a
 * Wi-Fi lock for the transfer and announcing each stage as a local broadcast that carries the
 * request's own extras: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR. Cancel intents never
 * enter that queue. onStartCommand handles them on the main thread by matching them against the
 * fromUri and timestamp of the running job. It then sets the volatile cancelled flags on the
 * service and on the current ProgressListener, whose reportProgress hands the flag back to
 * Downloader.
 */
package com.mivorio.dev686881.app884088;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class FileDownloader extends IntentService {
    /**
     * Obtained in onCreate, so it is usable only after creation; every broadcast stays inside this
     * app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and request timestamp of the job currently in onHandleIntent; a cancel intent must match
     * them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Replaced by each download, so a cancel reaches the listener of the transfer running now.
     */
    ProgressListener progressListener;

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
        // Service teardown cancels as a CANCEL intent does, but sends no CANCELLED broadcast.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag is cleared per job, so a cancel that arrived before this job started has no
        // effect on it.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev686881.app884088.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev686881.app884088.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing timestamp reads as 0, which the cancel check treats as unknown; overwrite
        // defaults to true.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev686881.app884088.extra.OVERWRITE", true);
        // A missing URI or path ends the job with an ERROR broadcast before any file or network
        // access.
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over success: a download stopped midway was already reported cancelled,
        // never downloaded.
        if (cancelled) {
            return;
        }

        // Null means an ERROR was already broadcast; an existing file kept with overwrite false is
        // also reported DOWNLOADED.
        if (file != null) {
            broadcastDownloaded(fromUri, file, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This override runs on the main thread, so a cancel takes effect while the worker is
        // still inside downloadFile instead of waiting behind it.
        if ((intent != null)) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev686881.app884088.FileDownloader.action.CANCEL")) {
                String fromUriToCancel = intent.getStringExtra("com.mivorio.dev686881.app884088.extra.FROM_URI");
                long timestampToCancel = intent.getLongExtra("com.mivorio.dev686881.app884088.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean notOlderThanCurrent = !((timestampToCancel != 0) && (timestamp != 0) && (timestampToCancel < timestamp));

                // A cancel with no URI stops whatever is current, an empty URI stops nothing, and
                // any other URI must equal the current one; CANCELLED reports the current URI with
                // the cancel intent's extras.
                if ((fromUriToCancel == null) || ((fromUriToCancel.length() > 0) && fromUriToCancel.equals(fromUri) && notOlderThanCurrent)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                }
                // Returning here keeps the cancel intent out of the work queue.
                return START_NOT_STICKY;
            }
        }

        // Every other intent is queued by IntentService and handled by onHandleIntent one at a
        // time.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file after a completed transfer or when an existing file is kept, and
     * null after an IOException, which it has already broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target the file name is guessed from the URI; the
            // IllegalArgumentException thrown when no name results is not caught in this class.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // Keeping an existing file skips the Wi-Fi lock and the network entirely.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting one release frees the lock however often it was
                    // acquired; a failed acquire is only logged and the download continues without
                    // it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Receivers learn the resolved absolute path before any bytes move.
                broadcastDownloading(fromUri, toFile, requestIntent);

                // The listener gets its own copy of the request intent for its progress
                // broadcasts.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            }
            catch (IOException e) {
                // The exception message becomes ERROR_MESSAGE, and the null return keeps
                // onHandleIntent from sending DOWNLOADED.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            }
            finally {
                // Frees the lock on every exit, including exceptions this method does not catch.
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, File toFile, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Request extras go in first, so the keys put afterwards replace any request extras of
            // the same name.
            Bundle extras = requestIntent.getExtras();
            intent.putExtras(extras);
        }
        intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app884088.extra.TO_PATH", toFile.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * total is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            intent.putExtras(extras);
        }
        intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app884088.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev686881.app884088.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, File toFile, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            intent.putExtras(extras);
        }
        intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app884088.extra.TO_PATH", toFile.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = (requestIntent != null) ? requestIntent.getExtras() : null;
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            intent.putExtras(extras);
        }
        intent.putExtra("com.mivorio.dev686881.app884088.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app884088.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback handed to Downloader for one transfer; cancelled is set on the main thread and read
     * on the worker thread.
     */
    private final class ProgressListener implements Downloader.DownloadCallback {

        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // The cast truncates: a 104,857,600-byte total gives 5,242,880, while a
            // 10,485,760-byte total gives 524,288 and is raised to 2,097,152, as is a total of 0
            // before setTotalBytes runs.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long downloadedBytes) {
            // After a cancel no more PROGRESS broadcasts go out, and the flag itself is what the
            // downloader gets back.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

}
