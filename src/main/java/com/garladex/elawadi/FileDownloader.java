/*
 * Requests run one after another through onHandleIntent on the service's worker thread. Each
 * request checks its extras, any pending cancel and an existing target file, then fetches the url
 * and streams it into the target, sending PROGRESS broadcasts at a limited rate. cancelTimes is
 * the only state shared between threads: onStartCommand writes it on the main thread when an
 * intent arrives, and the worker reads it before, during and after the copy. Every reply is built
 * by reply() from the request, and the finally block deletes a target that was opened for writing
 * but not finished.
 */
package com.garladex.elawadi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by local broadcasts
 * that carry the request's extras back. CANCEL takes effect in onStartCommand on the main thread:
 * it cancels the downloads of its url started (TIMESTAMP) no later than the cancel, whether
 * running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.garladex.elawadi.FileDownloader.";
    private static final String EXTRA_FROM_URI = "com.garladex.elawadi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.garladex.elawadi.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.garladex.elawadi.extra.TIMESTAMP";

    /**
     * Maps each url to its latest cancel time, and a later cancel overwrites the earlier one; it
     * is a concurrent map because the main thread writes it while the worker thread reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here, as the intent arrives, because onHandleIntent would only
        // see it after every request queued ahead of it had finished.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                // A cancel without TIMESTAMP uses the current time, so it covers every request for
                // the url stamped up to now but none stamped later.
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent still reaches the queue, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its url with a time
        // of 0 or more covers it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "No url or path given");
            return;
        }
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        // An existing target stops the request unless the OVERWRITE extra is true.
        if (file.exists() && !intent.getBooleanExtra("com.garladex.elawadi.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        File written = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.garladex.elawadi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 is an error, other 2xx codes included; nothing has been
            // written yet, so no file is removed.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before comparing: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing type becomes "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused =
                intent.getStringArrayListExtra("com.garladex.elawadi.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            // An unknown length comes back as -1 and is sent in TOTAL_BYTES as is.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // From here the target counts as partial; the finally block deletes it unless the
            // success path clears this.
            written = file;
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The cancel check runs once per chunk, so a cancel takes effect within one
                    // buffer read.
                    if (isCancelled(url, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms; lastProgress starts at 0, so the
                    // first chunk always reports.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra("com.garladex.elawadi.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.garladex.elawadi.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel leaves the loop just as the end of the stream does, so it is checked again
            // here; written is still set, so the partial file is deleted.
            if (isCancelled(url, timestamp)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // Clearing written keeps the finished file.
            written = null;
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // An IOException after the target was opened leaves written set, so the partial file
            // is removed in finally.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (written != null) {
                written.delete();
            }
        }
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A cancel at time 1000 covers requests stamped 900 or 1000, but not one stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(Intent request, String name) {
        // The action is PREFIX + "broadcast." + name, for example
        // "com.garladex.elawadi.FileDownloader.broadcast.PROGRESS".
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives receivers FROM_URI, TO_PATH and TIMESTAMP back, so
        // they can tell which request a reply belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, name));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra("com.garladex.elawadi.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
