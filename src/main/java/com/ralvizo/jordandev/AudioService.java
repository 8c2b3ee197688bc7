package com.ralvizo.jordandev;

/**
 * Stand-in for the app's audio player, which is not part of this code: only the two hooks that the
 * playlist manager calls. It keeps the playlist that the player is to play.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
