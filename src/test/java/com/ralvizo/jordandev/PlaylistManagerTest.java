/*
 * Runs PlaylistManager under Robolectric through loading, expanding, saving and cancelling. It
 * checks the status the service persists and that a loaded or expanded playlist reaches
 * AudioService.playlist. Each test starts the service with an intent and awaits a local broadcast
 * through Host; failure broadcasts carry their LoadStatus name in EXTRA_STATUS. The cancel and
 * status tests load from a named pipe. Opening the pipe for writing blocks until the service opens
 * it for reading, so the load is held mid-way while the test cancels it or reads the persisted
 * status, and it only finishes once the test writes the file.
 */
package com.ralvizo.jordandev;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.ralvizo.jordandev.PlaylistManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field, so each test instance registers its own receiver before any service is started.
     */
    private final Host host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    /**
     * Fills every playlist field and gives two tracks with distinct values, so a save and load
     * round trip shows any field that is lost or swapped.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name of " + id);
        expander.description = "description";
        expander.category = "category";
        expander.artwork = "artwork.png";
        expander.attributes = "attributes";
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "speech"}).build();
    }

    /**
     * Builds, creates and starts a new service with start id 1. The returned controller lets a
     * test send further intents to the same instance.
     */
    private ServiceController<PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /**
     * The age limit travels with the intent. A file older than it is reported STALE instead of
     * loaded.
     */
    private Intent load(String filename, long maxAgeMillisecs) {
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
    }

    private String awaitStatus(String action) throws InterruptedException {
        return host.await(action).getStringExtra(EXTRA_STATUS);
    }

    /**
     * Starts a load of a named pipe, and returns once the service has opened it.
     */
    private OutputStream startLoadingFromPipe(ServiceController<?> manager, String filename) throws Exception {
        File pipe = app.getFileStreamPath(filename);
        // The test needs a system with mkfifo. An exit code other than 0 fails the test here
        // rather than later at a confusing point.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        manager.withIntent(createLoadIntent(app, filename)).startCommand(0, 1);
        // Opening a FIFO for writing blocks until a reader opens it, so the open runs on another
        // thread. It completing within 10 seconds proves the service has begun reading.
        return Executors.newSingleThreadExecutor().submit(() -> new FileOutputStream(pipe)).get(10, TimeUnit.SECONDS);
    }

    private byte[] savedPlaylist(String id) throws Exception {
        // Writes the playlist into a file named by the id and returns its bytes, which are then
        // fed through the pipe.
        new Playlist.PlaylistLoader(playlist(id)).save(app, id);
        return Files.readAllBytes(app.getFileStreamPath(id).toPath());
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("loaded")).save(app, "loaded.playlist");

        start(createLoadIntent(app, "loaded.playlist"));
        Intent loaded = host.await(BROADCAST_PLAYLIST_LOADED);
        assertEquals("loaded.playlist", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("loaded", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("B", getCurrentPlaylist().tracks.get(1).title);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(LoadStatus.FRESH, readStatus(app));
    }

    @Test
    public void loadFailsForStaleMissingUnreadableOrUnnamedFiles() throws Exception {
        new Playlist.PlaylistLoader(playlist("stale")).save(app, "stale.playlist");
        // Sleeping 20 ms against a limit of 10 ms makes the file at least 20 ms old, which is past
        // the limit.
        Thread.sleep(20);
        start(load("stale.playlist", 10));
        assertEquals("STALE", awaitStatus(BROADCAST_PLAYLIST_NOT_LOADED));

        // The broken file is also loaded with a limit of 0 and is expected to give ERROR_LOADING,
        // not STALE. So a limit of 0 does not make a file stale.
        start(load("missing.playlist", 0));
        assertEquals("NOT_FOUND", awaitStatus(BROADCAST_PLAYLIST_NOT_LOADED));

        // Truncated JSON, so the file exists but cannot be parsed.
        Files.write(app.getFileStreamPath("broken.playlist").toPath(), "{\"id\":".getBytes());
        start(load("broken.playlist", 0));
        assertEquals("ERROR_LOADING", awaitStatus(BROADCAST_PLAYLIST_NOT_LOADED));

        // Without a file name the failure comes on the general ERROR broadcast, not on
        // PLAYLIST_NOT_LOADED.
        start(new Intent(ACTION_LOAD));
        assertEquals("ERROR_LOADING", awaitStatus(BROADCAST_ERROR));
    }

    @Test
    public void expandGivesTheCurrentPlaylistTheTracksThenSavesIt() throws Exception {
        setCurrentPlaylist(playlist("expanded"));
        // Platform string arrays serve as the track data. The expected tracks are read back from
        // the same arrays, so their contents never matter.
        start(new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.playlist"));

        assertEquals("expanded", host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("name of expanded", expanded.name);
        assertEquals("artwork.png", expanded.artwork);
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);
        // After expanding, the playlist has exactly one track per entry of the files array. The
        // name and artwork are kept from the current playlist.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        // EXTRA_SAVE_AFTER_EXPANDING adds a SAVED broadcast after EXPANDED, and the named file
        // must exist.
        assertEquals("expanded.playlist", host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("expanded.playlist").exists());

        setCurrentPlaylist(null);
        // With no current playlist, an expand must fail with ERROR_EXPANDING.
        start(new Intent(ACTION_EXPAND));
        assertEquals("ERROR_EXPANDING", awaitStatus(BROADCAST_ERROR));
    }

    @Test
    public void saveWritesEveryFieldAndTrack() throws Exception {
        Playlist saved = playlist("saved");
        setCurrentPlaylist(saved);
        start(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "saved.playlist"));
        assertEquals("saved.playlist", host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, readStatus(app));

        setCurrentPlaylist(null);
        start(createLoadIntent(app, "saved.playlist"));
        host.await(BROADCAST_PLAYLIST_LOADED);
        Playlist loaded = getCurrentPlaylist();
        // Joining the six fields compares them in one assertion, and any field that differs
        // changes the joined string.
        assertEquals(saved.id + saved.name + saved.description + saved.category + saved.artwork + saved.attributes,
                loaded.id + loaded.name + loaded.description + loaded.category + loaded.artwork + loaded.attributes);
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < saved.tracks.size(); i++) {
            Playlist.Track track = saved.tracks.get(i), read = loaded.tracks.get(i);
            assertEquals(track.file + track.title + track.description + track.type, read.file + read.title + read.description + read.type);
        }

        // A save fails with ERROR_SAVING both without a file name and without a current playlist.
        start(new Intent(ACTION_SAVE));
        assertEquals("ERROR_SAVING", awaitStatus(BROADCAST_ERROR));
        setCurrentPlaylist(null);
        start(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "nothing.playlist"));
        assertEquals("ERROR_SAVING", awaitStatus(BROADCAST_ERROR));
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        // Kept to show that a cancelled load never replaces the playlist handed to the player.
        Playlist playing = AudioService.playlist;
        ServiceController<PlaylistManager> loading =
                Robolectric.buildService(PlaylistManager.class).create();
        try (OutputStream pipe = startLoadingFromPipe(loading, "cancelled.playlist")) {
            // The cancel arrives with start id 2 while the load is blocked on the pipe. The full
            // file is then written, yet the load must still report CANCELLED_LOADING.
            loading.withIntent(new Intent(ACTION_CANCEL)).startCommand(0, 2);
            pipe.write(savedPlaylist("cancelled"));
        }
        assertEquals("CANCELLED_LOADING", awaitStatus(BROADCAST_ERROR));
        assertSame(playing, AudioService.playlist);

        setCurrentPlaylist(playlist("not expanded"));
        // The cancel is sent before the expand on the same instance. The expansion is still
        // expected to come out cancelled, and that status is persisted.
        start(new Intent(ACTION_CANCEL)).withIntent(new Intent(ACTION_EXPAND)).startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", awaitStatus(BROADCAST_ERROR));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    @Test
    public void statusIsReadFromWhatTheServicePersisted() throws Exception {
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        try (OutputStream pipe = startLoadingFromPipe(manager, "status.playlist")) {
            // While the load is held on the pipe, the persisted status is LOADING. The static
            // helpers read that status to say the manager is loading, but neither expanding nor
            // saving.
            assertEquals(LoadStatus.LOADING, readStatus(app));
            assertTrue(isLoadingOrExpanding(app));
            assertFalse(isExpanding(app));
            assertFalse(isSavingOrExpanding(app));
            pipe.write(savedPlaylist("status"));
        }
        host.await(BROADCAST_PLAYLIST_LOADED);
        // Once the load is broadcast, the persisted status has moved to FRESH and no longer counts
        // as loading.
        assertFalse(isLoadingOrExpanding(app));
        assertEquals(LoadStatus.FRESH, readStatus(app));
    }
}
