/*
 * Saves a registered cache map to its file on a worker thread while running as a foreground
 * service, and reports SAVED or ERROR through the worker broadcast.
 */
package com.ralvizo.jordandev;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered as {@link AudioCacheService#EXTRA_FILENAME} to that file of the app's
 * files dir, in the foreground. It broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass pick its own worker name; broadcasts still carry the subclass's simple class
     * name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before the base class queues the intent, so the service runs in the
        // foreground for the whole save.
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        return save(AudioCacheService.getCache(filename), filename);
    }

    final String save(AudioCacheMap map, String filename) {
        try {
            // A name with no registered map yields ERROR rather than writing a file.
            if (map == null) return "ERROR";
            map.save(this, filename);
            return "SAVED";
        } catch (IOException | JSONException exception) {
            return "ERROR";
        }
    }
}
