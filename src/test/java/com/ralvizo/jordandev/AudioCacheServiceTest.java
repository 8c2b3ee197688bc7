/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server that serves one fixed
 * byte pattern, covering downloads, failed downloads, deletion, saving and loading cache files,
 * access through a bound client, and eviction past capacity. Each test gets a fresh service from
 * setUp, which tearDown destroys. A Host records the local broadcasts. Services the code starts
 * only queue up in the shadow application, and Host's handOn runs them. So a test starts an action
 * with onStartCommand, calls handOn so the queued worker runs, and then awaits the broadcast it
 * expects.
 */
package com.ralvizo.jordandev;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static com.ralvizo.jordandev.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] SONG = new byte[20000];
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // The cast wraps, so 256 becomes 0 and 300 becomes 44. A shifted or truncated copy of the
        // file then fails the byte comparison in the first test.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 makes the system pick a free port, and url() reads the real port back from
        // getAddress. Binding to loopback keeps the server off other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = !path.startsWith("/missing") && exchange.getRequestHeaders().getFirst("Accept").equals("audio/*");
            // Paths under /page still get status 200 and the song bytes, but with an HTML content
            // type. The error expected for /page.mp3 must therefore come from the content type
            // alone.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpExchange there is no body, which matches the 404 case where
            // nothing is written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(SONG);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() {
        // Registered before the service is built, so no broadcast that the service sends while
        // being created or started is missed.
        host = new Host(BROADCAST_SAVED, BROADCAST_ERROR, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_LOADED, BROADCAST_DELETED, BROADCAST_STATUS_CHANGE);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Calls onStartCommand directly with flags 0 and start id 1, so the intent reaches the service
     * at once on the test thread.
     */
    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
    }

    private String downloadSong(String url) throws Exception {
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        host.handOn();
        Intent downloaded = host.await(BROADCAST_DOWNLOADED);
        assertEquals(url, downloaded.getStringExtra(EXTRA_FROM_URI));
        return downloaded.getStringExtra(EXTRA_TO_PATH);
    }

    @Test
    public void downloadCachesTheFileThenFindsItInTheCache() throws Exception {
        String url = url("/song.mp3");
        // This PendingIntent is expected to be fired when the download ends. The check comes
        // later: it must be the first broadcast sent on the application, not through the local
        // manager.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // The service must already be in the foreground while the download is only queued. The
        // assertion further down shows it leaves the foreground once the download is done.
        assertFalse(shadowOf(service).isForegroundStopped());
        host.handOn();
        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);

        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.endsWith(".mp3") && path.startsWith(service.getCachePath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isItemCached(url));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL must answer ALREADY_IN_CACHE with the same path, start
        // no worker and never enter the foreground.
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        assertEquals(path, host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue("no download, no foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFileAndNoForeground() throws Exception {
        // Both requests fail: /page.mp3 by its content type and /missing.mp3 by its 404. Each must
        // leave the status ERROR, no file at the item's path, and no foreground.
        for (String url : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
            host.handOn();
            assertNotNull(host.await(BROADCAST_ERROR));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download must return false before anything is queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/delete.mp3");
        String path = downloadSong(url);

        start(ACTION_DELETE, EXTRA_FROM_URI, url);
        assertEquals(path, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void saveWritesTheMapOnlyIfChanged() throws Exception {
        // Changes the map, so the first save with only-if-changed has something to write. The
        // saved file is then read back to check the status survived.
        service.setItemStatus("http://example.com/a.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache")
                .putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        host.handOn();
        assertEquals("saved.cache", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app, "saved.cache").getItem("http://example.com/a.mp3").status);

        // Nothing changed since the last save, so this second only-if-changed save must start no
        // worker at all.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache")
                .putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectAndLoadAnswerFromTheSavedItems() throws Exception {
        // The saved file is written straight through AudioCacheMap. The service then has to pick
        // it up through selectCache and the loader.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFileName("http://example.com/b.mp3", "b.mp3");
        saved.setCached("http://example.com/b.mp3", true);
        saved.save(app, "load.cache");

        service.selectCache("load.cache", false);
        host.handOn();
        assertEquals("load.cache", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isItemCached("http://example.com/b.mp3"));
        // The stored file name is resolved against the service's cache folder, giving that folder
        // joined with b.mp3.
        assertEquals(new File(service.getCachePath(), "b.mp3").getPath(), service.getItemPath("http://example.com/b.mp3"));

        // A load with an empty file name must still report load.cache, the file that was selected
        // before.
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "");
        host.handOn();
        assertEquals("load.cache", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));

        // A cache file that does not exist must end in the service's ERROR broadcast.
        service.selectCache("missing.cache", false);
        host.handOn();
        host.await(BROADCAST_ERROR);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/other.mp3");
        service.selectCache("first.cache", false);
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        // The current cache switches to second.cache before the queued download runs, so the
        // download belongs to a file that is no longer current.
        service.selectCache("second.cache", false);
        // A second Host waits for the downloader's own DOWNLOADED broadcast. The next handOn then
        // runs whatever worker the service started in reply, and that worker must record the item
        // in first.cache.
        Host downloader = new Host("com.ralvizo.jordandev.FileDownloader.broadcast.DOWNLOADED");
        host.handOn();
        downloader.await("com.ralvizo.jordandev.FileDownloader.broadcast.DOWNLOADED");
        host.handOn();

        assertEquals(url, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertTrue(AudioCacheMap.load(app, "first.cache").isCached(url));
        // The download was recorded only in first.cache, so the current map never gains the URL.
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientReadsAndSetsItems() throws Exception {
        // onBind hands back a ServiceBinder, and its service is used as the CacheApi, the way a
        // client in the same process would use it.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        CacheApi cache = (CacheApi) binder.getService();
        String url = "http://example.com/c.mp3";

        cache.setItemStatusAndSize(url, 42, CacheItem.Status.QUEUED);
        // The status change is broadcast with the status name under EXTRA_STATUS and the URL under
        // the FILE extra.
        Intent change = host.await(BROADCAST_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
        assertEquals(url, change.getStringExtra("com.ralvizo.jordandev.extra.FILE"));
        assertTrue(cache.hasItem(url));
        assertEquals(42, cache.getItem(url).size);
        assertFalse(cache.isItemCached(url));
        cache.setItemFlag(url, true);
        assertTrue(cache.isItemCached(url));
        // No file name was ever set, so the item keeps its empty default.
        assertEquals("", cache.getItemFileName(url));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        String url = url("/old.mp3");
        String path = downloadSong(url);

        // Adds as many new items as the default capacity. With capacity N the map reaches N+1
        // entries, and the downloaded URL, used least recently, is evicted. Its file was cached,
        // so the file is deleted and a DELETED broadcast with its URL is expected. Setting READY
        // on a new item changes no status but still inserts the item.
        for (int i = 0; i < getDefaultCacheSize(); i++) service.setItemStatus("http://example.com/" + i, CacheItem.Status.READY);
        assertEquals(url, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url));
    }
}
