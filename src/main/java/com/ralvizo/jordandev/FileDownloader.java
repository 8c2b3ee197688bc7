/*
 * Streams one HTTP resource to a local file on the worker thread, rejecting non-2xx responses and
 * listed content types, throttling progress reports and removing the file on error or
 * cancellation; the final outcome goes out through the base worker's broadcast.
 */
package com.ralvizo.jordandev;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the file at {@link AudioCacheService#EXTRA_FROM_URI} over HTTP to {@link
 * AudioCacheService#EXTRA_TO_PATH}.
 *
 * <p>It broadcasts DOWNLOADING, PROGRESS (with the extras PROGRESS_BYTES and TOTAL_BYTES), then
 * DOWNLOADED, or ERROR (with {@link AudioCacheService#EXTRA_ERROR_MESSAGE}) and no file left behind.
 */
public class FileDownloader extends CacheWorker {
    /** The least time between two PROGRESS broadcasts: each one updates the service's notification. */
    private static final long PROGRESS_INTERVAL_NANOS = 250_000_000L;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    String work(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            broadcast("DOWNLOADING", intent);
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ralvizo.jordandev.extra.ACCEPT_HEADER"));
            // Any status outside 200 to 299 fails, e.g. 404 / 100 = 4 throws, and ends as ERROR
            // carrying that code and message.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.ralvizo.jordandev.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared: "audio/mpeg; charset=x" is
            // matched as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type: " + type);

            // Stays -1 when the server gives no length, and is sent as TOTAL_BYTES as is.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Backdated by one interval so the first chunk read already triggers a PROGRESS
            // broadcast.
            long lastProgressNanos = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled(intent) && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (System.nanoTime() - lastProgressNanos < PROGRESS_INTERVAL_NANOS) continue;
                    lastProgressNanos = System.nanoTime();
                    // Extras go on a copy so the handled intent, which is broadcast later with the
                    // outcome, does not pick up progress values.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra("com.ralvizo.jordandev.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.ralvizo.jordandev.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // After cancellation the partial file is removed; the returned DOWNLOADED is then
            // never broadcast because the base worker's compare-and-set fails, and onDestroy has
            // already sent CANCELLED.
            if (isCancelled(intent)) file.delete();
            return "DOWNLOADED";
        } catch (IOException exception) {
            file.delete();
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, exception.toString());
            return "ERROR";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
