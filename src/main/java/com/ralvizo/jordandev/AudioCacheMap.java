package com.ralvizo.jordandev;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The index of cached URLs: the {@link CacheItem} of each URL, least recently used first.
 *
 * <p>Past its capacity the least recently used item is dropped; if its file was cached, the file is
 * deleted and {@link #deleteListener} is told.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean isSuccess);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * The folder that holds the downloaded files of every map, set by {@link AudioCacheService}.
     */
    static String folder = "";

    private final int capacity;
    public CacheApi.StatusListener statusListener;
    public FileDeleteListener deleteListener;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) return false;
        if (eldest.getValue().cached) {
            final String key = eldest.getKey();
            final String path = pathOf(eldest.getValue());
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean isSuccess) {
                    if (deleteListener != null) deleteListener.onFileDeleted(key, path, isSuccess);
                }
            }).execute(path);
        }
        return true;
    }

    private CacheItem obtain(String urlString) {
        CacheItem item = get(urlString);
        if (item == null) {
            item = new CacheItem();
            put(urlString, item);
        }
        return item;
    }

    public String getPath() {
        return folder;
    }

    public synchronized CacheItem getItem(String urlString) {
        CacheItem item = get(urlString);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String urlString) {
        return containsKey(urlString);
    }

    public boolean isCached(String urlString) {
        return getItem(urlString).cached;
    }

    public String getFileName(String urlString) {
        return getItem(urlString).fileName;
    }

    public String getFilePath(String urlString) {
        return pathOf(getItem(urlString));
    }

    private static String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(folder, item.fileName).getPath() : "";
    }

    /**
     * @return a file name for the URL, with its extension, that no other item of the map has.
     */
    public synchronized String createFileName(String urlString) {
        Set<String> taken = new HashSet<>();
        for (Map.Entry<String, CacheItem> entry : entrySet()) {
            if (!entry.getKey().equals(urlString)) taken.add(entry.getValue().fileName);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
        String name = Integer.toHexString(urlString.hashCode());
        String suffix = extension.length() > 0 ? "." + extension : "";
        String fileName = name + suffix;
        for (int i = 1; taken.contains(fileName); i++) fileName = name + "_" + i + suffix;
        return fileName;
    }

    public synchronized void setFileName(String urlString, String fileName) {
        obtain(urlString).fileName = fileName;
    }

    public synchronized void setSize(String urlString, int size) {
        obtain(urlString).size = size;
    }

    public synchronized void setCached(String urlString, boolean cached) {
        obtain(urlString).cached = cached;
    }

    public synchronized void setStatus(String urlString, CacheItem.Status status) {
        CacheItem item = obtain(urlString);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(urlString, status);
        }
    }

    public synchronized void setSizeAndStatus(String urlString, int size, CacheItem.Status status) {
        setSize(urlString, size);
        setStatus(urlString, status);
    }

    /**
     * Takes in the items of the other map; where both hold a URL, the other map's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        putAll(other);
    }

    /**
     * Writes the items, least recently used first, to the named file of the app's files dir.
     */
    public synchronized void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entrySet()) {
            CacheItem item = entry.getValue();
            items.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                    .put("size", item.size).put("status", item.status.name()).put("cached", item.cached));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map that {@link #save} wrote, with the default capacity.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONArray items = new JSONArray(new String(bytes, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = json.getString("fileName");
            item.size = json.getInt("size");
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.cached = json.getBoolean("cached");
            map.put(json.getString("url"), item);
        }
        return map;
    }
}
