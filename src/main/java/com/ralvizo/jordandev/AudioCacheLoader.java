package com.ralvizo.jordandev;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the {@link AudioCacheMap} saved in the file {@link AudioCacheService#EXTRA_FILENAME} of the
 * app's files dir and registers it with {@link AudioCacheService#registerCache}.
 *
 * <p>It broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            return "LOADED";
        } catch (FileNotFoundException exception) {
            return "FILE_NOT_FOUND";
        } catch (IOException | JSONException exception) {
            return "ERROR";
        }
    }
}
