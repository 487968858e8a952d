package com.dorrizo.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, sending ACCEPT_HEADER and refusing a response whose
 * content type is listed in UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); every
 * broadcast carries all extras of the request, FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT among them. The data goes to a ".part" file that is renamed to TO_PATH once
 * complete and deleted otherwise.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dorrizo.newsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.dorrizo.newsongs.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dorrizo.newsongs.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.dorrizo.newsongs.extra.TIMESTAMP";

    /**
     * Latest cancel time of each source, set by onStartCommand on the main thread and read by the
     * download loop on the worker thread. A cancel stops the downloads of the source that started
     * no later than it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Handles CANCEL as soon as it arrives, so that it reaches a running download. The super call
     * still queues the cancel intent, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(intent.getStringExtra("com.dorrizo.newsongs.extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        send(event(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.dorrizo.newsongs.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8" as "text/html".
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.dorrizo.newsongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgressTime = SystemClock.uptimeMillis();
            boolean cancelled;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!(cancelled = isCancelled(from, timestamp)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second while data flows, and one at the end.
                    if (SystemClock.uptimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = SystemClock.uptimeMillis();
                        send(progress(intent, done, total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(event(intent, "CANCELLED"));
            } else {
                if (!part.renameTo(target)) throw new IOException("Unable to rename " + part + " to " + target);
                send(progress(intent, done, total));
                send(event(intent, "DOWNLOADED"));
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            send(event(intent, "ERROR").putExtra("com.dorrizo.newsongs.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(final String from, final long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** A broadcast of the given event with all extras of the request. */
    private static Intent event(final Intent request, final String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private static Intent progress(final Intent request, final long done, final long total) {
        return event(request, "PROGRESS")
                .putExtra("com.dorrizo.newsongs.extra.PROGRESS_BYTES", done)
                .putExtra("com.dorrizo.newsongs.extra.TOTAL_BYTES", total);
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
