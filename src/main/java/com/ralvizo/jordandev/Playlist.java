/*
 * Holds a playlist's description and tracks and turns it to and from a JSON file in the app's
 * files dir; PlaylistLoader reads or writes that file and the public constructor builds a Playlist
 * from a loader's parsed JSON, while PlaylistExpander assembles one from parallel track arrays.
 * Both helpers keep a volatile state that another thread can set to CANCELLED, which their loops
 * check between steps.
 */
package com.ralvizo.jordandev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. {@link PlaylistLoader} reads and writes it as a file
 * of the app's files dir, {@link PlaylistExpander} builds it from the tracks' lists.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public String category;
    public String artwork;
    public String attributes;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used by PlaylistExpander, which fills in the remaining fields in build().
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have finished a load or save first, since only those set its json.
        JSONObject json = loader.json;
        // Missing keys become null; save omits null fields, since org.json drops a key put with a
        // null value, so they round-trip as null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        category = json.optString("category", null);
        artwork = json.optString("artwork", null);
        attributes = json.optString("attributes", null);
        JSONArray trackList = json.optJSONArray("tracks");
        // A file without a tracks array gives an empty track list.
        for (int i = 0; trackList != null && i < trackList.length(); i++) {
            JSONObject track = trackList.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
    }

    /**
     * Reads a playlist file, or writes one.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            STARTED, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /** The time the file was written. */
        public long createdMillis;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist file of the app's files dir; it stops once the state is set to
         * CANCELLED.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file throws from openFileInput before anything is read, leaving state at
            // RUNNING.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                // Cancellation is checked before each read of up to 4096 chars.
                for (int n; !isCancelled() && (n = reader.read(buffer)) >= 0; ) text.append(buffer, 0, n);
            }
            // A cancelled read returns quietly: no parse, state stays CANCELLED and json keeps its
            // old value.
            if (isCancelled()) return;
            try {
                json = new JSONObject(text.toString());
                // A file without a created key fails here and surfaces as an IOException with
                // state FAILED.
                createdMillis = json.getLong("created");
                state = LoaderState.FINISHED;
            } catch (JSONException exception) {
                state = LoaderState.FAILED;
                throw new IOException(exception);
            }
        }

        /**
         * Needs the loader built with a playlist; the no-argument constructor leaves it null.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray trackList = new JSONArray();
                for (Track track : playlist.tracks) {
                    trackList.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp is taken at save time and written as created, so a later load
                // reads back this same value.
                createdMillis = System.currentTimeMillis();
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("attributes", playlist.attributes)
                        .put("tracks", trackList).put("created", createdMillis);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException exception) {
                state = LoaderState.FAILED;
                throw new IOException(exception);
            }
        }
    }

    /**
     * Builds a playlist from the lists of its tracks' files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            STARTED, RUNNING, CANCELLED, FINISHED
        }

        public volatile ExpanderState state = ExpanderState.STARTED;
        public String description;
        public String category;
        public String artwork;
        public String attributes;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Each call appends; titles, descriptions and trackTypes must be at least as long as
         * files, since index i is read from all four. Returns this for chaining.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // A cancel stops the loop but keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The description fields are copied at each call, so later changes to them need another
         * build; the same Playlist instance is returned every time.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.attributes = attributes;
            // A cancelled expander stays CANCELLED yet still hands back its partial playlist.
            if (!isCancelled()) state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
