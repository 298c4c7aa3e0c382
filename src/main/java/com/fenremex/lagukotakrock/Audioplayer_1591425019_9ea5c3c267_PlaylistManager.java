/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in response to
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static readStatus and is…
 * helpers. The static currentPlaylist is shared: a successful load or expand replaces it, and
 * expand and save read it, so an expand finds nothing to work on unless a load or
 * setCurrentPlaylist came first. ACTION_CANCEL is acted on in onStartCommand, which sets a flag
 * and cancels the active PlaylistFile or PlaylistExpander; onHandleIntent checks those after the
 * work returns.
 */
package com.fenremex.lagukotakrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenremex.lagukotakrock.Playlist.PlaylistExpander;
import com.fenremex.lagukotakrock.Playlist.PlaylistFile;
import com.fenremex.lagukotakrock.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591425019_9ea5c3c267_PlaylistManager extends IntentService {

    /**
     * PREFIX ends with a dot; actions and broadcasts append their suffix to it, and the
     * preferences file name is PREFIX with that trailing dot removed.
     */
    public static final String PREFIX = "com.fenremex.lagukotakrock.Audioplayer_1591425019_9ea5c3c267.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.fenremex.lagukotakrock.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; applied only when a load intent carries no max-age
     * extra. A value of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;  // 24 hours
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MANAGER_PREFS_NAME = PREFIX.substring(0,
            PREFIX.length() - 1);
    private static final String PLAYLIST_MANAGER_STATUS_PREF_KEY = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread, and both sides read and write them.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Once ACTION_CANCEL sets this, it stays true for this service instance, so any later load
     * reports CANCELLED_LOADING and any later expand bails out at once.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives individual service instances and is what getCurrentPlaylist returns
     * to other components.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591425019_9ea5c3c267_PlaylistManager() {
        super("Audioplayer_1591425019_9ea5c3c267_PlaylistManager");
    }

    /**
     * Max age 0 disables the staleness check, so a load started through this intent accepts the
     * file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591425019_9ea5c3c267_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error.
     * Status records STALE, NOT_FOUND or ERROR_LOADING (also when the file is not a playlist), but
     * stays as set by the caller when the loader reports cancellation. Example: maxAge 86,400,000
     * and a file written 25 h ago gives age 90,000,000, so STALE. A timestamp in the future
     * (age < 0) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark this load
        // as cancelled while it runs.
        playlistFile = new PlaylistFile();
        try {
            // The clock is read before loading, so age is measured from when the load started.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist here, before onHandleIntent stores it
                    // in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);

                }
            } else if (playlistFile.isFailed()) {
                // A loader that reports cancellation, rather than failure, falls through without a
                // status change; onHandleIntent detects it afterwards.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREF_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING
        // through the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Assigned to the field while status is SAVING, which is why onDestroy leaves this
            // save running.
            playlistFile = new PlaylistFile(playlist);

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Writing the preference on every change lets readStatus, called from any component, see
        // progress without binding to the service.
        writeStatusPref(PLAYLIST_MANAGER_STATUS_PREF_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is on disk by the time setStatus
                // returns and the next step begins.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed, for example ERROR_SAVING versus
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus
                .EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus
                .EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; loading and expanding are cancelled.

        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() ||
                playlistFile.isPending())) {
            // Setting the loader state to CANCELLED is how this class cancels a PlaylistFile;
            // onStartCommand does the same.
            playlistFile.state = LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see a load in
                // progress even during the empty-name error path.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra gives the 24-hour default; createLoadIntent always supplies 0
                // instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the file was read still yields CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist recorded, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // A local copy is taken because the static field may be replaced by
                // setCurrentPlaylist while expansion runs.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; getStringArray on
                    // an id that does not exist throws Resources.NotFoundException, so callers
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test: with the flag set,
                    // saveAfterExpand is true and savePlaylist(playlist, null) then records
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(playlistFilename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    /*
                     * If the cancelled flag is already set, then don't expand anything;
                     * just bail.
                     */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        /*
                         * Expand the playlist.
                         */
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a cancel arriving on the
                            // main thread can reach it.
                            expander = new PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Shuffle, current index, repeat mode and position are copied from the
                            // source so playback state survives the expansion.
                            expander.shuffle = sourcePlaylist.shuffle;
                            expander.currentIndex = sourcePlaylist.currentIndex;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expander.position = sourcePlaylist.position;

                            playlist = expander.expand(files,
                                    titles, descriptions,
                                    trackTypes).toPlaylist();
                        }
                    }
                    /*
                     * It's possible that the expander has been cancelled while expanding. If
                     * so, correct our current status.
                     */
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // As with loading, AudioService is notified first, then currentPlaylist is
                        // replaced and the broadcast sent.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager
                                .sendBroadcast(localIntent);
                        if (saveAfterExpand) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, moving the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a missing playlist or filename
                // then turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, so
                // cancellation takes effect while the worker is still busy with an earlier intent.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, ACTION_CANCEL included, for onHandleIntent, which
        // does nothing further with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
