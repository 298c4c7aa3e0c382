/*
 * Activity that lists the playlist's tracks, starts playback when one is tapped and shows its tags
 * on a long press. On startup it asks the playlist manager to load playlist.json. The reply either
 * fills the list or, when nothing could be loaded, starts expanding the built-in playlist, whose
 * EXPANDED reply fills the list the same way. A tap fetches the track through Fetcher and sends
 * the local path to AudioService. A long press reads tags on a background thread and moves through
 * the info fields, dialog 3 and dialog 2 using the static helpers and listener classes; infoReader
 * keeps two reads from overlapping.
 */
package com.fenremex.lagukotakrock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist's tracks in a grid, plays a track when it is tapped and shows its
 * info on a long press. The playlist is the saved one or, on the first run, the one expanded from
 * the app's string arrays. Dialog 2 shows the info, dialog 3 waits for it.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1591425019_9ea5c3c267 extends Activity {
    /**
     * Used both to load and to save after expanding, so later runs load what the first run
     * expanded.
     */
    static final String PLAYLIST_FILE = "playlist.json";

    String failedFileName; // the last track that could not be fetched
    String infoFileName; // the info that dialog 2 shows
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoType;
    String infoText;
    boolean infoDialogRequested;
    Thread infoReader; // reads a track's info; null when no read is running

    /**
     * The adapter's data. It is cleared and refilled in place, so the adapter always holds the
     * same list object.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Click handlers read this field when the tap happens, so creating it after the adapter is
     * fine.
     */
    private Fetcher fetcher;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist could be read. LOADED and EXPANDED both just
            // refresh from the manager's current playlist.
            if (Audioplayer_1591425019_9ea5c3c267_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // The list is cleared, refilled from the manager's current playlist, and then the
                // whole grid is redrawn.
                tracks.clear();
                tracks.addAll(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // A new listener is built for each tap, bound to this activity and this item. A
                // later tap on the same URI replaces the earlier listener inside Fetcher.
                holder.itemView.setOnClickListener(view -> fetcher.fetch(item.fileName,
                        new TrackLoadListener(Audioplayer_1591425019_9ea5c3c267.this, item)));
                // Returning true consumes the long press, so it is not also handled as a click.
                holder.itemView.setOnLongClickListener(view -> {
                    showTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        list.setAdapter(adapter);
        fetcher = new Fetcher(this);

        // The receiver is registered before the load request is started, so the reply broadcast
        // cannot be missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering and closing the fetcher stop broadcasts and service callbacks from
        // reaching the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        fetcher.close();
        super.onDestroy();
    }

    // No saved playlist: expand the app's own from its string arrays, and save it
    private void expandPlaylist() {
        // Only the id and title are set here; the tracks arrive with the expansion, which the
        // EXPANDED broadcast reports.
        Playlist source = new Playlist();
        source.id = "tracks";
        source.title = getString(R.string.app_name);
        // Made current first; the receiver later reads getCurrentPlaylist() to get the tracks.
        Audioplayer_1591425019_9ea5c3c267_PlaylistManager.setCurrentPlaylist(source);
        // Each of the first four extras is the resource id of a string array.
        // EXTRA_SAVE_AFTER_EXPANDING together with PLAYLIST_FILE asks for the result to be written
        // where onCreate loads from.
        startService(new Intent(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1591425019_9ea5c3c267_PlaylistManager.class)
                .putExtra(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1591425019_9ea5c3c267_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    // Shows dialog 3 while the track's tags are read off the main thread; dialog 2 then shows them
    void showTrackInfo(AudioItem item) {
        // A second long press while a read is running is ignored, with no feedback to the user.
        if (infoReader != null)
            return; // a read is running
        showDialog(3);
        // Only a cached local file is read. A track not in the cache, or a Fetcher that is not
        // bound yet, gives null.
        String path = fetcher.getCachedPath(item.fileName);
        if (path == null) {
            // Runs synchronously on the main thread, so dialog 3 is shown and removed at once and
            // infoReader stays null.
            new NoInfoToRead(this, item).run();
            return;
        }
        TrackInfoListener listener = new InfoReadListener(this, item);
        infoReader = new Thread(() -> {
            try {
                // Any exception from the read, not just an I/O one, leads to the failure path.
                TrackInfo trackInfo = TrackInfo.read(path);
                // The result goes back to the main thread because the listener changes dialogs and
                // activity fields.
                runOnUiThread(() -> listener.onTrackInfo(trackInfo));
            } catch (Exception e) {
                // infoReader is cleared first so that a later long press can try again; then a
                // toast replaces dialog 3.
                runOnUiThread(() -> {
                    endInfoRead(this);
                    new InfoReadFailed(this).run();
                });
            }
        });
        infoReader.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 reads infoFileName and infoText only when it is built. Because showDialog
        // reuses a dialog it has already built, dropInfoDialog must run before each showDialog(2).
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(infoFileName).setMessage(infoText).create();
        if (id == 3) {
            // This dialog goes away only through removeDialog(3), which every path that ends a
            // read calls.
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.reading_track_info));
            return wait;
        }
        return super.onCreateDialog(id);
    }

    // Plays the loaded track through AudioService
    static void playTrack(Audioplayer_1591425019_9ea5c3c267 outer, AudioItem item, LoadResult result) {
        // The service is started, not bound, so each tap delivers a new ACTION_PLAY with the
        // loaded file's path.
        outer.startService(new Intent(AudioService.ACTION_PLAY, null, outer, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, result.path));
    }

    // Puts the info fields that are set into the text of dialog 2
    static void buildInfoText(Audioplayer_1591425019_9ea5c3c267 outer) {
        StringBuilder text = new StringBuilder();
        // Fields are taken in this order, and null or empty ones are skipped. For example, title
        // "Song", artist null, album "" and type "mp3" give "Song\nmp3\n".
        for (String field : new String[] {outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoComment, outer.infoType})
            if (field != null && field.length() > 0)
                text.append(field).append('\n');
        // trim removes the final newline, giving "Song\nmp3"; if every field is empty, the message
        // is empty.
        outer.infoText = text.toString().trim();
    }

    // The read is over: another long press may start one
    static void endInfoRead(Audioplayer_1591425019_9ea5c3c267 outer) {
        // Called only on the main thread, which is where showTrackInfo checks this field, so the
        // field is read and written on one thread.
        outer.infoReader = null;
    }

    // Drops the dialog 2 of the previous track, so that showDialog(2) builds it with the new info
    static void dropInfoDialog(Audioplayer_1591425019_9ea5c3c267 outer) {
        outer.removeDialog(2);
    }

    /**
     * Load callback bound to one item.
     */
    static final class TrackLoadListener implements Fetcher.LoadListener {
        final Audioplayer_1591425019_9ea5c3c267 outer;
        final AudioItem item;
        TrackLoadListener(Audioplayer_1591425019_9ea5c3c267 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onLoaded(LoadResult result) {
            playTrack(this.outer, this.item, result);
        }
        @Override
        public final void onResult(String filename, int resultCode) {
            // Only result codes -3 and -1 record the filename. Any other code leaves failedFileName
            // unchanged.
            if (resultCode == -3 || resultCode == -1) {
                this.outer.failedFileName = filename;
            }
        }
    }

    /**
     * Fills the outer's info fields from the returned track info, then shows dialog 2.
     */
    static final class InfoReadListener implements TrackInfoListener {
        final Audioplayer_1591425019_9ea5c3c267 outer;
        final AudioItem item;
        InfoReadListener(Audioplayer_1591425019_9ea5c3c267 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and infoReader cleared before the fields change.
            this.outer.removeDialog(3);
            endInfoRead(this.outer);
            this.outer.infoFileName = this.item.fileName;
            // A null trackInfo gives blank fields, so the values of the previous item are not shown.
            if (trackInfo != null) {
                this.outer.infoTitle = trackInfo.title;
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
            } else {
                this.outer.infoTitle = "";
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
            }
            // The comment is always cleared, whatever trackInfo holds.
            this.outer.infoComment = "";
            // The type comes from the playlist item, not from the tags that were read.
            this.outer.infoType = this.item.type;
            buildInfoText(this.outer);
            this.outer.infoDialogRequested = true;
            dropInfoDialog(this.outer);
            // Every info field is set before the dialog is shown.
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's filename and type; the other fields are blanked.
     */
    static final class NoInfoToRead implements Runnable {
        final Audioplayer_1591425019_9ea5c3c267 outer;
        final AudioItem item;
        NoInfoToRead(Audioplayer_1591425019_9ea5c3c267 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void run() {
            // Same steps as InfoReadListener with every tag blank, so dialog 2 shows the item's
            // filename as its title and only its type as the message.
            this.outer.removeDialog(3);
            endInfoRead(this.outer);
            dropInfoDialog(this.outer);
            // The fields are reset so that the values of a previously shown item don't appear.
            this.outer.infoFileName = this.item.fileName;
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoComment = "";
            this.outer.infoType = this.item.type;
            buildInfoText(this.outer);
            this.outer.infoDialogRequested = true;
            // Shown only after every info field is set.
            this.outer.showDialog(2);
        }
    }

    static final class InfoReadFailed implements Runnable {
        final Audioplayer_1591425019_9ea5c3c267 outer;
        InfoReadFailed(Audioplayer_1591425019_9ea5c3c267 outer) {
            this.outer = outer;
        }
        @Override
        public final void run() {
            // The caller has already cleared infoReader, so only the dialog is removed here.
            this.outer.removeDialog(3);
            // This is shown after dialog 3 is removed.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
