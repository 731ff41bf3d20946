/*
 * Runs file downloads as queued background jobs and reports each job's progress and outcome
 * through local broadcasts. onHandleIntent takes one request at a time on the IntentService worker
 * thread. It resolves the target in downloadFile, holds a Wi-Fi lock while UrlDownloader fetches
 * the file, and sends DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. CANCEL requests
 * are read in onStartCommand on the main thread, so they can act while a job runs. They set
 * volatile flags that the worker and the progress listener read, and broadcasts copy the request's
 * extras so receivers can tell which request each concerns.
 */
package com.ixlerel.dev14624.app1091379;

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
    /**
     * Set in onCreate and used by every send method, so nothing can be broadcast before onCreate
     * has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and TIMESTAMP of the job now running, against which a CANCEL is matched; a timestamp of
     * 0 means none was given.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Listener of the latest job, kept so a cancel can set that listener's own flag directly.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if both paths are null or an IOException occurred, the
     * latter after an ERROR broadcast. With overwrite false, an existing file is returned at once
     * without fetching anything.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent inputIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target, the file name is guessed from the URI and the file is placed
            // inside that directory.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String absolutePath = toFile.getAbsolutePath();
                sendDownloading(fromUri, absolutePath, inputIntent);
                // The listener gets its own copy of the request and is stored in the field, so a
                // CANCEL handled on the main thread can flag it.
                this.listener = new DownloadProgressListener(fromUri, new Intent(inputIntent));
                UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, this.listener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), inputIntent);
            } finally {
                // The lock is released only if held, which also covers an acquire that failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return file;
    }

    private void sendCancelled(String fromUri, Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A CANCEL for whatever runs may come with no extras at all.
        if (inputIntent != null && inputIntent.getExtras() != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        // As in every send method, this is set after the copied extras, so the service's value
        // replaces any same-key value from the request.
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent before the transfer starts, carrying the absolute target path even when the request
     * named only a directory.
     */
    private void sendDownloading(String fromUri, String toPath, Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14624.app1091379.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a job still in progress stops
        // sending PROGRESS and ends with CANCELLED.
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand. It is no download job.
        if ("com.ixlerel.dev14624.app1091379.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields so onStartCommand can match a later CANCEL to this job. A missing
        // TIMESTAMP reads as 0, and OVERWRITE defaults to true.
        this.currentUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.ixlerel.dev14624.app1091379.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev14624.app1091379.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14624.app1091379.extra.OVERWRITE", true);
        if (this.currentUri == null || toPath == null) {
            sendError(this.currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel wins over success: even if a file came back, CANCELLED is sent instead of
        // DOWNLOADED. A null file without a cancel means downloadFile has already sent ERROR.
        if (this.cancelled) {
            sendCancelled(this.currentUri, intent);
        } else if (file != null) {
            sendDownloaded(this.currentUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev14624.app1091379.FileDownloader.action.CANCEL")) {
                boolean shouldCancel;
                String fromUri = intent.getStringExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev14624.app1091379.extra.TIMESTAMP", 0);
                // A cancel applies if either timestamp is missing or the cancel is not older than
                // the running job. With a running job at 1000, a cancel at 900 gives false, while
                // 1000, 1200 or 0 give true.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    shouldCancel = true;
                } else {
                    shouldCancel = false;
                }
                // A null URI cancels whatever runs, and an empty URI cancels nothing. Any other
                // URI must equal the current one and pass the timestamp rule.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && shouldCancel)) {
                    this.cancelled = true;
                    if (this.listener != null) {
                        this.listener.cancelled = true;
                    }
                    sendCancelled(this.currentUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still handed on and queued like any other request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance per job, relaying UrlDownloader progress as PROGRESS broadcasts and handing the
     * cancel state back on each callback.
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;

        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no more broadcasts go out, though the cancel state is still returned
            // below.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14624.app1091379.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("com.ixlerel.dev14624.app1091379.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // True once this listener or the whole service has been flagged cancelled.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
