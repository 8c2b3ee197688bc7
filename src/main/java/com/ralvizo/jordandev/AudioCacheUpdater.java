package com.ralvizo.jordandev;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which need not be the current
 * one: in its map (the registered one, else the one in its file, else a new one) the item KEY is
 * marked cached and downloaded at PATH, and the file is saved. It broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra("com.ralvizo.jordandev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralvizo.jordandev.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) map = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException exception) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        } catch (IOException | JSONException exception) {
            return "ERROR";
        }
        map.setFileName(key, new File(intent.getStringExtra("com.ralvizo.jordandev.extra.PATH")).getName());
        map.setCached(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        return save(map, filename);
    }
}
