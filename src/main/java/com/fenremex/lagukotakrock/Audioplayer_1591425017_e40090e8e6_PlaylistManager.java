/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Load reads a playlist file and
 * rejects it when it is older than the allowed age. Expand builds a new playlist from four
 * string-array resources plus the metadata of the shared current playlist. Save writes the current
 * or just-expanded playlist to a file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through readStatus and the is* helpers; the
 * static currentPlaylist carries the result of a load or expansion over to later intents.
 */
package com.fenremex.lagukotakrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591425017_e40090e8e6_PlaylistManager extends IntentService {
   /**
    * Action and broadcast names are built from this prefix, while the extras below use their own
    * EXTRA_PREFIX string.
    */
   static final String PACKAGE_PREFIX = "com.fenremex.lagukotakrock.Audioplayer_1591425017_e40090e8e6.PlaylistManager.";
   static final String
      ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD",
      ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND",
      ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE",
      ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
   public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
   public static final String
      BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
      BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
      BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   public static final String
      EXTRA_PREFIX = "com.fenremex.lagukotakrock.PlaylistManager.extra.",
      EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
      EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
      EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
      EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
      EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
      EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
      EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   /**
    * Used only when a load intent carries no max-age extra; createLoadIntent always sets 0, which
    * loadPlaylist treats as no age limit.
    */
   private static final long PLAYLIST_DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // in milliseconds, i.e. 24 hrs
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
    * broadcasts send its name in EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the file object of whichever load or save is running, so the main thread can flag it
    * cancelled.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   /**
    * Static, so it outlives each service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set in onCreate; every broadcast method depends on onCreate having run first.
    */
   private LocalBroadcastManager broadcastManager;
   public Audioplayer_1591425017_e40090e8e6_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super(Audioplayer_1591425017_e40090e8e6_PlaylistManager.class.getSimpleName());
   }
   @Override public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   /**
    * A running load is cancelled by setting its state directly, but not while status is SAVING,
    * because loader then holds a save in progress.
    */
   @Override public void onDestroy() {
      if (status != PlaylistStatus.SAVING &&
         loader != null &&
         (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }
   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
    * or expander at once instead of waiting behind it; the intent still goes to super and becomes
    * a no-op in onHandleIntent.
    */
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
   /**
    * A max age of 0 turns off the staleness check, so the stored file is accepted however old it
    * is.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591425017_e40090e8e6_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   @Override protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE);
            Playlist playlist = null;
            // A null or empty filename skips reading entirely and is reported as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked after the read, so a cancel arriving during loading
               // overrides even a successful result; this also covers a cancelled read, which
               // leaves status at LOADING.
               if (cancelled ||
                  (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }
               if (playlist != null) {
                  broadcastPlaylistLoaded(filename, playlist);
                  return;
               }
               // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and that status
               // travels with this broadcast.
               broadcastPlaylistNotLoaded(filename);
               return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist, so a load broadcast or
            // setCurrentPlaylist must have happened first.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
               Playlist expandedPlaylist = null;
               // Captured up front so the error broadcasts below can still name the playlist.
               final String playlistId = playlist.id;
               // Each resource id defaults to 0 when its extra is absent, so all four extras need
               // to be supplied for getStringArray to find the arrays.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, because "".equals(null) is false, and is then
               // turned away by savePlaylist with ERROR_SAVING.
               final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else {
                  Resources res = getResources();
                  if (res != null) {
                     // Stored in the field before expand runs so onStartCommand and onDestroy can
                     // cancel it mid-expansion; title, id and the metadata below are copied from
                     // the current playlist.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     final String[]
                        files = res.getStringArray(filesResId),
                        titles = res.getStringArray(titlesResId),
                        descriptions = res.getStringArray(descriptionsResId),
                        trackTypes = res.getStringArray(trackTypesResId);
                     expander.description = playlist.description;
                     expander.imageUrl = playlist.imageUrl;
                     expander.author = playlist.author;
                     expander.language = playlist.language;
                     expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                  }
               }
               // Checked after expand, so a cancel during expansion yields CANCELLED_EXPANDING
               // even if a playlist was built.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told first, then the broadcast replaces currentPlaylist with
                  // the expanded one.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  broadcastPlaylistExpanded(expandedPlaylist);
                  // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                  // ERROR_SAVING.
                  if (save)
                     savePlaylist(expandedPlaylist, filename);
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
               return;
            }
            // Without a current playlist there is neither filename nor id to report.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
         }
         if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }
   // Returns null when the file is missing, unreadable, cancelled or older than maxAge (if maxAge > 0).
   private Playlist loadPlaylist(String filename, long maxAge) {
      // Assigned to the field before reading so a cancel from the main thread can reach it.
      loader = new Playlist.PlaylistFile();
      try {
         // Taken before the read, so time spent loading does not count toward the file's age.
         final long now = System.currentTimeMillis();
         loader.load(this, filename);
         // A cancelled read returns without changing the status, so it stays LOADING.
         if (loader.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
         if (loader.isCancelled() || loader.isFailed())
            return null;
         long age = now - loader.timestamp;
         // With a max age of 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds it
         // and the file is STALE; a timestamp in the future gives a negative age and is also
         // rejected.
         if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return null;
         }
         Playlist playlist = loader.toPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(playlist);
         return playlist;
      } catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return null;
   }
   /**
    * Replaces loader with a file object built from the playlist; setting SAVING first keeps
    * onDestroy from cancelling the write.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistFile(playlist);
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   // Keeps the status in memory and in the shared preferences so other components can read it.
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      // commit writes synchronously on the worker thread, so a reader calling readStatus right
      // after sees the new value.
      saveStatus("STATUS", newStatus);
   }
   private void saveStatus(String key, PlaylistStatus status) {
      // This preferences name must match the one used in readStatus.
      final SharedPreferences settings = this.getSharedPreferences("com.fenremex.lagukotakrock.Audioplayer_1591425017_e40090e8e6.PlaylistManager", MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }
   /**
    * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
    * the stored name is not a PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences settings = wrapper.getSharedPreferences("com.fenremex.lagukotakrock.Audioplayer_1591425017_e40090e8e6.PlaylistManager", MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      // Expanding also counts as loading here.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending so receivers that call getCurrentPlaylist see the new playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
   }
   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }
   private void broadcastPlaylistExpanded(Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
   }
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status tells receivers which step failed or was cancelled; filename and id are added
      // only when known.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   /**
    * Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE will then work on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   public static String getPackagePrefix() {
      return PACKAGE_PREFIX;
   }
}
