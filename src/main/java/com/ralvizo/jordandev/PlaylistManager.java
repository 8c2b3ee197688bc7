/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Every step records a LoadStatus both in a field and
 * in SharedPreferences, so other components can query progress through readStatus and the isXxx
 * helpers even when no service is running. The playlist most recently loaded or expanded is kept
 * in a static field that callers share through getCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand on the main thread while work runs on the worker thread, which is why the fields
 * that both threads touch are volatile.
 */
package com.ralvizo.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    // actions this service handles
    public static final String ACTION_LOAD = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ralvizo.jordandev.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvizo.jordandev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), used as the load age limit when the intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    public static final String EXTRA_FILES_RES_ID = "com.ralvizo.jordandev.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralvizo.jordandev.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvizo.jordandev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvizo.jordandev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvizo.jordandev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ralvizo.jordandev.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ralvizo.jordandev.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expansion broadcast, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value written by persistStatus; onDestroy reads it on the main thread to
     * decide whether a save may finish.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Only ever set to true, so every load or expand still queued in this instance after a cancel
     * takes its cancelled branch.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // local reference to the local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * SharedPreferences file holding the persisted status.
     */
    private static final String prefsModuleName = "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Create an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent =
                new Intent(ACTION_LOAD, null, context,
                        PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept an existing file whatever its creation time.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // if file already exists, use contents

        return playlistIntent;
    }

    /**
     * Read the status of the last operation.
     *
     * @return the persisted status, or UNKNOWN if none was stored.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus statusOfAttempt = LoadStatus.UNKNOWN;

        // get the status of the attempt to read the playlist file
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsModuleName, Context.MODE_PRIVATE);
        // Stored values always come from status.name() in persistStatus, so valueOf maps them back
        // to a constant.
        if (null != prefs && prefs.contains(STATUS_PREF_KEY))
            statusOfAttempt = LoadStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
                    LoadStatus.UNKNOWN.name()));

        return statusOfAttempt;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted value, so the result reflects the last recorded step rather than the
        // live service.
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return ((loadStatus == LoadStatus.LOADING) || (loadStatus == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return ((loadStatus == LoadStatus.SAVING) || (loadStatus == LoadStatus.EXPANDING));
    }

    /**
     * The common prefix of every action and broadcast name above, ending with a dot.
     */
    public static String getActionPrefix() {
        return "com.ralvizo.jordandev.Audioplayer_1603459096_db2dce6c88.PlaylistManager.";
    }

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    // get a reference to the local broadcast manager used to send broadcasts
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers registered with the same LocalBroadcastManager in
        // this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loader, but only if a save operation is not in progress.
        if ((status != LoadStatus.SAVING) && (null != playlistLoader)) {
            // A loader busy with a save is left alone so the file write can complete; only a
            // loader that is started or running is marked cancelled.
            if ((Playlist.PlaylistLoader.LoaderState.STARTED == playlistLoader.state)
                    || (Playlist.PlaylistLoader.LoaderState.RUNNING == playlistLoader.state))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel the expander
        if ((null != playlistExpander)
                && ((Playlist.PlaylistExpander.ExpanderState.STARTED == playlistExpander.state)
                || (Playlist.PlaylistExpander.ExpanderState.RUNNING == playlistExpander.state)))
            playlistExpander.cancel();

        // The superclass call comes last, after the cancel flags have been set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                // get the file name to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, files older than one day count as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // A null or empty name is reported as ERROR_LOADING; broadcastError leaves out the
                // filename extra when it is null.
                if ((null != filename) && !"".equals(filename)) {
                    // load the file
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // do not broadcast that loading is complete if the operation was cancelled or if it
                    // is in progress
                    if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled())
                            || ((null != playlistExpander) && playlistExpander.isCancelled())) {
                        // The cancel check comes before the null check, so a cancelled load
                        // reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == newPlaylist) {
                        // broadcast message that the load was not completed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left behind, for example STALE for
                        // a file past its age limit or NOT_FOUND for a missing one.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // broadcast message that the load is complete
                        broadcastPlaylistLoaded(filename, newPlaylist);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Expansion builds on whatever playlist was last loaded or expanded; with none,
                // the request fails as ERROR_EXPANDING.
                Playlist playlistToBeExpanded = getCurrentPlaylist();

                if (null != playlistToBeExpanded) {
                    String playlistId = playlistToBeExpanded.id;
                    // Missing resource IDs default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. A null filename falls through to the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(savePlaylistToFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                    } else if (null != playlistToBeExpanded) {
                        Resources r = getResources();
                        if (null != r) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
                            if (null != playlistExpander) {
                                // Each ID must name a string-array resource; otherwise
                                // getStringArray throws Resources.NotFoundException, and nothing
                                // here catches it.
                                String[] tracks = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Copies the base playlist's metadata so the expanded playlist
                                // keeps it.
                                playlistExpander.description = playlistToBeExpanded.description;
                                playlistExpander.category = playlistToBeExpanded.category;
                                playlistExpander.artwork = playlistToBeExpanded.artwork;
                                playlistExpander.attributes = playlistToBeExpanded.attributes;
                                expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over any result the expander produced.
                    if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // The order matters: status first, then AudioService, then the broadcast
                        // (which also sets the current playlist), then the optional save.
                        setStatus(LoadStatus.EXPANDED);

                        // update the current playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, savePlaylistToFilename);
                    } else if (!cancelled) {
                        // When cancelled is true, the branch above has already broadcast
                        // CANCELLED_EXPANDING, so this guard prevents a second error broadcast.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(LoadStatus.SAVING);

                // get the file name to save to
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // save the current playlist
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted value always match.
     */
    private void setStatus(LoadStatus inStatus) {
        status = inStatus;
        persistStatus(STATUS_PREF_KEY, status);
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled or failed, and was young
     * enough; otherwise it returns null and leaves the reason in status. A cancelled load leaves
     * status at LOADING so that the caller's cancel check can report it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // create a playlist loader
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;

        if (null != playlistLoader) {
            try {
                // Captured before reading, so age is measured against the moment the request
                // started.
                long startTimeMillisecs = System.currentTimeMillis();
                //load the playlist
                playlistLoader.load(this, filename);

                // create the playlist from the data read from the file
                if (!((null != playlistLoader) && playlistLoader.isCancelled())
                        && !((null != playlistLoader) && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED))) {

                    // check if the file is too old, using the creation time of the file
                    long fileAgeMillisecs = startTimeMillisecs - playlistLoader.createdMillis;
                    // Example: with the one-day limit, a file created 2 hours earlier has age
                    // 7,200,000 and is FRESH, while one created 25 hours earlier is STALE. A
                    // negative age, meaning a creation time after the start, counts as stale
                    // unless the limit is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                        newPlaylist = new Playlist(playlistLoader, this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService hears of the new playlist before any broadcast goes out.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        // the file exists, but is too old. It needs to be refreshed.
                        setStatus(LoadStatus.STALE);
                    }
                } else if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // Reached only for a failed loader; a cancelled loader leaves status
                    // unchanged.
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it has to be caught first to be told
                // apart.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Needs both a playlist and a non-empty filename; otherwise it reports ERROR_SAVING.
        if ((null != playlistToSave) && (null != filename) && !"".equals(filename)) {
            // Also replaces playlistLoader, so onDestroy sees SAVING and does not cancel this
            // loader.
            setStatus(LoadStatus.SAVING);

            // create a playlist loader
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

            if (null != playlistLoader) {
                try {
                    // save the playlist
                    playlistLoader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    // The saved broadcast goes out only after save returns without throwing.
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast message that an operation failed or was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current playlist is set before sending, so receivers that call getCurrentPlaylist get
     * the new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
        if (null != newPlaylist) {
            // broadcast message that the load is complete
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // set the current playlist
            setCurrentPlaylist(newPlaylist);

            // broadcast information about the new playlist
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like broadcastPlaylistLoaded, it updates the current playlist before receivers are told.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (null != expandedPlaylist) {
            // broadcast message that the expansion is complete
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // set the current playlist
            setCurrentPlaylist(expandedPlaylist);
            // broadcast information about the expanded playlist
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            // send the broadcast
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // broadcast message that the save is complete
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcast the name of the saved file
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // send the broadcast
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a status is stored before the next step
     * or broadcast.
     */
    private void persistStatus(String key, LoadStatus status) {
        // create an editor
        SharedPreferences prefs = getSharedPreferences(prefsModuleName, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent is delivered, ahead of any queued work, so a
     * cancel can stop the load or expansion already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // set the cancelled flag before the super class handles the intent so the super can test if
        // the operation is cancelled before it proceeds
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // The cancel intent is still passed to the superclass below, and onHandleIntent
            // ignores it when its turn comes.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Not synchronized; written from the worker thread and read from any caller.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
