/*
 * Holds a playlist's details, playback state and tracks as public fields, with two helpers that
 * fill them in. PlaylistFile turns a Playlist into a JSON object in the app's private files and
 * back, and tracks its progress in a volatile state that another thread may set to CANCELLED.
 * After their work, load and save leave CANCELLED in place instead of DONE. PlaylistExpander is
 * itself a Playlist and appends one AudioItem per array index, checking for a cancel before each
 * one.
 */
package com.fenremex.lagukotakrock;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its details, its playback state and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String language;
    public boolean shuffle;
    public int currentIndex;
    public int repeatMode;
    public long position;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist as a JSON file of the app's private files, with the time it was
     * written.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp; // when the file was written
        /**
         * Null until load succeeds, unless the constructor set it. save needs it to be set.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // A missing file throws FileNotFoundException; a file that can't be read as a playlist fails
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // file as one token. An empty file gives the empty string, which JSONObject rejects,
            // so the load ends as FAILED.
            try (Scanner in = new Scanner(context.openFileInput(filename), "UTF-8").useDelimiter("\\A")) {
                text = in.hasNext() ? in.next() : "";
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // optString with a null fallback gives null for an absent key. This matches save,
                // where put with a null value leaves the key out.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                // shuffle, currentIndex, repeatMode, position, tracks and timestamp are required.
                // If any is missing or of the wrong type, JSONException is thrown and the load
                // ends as FAILED.
                loaded.shuffle = json.getBoolean("shuffle");
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.repeatMode = json.getInt("repeatMode");
                loaded.position = json.getLong("position");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("fileName", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // timestamp and playlist change only after everything else has parsed, so a failed
                // parse leaves the earlier playlist and time in place.
                playlist = loaded;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return;
            }
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The stored time is when save began, and load reads that same value back.
            timestamp = System.currentTimeMillis();
            JSONArray tracks = new JSONArray();
            String text;
            try {
                // The whole text is built before the file is opened, so a JSON failure leaves an
                // existing file untouched. Opening the file in MODE_PRIVATE then replaces its
                // contents.
                for (AudioItem track : playlist.tracks)
                    tracks.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("language", playlist.language)
                        .put("shuffle", playlist.shuffle).put("currentIndex", playlist.currentIndex)
                        .put("repeatMode", playlist.repeatMode).put("position", playlist.position)
                        .put("tracks", tracks).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                // Wrapping keeps the signature to IOException, so callers handle one exception
                // type for both kinds of failure.
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        /**
         * context is not used. This returns the held playlist, or null before a successful load.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist with one track per entry of four parallel arrays.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        // Stops adding tracks once cancelled
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistFile.LoaderState.RUNNING;
            // files.length sets the count, so the other three arrays must be at least that long. A
            // cancel from another thread stops the loop before the next track and keeps the tracks
            // already added.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            if (!isCancelled())
                state = PlaylistFile.LoaderState.DONE;
            return this;
        }

        public Playlist toPlaylist() {
            // The expander is the playlist itself, so the caller gets this same object and no
            // copy.
            return this;
        }
    }
}
