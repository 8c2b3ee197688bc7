/*
 * Keeps a map from URL keys to cached audio items for one named cache file at a time, and hands
 * the real work to other services through intents: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Their results come back as local broadcasts to four
 * receivers, which onCreate registers and onDestroy removes. Those receivers update item statuses
 * and rebroadcast events to the app. A static registry shared across the process holds maps by
 * cache file name. Downloads are counted in activeDownloads, which keeps the service in the
 * foreground until the last one ends; then the map is saved if it changed. Each item status change
 * stamps lastChangeTime, and that stamp is compared with lastSaveTime to decide whether a save is
 * needed.
 */
package com.ralvizo.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service that handles the caching {@link AudioCacheMap}s.
 *
 * <p>It includes several nested receivers and listeners to maintain synchronicity between the
 * Service and {@link FileDownloader}, {@link AudioCacheSaver}, {@link
 * AudioCacheLoader}, ... etc.
 *
 * <p>It also keeps track of the loading/saving of the {@link AudioCacheMap} object and ensures that
 * downloading continues when the app is in the background by using a ForegroundService.
 *
 * @see AudioCacheMap
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheApi {
    private static final String TAG = "AudioCacheService";
    /**
     * The tag doubles as the name of the private SharedPreferences file that markNotFound writes
     * to.
     */
    private static final String PREFS_NAME = TAG;
    /**
     * Prefix for boolean preference keys: the key is this prefix followed by a cache file name,
     * set to true by markNotFound.
     */
    private static final String PREF_NOT_FOUND = "notfound_";
    /**
     * Used both to create the channel in onCreate on API 26 and later and by the notification
     * builder, so the two must stay equal.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file that cacheMap belongs to, set by selectCache. It is the default name
     * for the save and load actions. It is also sent with each download, so that receivers can
     * tell through isCurrent whether a result belongs to this map.
     */
    String currentFilename = "";

    /**
     * Wall-clock millis. The map counts as changed only while lastChangeTime is strictly greater
     * than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save now running. On SAVED it becomes lastSaveTime, so changes made while
     * the save runs still count as unsaved. Example: a save starts at 1000, a status changes at
     * 1200, and SAVED arrives at 1500; lastSaveTime becomes 1000, which is less than 1200, so the
     * next saveIfChanged saves again.
     */
    private long savingTime;
    /**
     * A non-empty value is loaded as soon as a save ends with SAVED, CANCELLED or ERROR. It is
     * cleared when loadCache starts that name.
     */
    private String pendingLoadFilename = "";
    /**
     * Name of the load in flight. loadCache drops a repeat request for the same name, and loader
     * results for other names are ignored. It is null until onCreate sets it to an empty string.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSaver drops a repeat request for the same name, and only
     * saver results for this name are handled.
     */
    private String savingFilename;
    /**
     * URLs handed to the downloader and not yet finished. The set is created lazily and set back
     * to null once it empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Raised by each showForegroundNotification call and lowered when a counted download finishes,
     * is cancelled or fails. It is clamped at zero; reaching zero saves the map if it changed and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    
    /**
     * Created and registered in onCreate only while null; unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional outside listener; when non-null, itemStatusListener forwards every item status
     * change to it.
     */
    private CacheApi.StatusListener statusListener;

    /**
     * Set in onCreate. Every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Default capacity used for new {@link AudioCacheMap}s.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Shared by every instance in the process and keyed by cache file name. It is null until the
     * first registerCache call, so getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores a true flag under the notfound prefix plus the file name. apply writes it
     * asynchronously, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A non-null map replaces any entry under the name, a null map removes the entry, and a null
     * or empty name changes nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(fileName, cacheMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before any map was registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && caches != null) ? caches.get(fileName) : null;
    }

    /**
     * Turns the delete callbacks of a map into DELETED or ERROR broadcasts. Each map this service
     * creates or adopts gets this listener.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Must stay declared after mapListener: field initialisers run in textual order, so an earlier
     * position would pass a null listener. This map has no status listener until onCreate or
     * selectCache attaches one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * If nothing is registered under the name, this creates an empty map, registers it and starts
     * an asynchronous load for it. Otherwise it adopts the registered map and, when mergeMaps is
     * set, calls merge on it with the outgoing map; the merge is skipped when both are the same
     * object. currentFilename changes in both branches.
     */
    final void selectCache(String fileName, boolean mergeMaps) {
        AudioCacheMap newMap = getCache(fileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = itemStatusListener;
            registerCache(fileName, cacheMap);

            loadCache(fileName);
        } else {
            // Both listeners are rewired so that deletes and status changes on the adopted map
            // reach this service however the map was registered.
            newMap.deleteListener = mapListener;
            newMap.statusListener = itemStatusListener;
            if (mergeMaps && cacheMap != null && newMap != cacheMap)
                newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        currentFilename = fileName;
    }

    /**
     * Gets the path to the folder that holds the cached files.
     *
     * @return The cache folder path, or an empty string if there is no cache map.
     */
    public final String getCachePath() {
        return cacheMap != null ? cacheMap.getPath() : "";
    }

    /**
     * Builds once from the application context. Because the notification is ongoing, alerts only
     * once and hides its time, repeated notify calls under the same id update it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    /**
     * Each call promotes the service again under the same notification id. The counter therefore
     * matches the number of startDownload calls that reached the downloader.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet keeps one entry per URL, so startDownload and a later DOWNLOADING broadcast for the
     * same URL leave a single entry.
     */
    private void addPendingUrl(String urlString) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(urlString);
    }

    /**
     * Queues the download of the file at the given URL, unless it is already pending or cached.
     *
     * @param autoplay If <code>true</code> will signal to a receiver that the file should be
     *     played.
     * @return <code>true</code> if the file is pending, already cached or has been queued.
     */
    public final boolean startDownload(String urlString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in flight returns true at once, so a second request neither restarts the
        // download nor raises activeDownloads.
        if (isPending(urlString)) return true;

        // Returns false when there is no map or the URL is null or empty.
        if (cacheMap != null && urlString != null && urlString.length() > 0) {
            // A cached flag counts only if the file still exists on disk. If it is gone, the
            // method falls through and downloads again.
            if (!overwrite && cacheMap.isCached(urlString)) {
                String toPath = cacheMap.getFilePath(urlString);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(urlString, CacheItem.Status.READY);
                    broadcastAlreadyInCache(urlString, toPath);
                    return true;
                }
            }

            // This check comes before any status change, so without connectivity the item is not
            // left QUEUED.
            if (!ConnectivityChecker.isAvailable()) return false;

            // The status change goes through itemStatusListener, which stamps lastChangeTime and
            // broadcasts STATUS_CHANGE.
            cacheMap.setStatus(urlString, CacheItem.Status.QUEUED);

            // Makes sure the cache folder exists; the result of mkdirs is ignored.
            new File(cacheMap.getPath()).mkdirs();
            // A fresh file name is made on every call and stored under the URL before the path is
            // read, so toPath uses the new name.
            String newFileName = cacheMap.createFileName(urlString);
            cacheMap.setFileName(urlString, newFileName);
            Intent intent = new Intent(this, FileDownloader.class);

            String toPath = cacheMap.getFilePath(urlString);
            // The downloader gets the source and target, an audio Accept header, the autoplay
            // choice, the cache file name that later drives isCurrent, and a start timestamp.
            intent.putExtra(EXTRA_FROM_URI, urlString);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            intent.putExtra("com.ralvizo.jordandev.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra("com.ralvizo.jordandev.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.ralvizo.jordandev.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            intent.putExtra("com.ralvizo.jordandev.extra.OVERWRITE", false);
            // The downloader is also given a list of MIME types it must not accept.
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ralvizo.jordandev.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // The notification is shown before the downloader starts, and the URL is recorded as
            // pending afterwards. isPending then blocks duplicate requests until a finish
            // broadcast removes the URL.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            addPendingUrl(urlString);

            return true;
        }

        return false;
    }

    /**
     * Ignores null or empty names and a name already loading. The loader runs as an ordinary
     * started service, and its LOADED result is applied by AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }

    /**
     * Saves the current map under the given name. startSaver also registers the map under that
     * name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves under currentFilename only when a change was stamped after the last completed save
     * started.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Returns without doing anything for an empty name, a null map or a name already saving. The
     * map is registered under the name before the saver starts. savingTime is taken at the start,
     * not when the save finishes.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Equal timestamps count as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The CacheApi methods below forward to cacheMap. After onDestroy nulls the map, they fall
     * back to an empty item, false or an empty string.
     */
    @Override
    public final CacheItem getItem(String urlString) {
        return cacheMap != null ? cacheMap.getItem(urlString) : CacheItem.empty();
    }

    @Override
    public final void setItemSize(String urlString, int fullSize) {
        if (cacheMap != null) cacheMap.setSize(urlString, fullSize);
    }

    @Override
    public final void setItemStatusAndSize(String urlString, int fullSize, CacheItem.Status downloadStatus) {
        if (cacheMap != null) cacheMap.setSizeAndStatus(urlString, fullSize, downloadStatus);
    }

    @Override
    public final void setItemStatus(String urlString, CacheItem.Status downloadStatus) {
        if (cacheMap != null) cacheMap.setStatus(urlString, downloadStatus);
    }

    @Override
    public final void setItemFlag(String urlString, boolean flag) {
        if (cacheMap != null) cacheMap.setCached(urlString, flag);
    }

    @Override
    public final boolean hasItem(String urlString) {
        return cacheMap != null ? cacheMap.contains(urlString) : false;
    }

    @Override
    public final boolean isItemCached(String urlString) {
        return cacheMap != null ? cacheMap.isCached(urlString) : false;
    }

    @Override
    public final String getItemPath(String urlString) {
        return cacheMap != null ? cacheMap.getFilePath(urlString) : "";
    }

    @Override
    public final String getItemFileName(String urlString) {
        return cacheMap != null ? cacheMap.getFileName(urlString) : "";
    }

    /**
     * Downloads (if necessary) and caches the file from the specified URL.
     *
     * @param urlString The URL of the location of the file.
     * @return <code>false</code> if the caching request was not handled.
     */
    @Override
    public final boolean download(String urlString) {
        // Same as startDownload without overwriting or autoplay.
        return startDownload(urlString, false, false, null);
    }

    /**
     * Deletes the file cached for the specified URL.
     *
     * @param urlString The URL of the file to be deleted.
     * @return <code>false</code> if the request could not be handled.
     */
    @Override
    public final boolean delete(String urlString) {
        // Returns false unless a map exists, the URL is non-empty, connectivity is reported and
        // the item is flagged cached. After that it returns true, even when the stored path is
        // empty and nothing is done.
        if (cacheMap != null && urlString != null && urlString.length() > 0 && ConnectivityChecker.isAvailable() && cacheMap.isCached(urlString)) {
            String filePath = cacheMap.getFilePath(urlString);
            if (filePath != null && filePath.length() > 0) {
                File outputFile = new File(filePath);
                if (outputFile.exists()) {
                    // The file is deleted off the calling thread. The callback then clears the
                    // cached flag, sets READY and broadcasts DELETED, or broadcasts an error with
                    // the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean isSuccess) {
                            if (isSuccess) {
                                cacheMap.setCached(urlString, false);
                                cacheMap.setStatus(urlString, CacheItem.Status.READY);
                                broadcastDeleted(urlString, filePath);
                            } else {
                                broadcastErrorMessage(urlString, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);

                } else {
                    // The file is already gone, so only the flags are reset and nothing is
                    // broadcast.
                    cacheMap.setCached(urlString, false);
                    cacheMap.setStatus(urlString, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    final boolean isPending(String urlString) {
        return pendingUrls != null && urlString != null && pendingUrls.contains(urlString);
    }

    /**
     * All broadcasts go through the LocalBroadcastManager with CATEGORY_DEFAULT. Item events carry
     * the URL in FROM_URI and the file path in TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error: the file extra is empty and there is no message, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralvizo.jordandev.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to one item: the key goes in the file extra and the text goes in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra("com.ralvizo.jordandev.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Applies downloader results to the current map. isCurrent is true when the broadcast's cache
     * file name matches currentFilename. A broadcast for another file is still applied when its
     * URL is in the current map. DOWNLOADED for another file is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ralvizo.jordandev.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.ralvizo.jordandev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                // DOWNLOADING marks the URL pending again but does not raise activeDownloads.
                if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.contains(urlString))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(urlString, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(urlString);
                    broadcastDownloading(urlString, toPath);
                }

            } else if ("com.ralvizo.jordandev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null && urlString.length() > 0) {
                    if (isCurrent || cacheMap.contains(urlString)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the DOWNLOADED status, so listeners told
                        // of the status already see the item as cached.
                        cacheMap.setCached(urlString, true);
                        cacheMap.setStatus(urlString, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so the bookkeeping below still
                        // runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        // Read before the URL is removed, since the removal erases what isPending
                        // checks.
                        boolean isPending = isCurrent || isPending(urlString);
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(urlString, toPath);
                        // Only counted downloads lower the counter. Example: two downloads start
                        // and the count is 2; the first DOWNLOADED leaves 1 and keeps the
                        // foreground; the second reaches 0, saves if changed, and
                        // stopForeground(true) removes the notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwarding needs a cache file name, a key and a path that are all
                        // non-empty. The updater gets every original extra plus the key and path
                        // under its own names.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && urlString != null
                                && !urlString.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ralvizo.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ralvizo.jordandev.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.ralvizo.jordandev.extra.KEY", urlString);
                            updaterIntent.putExtra("com.ralvizo.jordandev.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ralvizo.jordandev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.contains(urlString))) {
                    // Both byte counts default to 0 when missing.
                    long completedBytes = intent.getLongExtra("com.ralvizo.jordandev.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralvizo.jordandev.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (toPath != null) {
                        // Keeps only the part after the last slash, or after the last backslash if
                        // there is no slash. Example: a path ending in audio/abc.mp3 gives
                        // abc.mp3, and a string with no separator is kept whole.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) i = toPath.lastIndexOf('\\');
                        if (i >= 0) toPath = toPath.substring(i + 1);
                        fileName = toPath;
                    }

                    // The long byte counts are narrowed to int because setProgress takes ints.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) completedBytes, false)
                        .build();
                    // Uses the same id as startForeground, so progress shows on the foreground
                    // notification itself.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }


            } else if ("com.ralvizo.jordandev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.contains(urlString))) {
                    // The status is set for every matching URL, but the counter is lowered only
                    // for downloads that were counted.
                    cacheMap.setStatus(urlString, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(urlString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.ralvizo.jordandev.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra(EXTRA_FROM_URI);
                if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.contains(urlString))) {
                    // A non-empty message from the downloader is passed on with the key; otherwise
                    // a generic error is sent.
                    cacheMap.setStatus(urlString, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(urlString, errorMessage);
                    }
                    else broadcastError();

                    if (isCurrent || isPending(urlString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A merge-and-delete load folds another cache file into the current
     * map. A normal load adopts the map for the current or in-flight name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvizo.jordandev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Runs only for a name other than currentFilename whose map is registered. The
                    // loaded map is adopted, merge is called on it with the current map, and it is
                    // registered under currentFilename. Its file is then deleted from internal
                    // storage, its name is marked not found, and its registry entry is removed.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean shouldMerge = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMapToMerge = getCache(filename);
                            if (cacheMapToMerge != null) {
                                cacheMapToMerge.deleteListener = mapListener;
                                cacheMapToMerge.statusListener = itemStatusListener;
                                if (cacheMapToMerge != cacheMap && cacheMap != null)
                                    cacheMapToMerge.merge(cacheMap);
                                cacheMap = cacheMapToMerge;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean isSuccess) {
                                            // A failed delete is reported with the path used as
                                            // the key.
                                            if (!isSuccess)
                                                broadcastErrorMessage(path, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                        }
                                    };
                                    new FileDeleteTask(cb).execute(path);
                                }
                                // The flag is written at once, without waiting for the
                                // asynchronous delete.
                                markNotFound(AudioCacheService.this, filename);
                                shouldMerge = true;
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                            }
                        }
                        // Only a merge that actually ran stamps a change, so the next
                        // saveIfChanged writes the merged entries under the current name.
                        if (shouldMerge) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so loadCache accepts a new request for this name only
                        // after the result has been applied.
                        loadingFilename = "";
                    }
                }
            } else if ("com.ralvizo.jordandev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel is reported only for the in-flight load.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ralvizo.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete load, a missing file only sets the not-found flag. For a
                // normal load, the in-flight load ends with an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.ralvizo.jordandev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge-and-delete load are ignored; only the in-flight normal
                // load reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies saver results for the name being saved; results for other names are ignored. All
     * three outcomes clear savingFilename and start any pending load. Only SAVED advances
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvizo.jordandev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Taking the start time rather than the current time keeps changes made during
                    // the save counted as unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralvizo.jordandev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralvizo.jordandev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheUpdater results for downloads forwarded from another cache file. SAVED
     * always broadcasts DOWNLOADED, and lowers the counter only when the URL is still pending.
     * CANCELLED and ERROR only settle the bookkeeping of pending URLs and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvizo.jordandev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String urlString = intent.getStringExtra("com.ralvizo.jordandev.extra.KEY");
                if (urlString != null && urlString.length() > 0) {
                    String toPath = intent.getStringExtra("com.ralvizo.jordandev.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // As with the downloader, a cancelled autoplay intent is ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }

                    if (isPending(urlString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(urlString);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(urlString, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(urlString, toPath);
                    }
                }
            } else if ("com.ralvizo.jordandev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra("com.ralvizo.jordandev.extra.KEY");
                if (urlString != null && urlString.length() > 0 && isPending(urlString)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(urlString);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ralvizo.jordandev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("com.ralvizo.jordandev.extra.KEY");
                if (urlString != null && urlString.length() > 0 && isPending(urlString)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(urlString);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Declared after cacheMap, so the initialiser of cacheMap cannot use it; onCreate and
     * selectCache attach it instead. Each change stamps lastChangeTime, which makes the map count
     * as unsaved.
     */
    private CacheApi.StatusListener itemStatusListener = new CacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String urlString, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(urlString, newStatus);
            if (statusListener != null) statusListener.onStatusChanged(urlString, newStatus);
        }
    };

    /**
     * Actions this service broadcasts to the app.
     */
    static final String BROADCAST_SAVED = "com.ralvizo.jordandev.AudioCache.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ralvizo.jordandev.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.ralvizo.jordandev.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_DOWNLOADING = "com.ralvizo.jordandev.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.ralvizo.jordandev.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE =
            "com.ralvizo.jordandev.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_LOADED = "com.ralvizo.jordandev.AudioCache.broadcast.LOADED";
    static final String BROADCAST_DELETED = "com.ralvizo.jordandev.AudioCache.broadcast.DELETED";
    static final String BROADCAST_STATUS_CHANGE =
            "com.ralvizo.jordandev.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the worker services and with receivers of this service's broadcasts.
     */
    static final String EXTRA_FROM_URI = "com.ralvizo.jordandev.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ralvizo.jordandev.extra.TO_PATH";
    static final String EXTRA_FILENAME = "com.ralvizo.jordandev.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.ralvizo.jordandev.extra.ERROR_MESSAGE";
    /**
     * The status is sent as its enum name, so a receiver can turn it back with valueOf.
     */
    static final String EXTRA_STATUS = "com.ralvizo.jordandev.extra.STATUS";

    /**
     * Loads the cache from the file named by {@link #EXTRA_FILENAME}, or from the current cache
     * file if none is given.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.ralvizo.jordandev.AudioCache.action.LOAD_CACHE";

    /**
     * Saves the cache to the file named by {@link #EXTRA_FILENAME}, or to the current cache file if
     * none is given. With {@link #EXTRA_ONLY_IF_CHANGED} it is only saved if it changed since the
     * last save.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.ralvizo.jordandev.AudioCache.action.SAVE_CACHE";

    /**
     * Extra keys for autoplay, merge-and-delete loads and conditional saves.
     */
    static final String EXTRA_AUTOPLAY = "com.ralvizo.jordandev.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.ralvizo.jordandev.extra.AUTOPLAY_INTENT";
    static final String EXTRA_MERGE_AND_DELETE =
            "com.ralvizo.jordandev.extra.MERGE_AND_DELETE";
    static final String EXTRA_ONLY_IF_CHANGED =
            "com.ralvizo.jordandev.extra.ONLY_IF_CHANGED";
    /**
     * Specifies the action to download the file given by {@link #EXTRA_FROM_URI}.
     */
    public static final String ACTION_DOWNLOAD =
            "com.ralvizo.jordandev.AudioCache.action.DOWNLOAD";

    /**
     * Specifies the action to delete the cached file for {@link #EXTRA_FROM_URI}.
     */
    public static final String ACTION_DELETE =
            "com.ralvizo.jordandev.AudioCache.action.DELETE";

    /**
     * Accepted by the service, but no work is done for it.
     */
    public static final String ACTION_SET_ITEM =
            "com.ralvizo.jordandev.AudioCache.action.SET_ITEM";


    /**
     * Sets up the broadcast manager first, because every broadcast and receiver registration below
     * depends on it. It also sets the static AudioCacheMap folder to an audio directory under the
     * app cache directory, which affects every map.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        AudioCacheMap.folder = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // The map from the field initialiser is replaced only when it is null or the shared empty
        // map. Either way it gets the status listener, which the initialiser could not attach.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered once, guarded by its null check.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.ralvizo.jordandev.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.ralvizo.jordandev.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.ralvizo.jordandev.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.ralvizo.jordandev.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.ralvizo.jordandev.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.ralvizo.jordandev.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.ralvizo.jordandev.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.ralvizo.jordandev.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // An empty string rather than null, so the equality checks in startSaver and the
                // receiver compare against a real value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.ralvizo.jordandev.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.ralvizo.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.ralvizo.jordandev.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.ralvizo.jordandev.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                // Same reset for the loader's in-flight name.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.ralvizo.jordandev.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.ralvizo.jordandev.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.ralvizo.jordandev.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
        }
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing. START_NOT_STICKY means the system
     * does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ralvizo.jordandev.AudioCache.action.START")) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing name falls back to currentFilename. If both are empty, saveCache drops the
            // request.
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the map is saved unconditionally.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback for loads; loadCache drops an empty name or a repeat of the in-flight
            // load.
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The result of startDownload is not reported back to the sender.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra("com.ralvizo.jordandev.extra.OVERWRITE", false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent
                    .getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

        } else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are removed first, so no worker result is applied during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so a save in flight does not block this one.
        saveIfChanged();

        // Listeners are detached because the map can stay in the static registry after the service
        // is gone. cacheMap is then nulled, so the CacheApi methods return their defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Sends the status as its enum name together with the item key.
     */
    private void broadcastStatusChange(String key, CacheItem.Status downloadStatus) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, downloadStatus.name());
        broadcastIntent.putExtra("com.ralvizo.jordandev.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells the app that the named cache file was written.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
