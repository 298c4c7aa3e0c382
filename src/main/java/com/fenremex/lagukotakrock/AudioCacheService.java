package com.fenremex.lagukotakrock;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean fireMessage = false;
            String action = intent.getAction();

            // Check if this event is for the active audio cache
            String activeCache = intent.getStringExtra("com.fenremex.lagukotakrock.extra.AUDIO_CACHE_FILENAME");
            // A missing extra or a different file name means the event is not for the active
            // cache. In that case it is handled only if currentCache already knows the URI.
            boolean isActiveCache = (activeCache != null && activeCache.equals(activeFileName));

            // Check for downloading message
            if ("com.fenremex.lagukotakrock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The URI is recorded as pending even if this service did not queue it, as long as
                // it belongs to the active cache or currentCache. isPending then makes it release
                // a reference when it ends.
                if (fromUri != null && fromUri.length() > 0 && (isActiveCache || currentCache.containsKey(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Update the cache
                    currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Check for item downloaded message
            if ("com.fenremex.lagukotakrock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || currentCache.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Update the cache
                        currentCache.setItemPersisted(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Trigger auto-play intent if applicable
                        if (intent.getBooleanExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException pcex) {
                                }
                            }
                        }

                        // Only downloads of the active cache or pending downloads hold a foreground reference
                        fireMessage = (isActiveCache || isPending(fromUri));

                        // Remove pending download (nullify the set if empty so we don't have to do a check to see if it contains a given element)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Fire the message
                        broadcastDownloaded(fromUri, toPath);

                        // fireMessage was read before the pending entry was removed above, because
                        // isPending(fromUri) is false once the entry is gone. Only a download of
                        // the active cache or one still in the ledger releases a foreground
                        // reference here.
                        if (fireMessage) {
                            // Update reference count
                            activeDownloads--;
                            // The count is clamped at zero so that extra end events cannot push it
                            // negative and delay the next stopForeground. For example, 1 running
                            // download plus 2 end events gives 1 - 2 = -1, which is reset to 0.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is not written into
                    // currentCache. It is handed to AudioCacheUpdater, together with that file's
                    // name, so the key and path are stored in that cache. If the URI is also in
                    // currentCache, both this branch and the one above run.
                    if (!isActiveCache) {
                        // We need to save the file key to the AudioCache
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (activeCache != null && activeCache.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.fenremex.lagukotakrock.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras()); // copy all extras into updater intent
                            updateIntent.putExtra("com.fenremex.lagukotakrock.extra.AUDIO_CACHE_FILENAME", activeCache);
                            updateIntent.putExtra("com.fenremex.lagukotakrock.extra.KEY", fromUri);
                            updateIntent.putExtra("com.fenremex.lagukotakrock.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress
            if ("com.fenremex.lagukotakrock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isActiveCache || currentCache.containsKey(fromUri))) {
                    long current = intent.getLongExtra("com.fenremex.lagukotakrock.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fenremex.lagukotakrock.extra.TOTAL_BYTES", 0);

                    // Update the progress notification with the name of the file
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (toPath != null) {
                        // This keeps only the file name for the notification. For example,
                        // "/sdcard/cache/a1.mp3" gives "a1.mp3". A path without '/' falls back to
                        // '\\'; with neither, the whole string is used, and a null path shows an
                        // empty name.
                        int p = toPath.lastIndexOf('/');
                        if (p < 0)
                            p = toPath.lastIndexOf('\\');
                        if (p >= 0)
                            fileName = toPath.substring(p + 1);
                        else
                            fileName = toPath;
                    }
                    NotificationCompat.Builder notificationBuilder = ensureNotificationBuilder();
                    notificationBuilder.setContentText(fileName);
                    // Both byte counts are narrowed to int for the progress bar. For example,
                    // 3000000 of 5000000 bytes shows as 60%.
                    notificationBuilder.setProgress((int)total, (int)current, false);
                    Notification notification = notificationBuilder.build();
                    // This uses the same id as the foreground notification started by
                    // startForeground, so progress updates replace that notification instead of
                    // adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Cancelled messages
            if ("com.fenremex.lagukotakrock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isActiveCache || currentCache.containsKey(fromUri))) {
                    // Update the cache
                    currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    // The status changes for any URI known to currentCache, but the reference
                    // count is touched only for downloads that hold a reference.
                    if (isActiveCache || isPending(fromUri)) {
                        // Remove pending download (nullify the set if empty so we don't have to do a check every time to see if it contains a given element)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Update reference count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Fault messages
            if ("com.fenremex.lagukotakrock.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isActiveCache || currentCache.containsKey(fromUri))) {
                    // Update the cache
                    currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    // See if there is an error message
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, listeners receive the failing file and the message text.
                    // Without one, broadcastError sends an empty EXTRA_FILE.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.ACTION_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILE, fromUri);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else
                        broadcastError();

                    if (isActiveCache || isPending(fromUri)) {
                        // Remove pending download (nullify the set if empty so we don't have to do a check every time to see if it contains a given element)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Update reference count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Saved messages
            if ("com.fenremex.lagukotakrock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenremex.lagukotakrock.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenremex.lagukotakrock.extra.PATH");

                    // Trigger auto-play intent if applicable
                    if (intent.getBooleanExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException pcex) {
                            }
                        }
                    }

                    // AUTOPLAY and AUTOPLAY_INTENT arrive here because the downloader's extras
                    // were copied into the updater intent. DOWNLOADED is broadcast whether or not
                    // the key was pending, but only a pending key releases a foreground reference.
                    if (isPending(key)) {
                        // Remove pending download (nullify the set if empty so we don't have to do a check to see if it contains a given element)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Fire the message
                        broadcastDownloaded(key, path);

                        // Update reference count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancelled messages
            if ("com.fenremex.lagukotakrock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenremex.lagukotakrock.extra.KEY");
                // Only keys still in the ledger release a reference, so a repeated CANCELLED or
                // ERROR for the same key cannot decrement twice.
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove pending download (nullify the set if empty so we don't have to do a check every time to see if it contains a given element)
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Update reference count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            // Error messages
            if ("com.fenremex.lagukotakrock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenremex.lagukotakrock.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove pending download (nullify the set if empty so we don't have to do a check every time to see if it contains a given element)
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Update reference count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Saved messages
            if ("com.fenremex.lagukotakrock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service started is acknowledged. Clearing savingFileName lets
                // startSaver accept the same name again, and a load queued behind the save starts
                // only after the save ends.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is updated only on SAVED, never on CANCELLED or ERROR, so those
                    // outcomes still count as unsaved. It is the time the save started, so a
                    // change made while the saver wrote still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(savingFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the next cache
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // Cancelled messages
            if ("com.fenremex.lagukotakrock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(savingFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the next cache
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // Error messages
            if ("com.fenremex.lagukotakrock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the next cache
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded messages
            if ("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenremex.lagukotakrock.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merge-and-delete never touches the active file. The loaded map is merged
                        // with currentCache, becomes currentCache under activeFileName, and its
                        // source file is then deleted and excluded from later merges.
                        if (!fileName.equals(activeFileName))
                        {
                            AudioCacheMap tempCache = findCache(fileName);
                            if (tempCache != null)
                            {
                                // Merge with the current cache (if necessary)
                                tempCache.deleteListener = deleteListener;
                                tempCache.statusListener = statusListener;
                                if (tempCache != currentCache){
                                    if (currentCache != null)
                                        tempCache.mergeCache(currentCache);
                                }
                                currentCache = tempCache;

                                registerCache(activeFileName, currentCache);

                                // Now delete this cache
                                final File f = getFileStreamPath(fileName);
                                final String fileNamePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()  {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                            // Nothing to do once the file is deleted
                                        }
                                    }).execute(fileNamePath);
                                }

                                // Mark the file as not found so we don't have to try to re-process it again
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else
                    {
                        // A non-merge load only takes effect if it is still the active file. A
                        // load that finishes after activateFile has switched to another name is
                        // ignored, and loadingFileName is then left unchanged.
                        if (fileName.equals(activeFileName)) {
                            // Merge with the current cache (if necessary)
                            switchCache(fileName, true);

                            // The load that finished satisfies a queued request for the same file,
                            // so that request is dropped.
                            if (fileName.equals(queuedFileName))
                                queuedFileName = ""; // Cancel the cache that was requested

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            // Cancelled messages
            if ("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // FileNotFound messages
            if ("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenremex.lagukotakrock.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete loads, a missing file is only recorded, so it is not
                // requested again. No error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError(); // An error is appropriate here because this event should have a filename
                        loadingFileName = "";
                    }
                }
            }

            // Error messages
            if ("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenremex.lagukotakrock.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored. Those loads never set
                // loadingFileName, so there is no pending load to clear.
                if (!mergeAndDelete)
                {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Intents consumed by this service
    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_START = "com.fenremex.lagukotakrock.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.fenremex.lagukotakrock.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fenremex.lagukotakrock.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.fenremex.lagukotakrock.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.fenremex.lagukotakrock.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.fenremex.lagukotakrock.AudioCache.action.DELETE";

    public static final String EXTRA_FILENAME = "com.fenremex.lagukotakrock.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.fenremex.lagukotakrock.extra.ONLY_IF_CHANGED";

    // Intents generated by this service
    public static final String ACTION_LOADED = "com.fenremex.lagukotakrock.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.fenremex.lagukotakrock.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.fenremex.lagukotakrock.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.fenremex.lagukotakrock.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGED = "com.fenremex.lagukotakrock.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ALREADY_IN_CACHE = "com.fenremex.lagukotakrock.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADING = "com.fenremex.lagukotakrock.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.fenremex.lagukotakrock.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.fenremex.lagukotakrock.AudioCache.broadcast.DELETED";

    public static final String EXTRA_FROM_URI = "com.fenremex.lagukotakrock.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.fenremex.lagukotakrock.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenremex.lagukotakrock.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.fenremex.lagukotakrock.extra.FILE";
    public static final String EXTRA_STATUS = "com.fenremex.lagukotakrock.extra.STATUS";

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Hand the app's context to the helpers: the network check, the cache's own directory
        ConnectivityHelper.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        // Initialize fields
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channels if Android O or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // The channel id "audio_cache" must match the id given to the
            // NotificationCompat.Builder in ensureNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Intialize the current cache map
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = statusListener;

        //  Register the broadcast receivers
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenremex.lagukotakrock.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenremex.lagukotakrock.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenremex.lagukotakrock.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenremex.lagukotakrock.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenremex.lagukotakrock.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Register saver receiver
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenremex.lagukotakrock.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenremex.lagukotakrock.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenremex.lagukotakrock.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The service starts with no save in progress.
            savingFileName = "";
        }

        // Register for AudioCacheLoader intents
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // The service starts with no load in progress.
            loadingFileName = "";
        }

        // Register updater receiver
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenremex.lagukotakrock.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenremex.lagukotakrock.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenremex.lagukotakrock.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Stop receiving broadcast intents
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes in the active audio cache
        saveCurrentCache();

        // Release references to avoid memory leaks
        if (currentCache != null)
        {
            // The map may remain in the static cacheMaps registry, so its listeners, which
            // reference this service, are detached.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START intent
        if (action.equals(ACTION_START)) {
            // Does nothing
        }

        // SAVE_CACHE intent
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // Save the cache
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the active file. If there is no active
            // file either, startSaver ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && activeFileName != null && activeFileName.length() > 0)
                fileName = activeFileName; // use activeFileName if fileName is not provided
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // Only save if there are actually cache updates
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        }

        // LOAD_CACHE intent
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Load the cache
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && activeFileName != null && activeFileName.length() > 0)
                fileName = activeFileName; // use activeFileName if fileName is not provided
            loadCache(fileName);
        }

        // SET_ITEM intent
        else if (action.equals(ACTION_SET_ITEM))
        {
            // Not handled
        }

        // DOWNLOAD intent
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Download the item
            String fileName = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.fenremex.lagukotakrock.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY_INTENT");
            queueDownload(fileName, overwrite, autoPlay, autoPlayIntent);
        }

        // DELETE intent
        else if (action.equals(ACTION_DELETE))
        {
            // Delete the item
            String fileName = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fileName);
        }

        // Don't restart the service if it is killed
        return START_NOT_STICKY;
    }

    /**
     * Cache Mapping
     */

    private static final int DEFAULT_CACHE_SIZE = 1024; // amount of items to store in cache (by default)
    /**
     * This registry is static, so maps outlive the service instance. It is created on the first
     * registration and stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // Retrieves a previously-registered cache
    public static AudioCacheMap findCache(String fileName)
    {
        // Don't allow null/empty names
        if (fileName == null || fileName.length() == 0)
            return null;

        // Look up the cache
        if (cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    // Registers a new (or replacement) cache map
    @SuppressWarnings("WeakerAccess")
    public static void registerCache(String fileName, AudioCacheMap map)
    {
        // Don't allow null/empty names
        if (fileName == null || fileName.length() == 0)
            return;

        // Create caches map if necessary
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        // Store or remove cache info
        // ConcurrentHashMap rejects null values, so a null map is treated as a request to
        // remove the entry.
        if (map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * NotFound Cache
     */

    private static void markNotFound(Context context, String fileName)
    {
        // Don't allow null/empty names
        if (fileName == null || fileName.length() == 0)
            return;

        // Store the message
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Names are stored as "notfound_" + fileName in the private "AudioCacheService"
                // preferences. apply writes the value asynchronously.
                String key = "notfound_" + fileName;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * AudioCacheSaver service
     */

    private void startSaver(String fileName, AudioCacheMap map)
    {
        // If the same name is already being saved, the request is dropped rather than queued. A
        // change made meanwhile waits for the next save.
        if (fileName == null || fileName.length() == 0 || map == null || fileName.equals(savingFileName))
            return; // no file or already saving
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Save a reference to the cache map so it can be commited to the disk
        registerCache(fileName, map);

        // Send the name of the cache to commit to disk
        intent.putExtra(EXTRA_FILENAME, fileName);

        // Save the name of the cache being saved
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();

        // Run the Saver as a foreground service so it isn't killed
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * AudioCacheLoader service
     */

    // Swaps the current cache with a newly-loaded cache
    private void switchCache(String fileName, boolean mergePrevious)
    {
        // If the name is unknown, an empty map is registered before the load is requested. A
        // second call before LOADED arrives then finds it and does not start another load.
        AudioCacheMap tempCache = findCache(fileName);
        if (tempCache == null) {
            // A new cache (need to load it), which keeps the current items if they are to be merged
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (mergePrevious && previous != null)
                currentCache.mergeCache(previous);
            currentCache.statusListener = statusListener;

            // Register the cache (so it isn't reloaded if called before a broadcast intent can be received)
            registerCache(fileName, currentCache);

            // Start loading the cache from storage
            loadCache(fileName);
        } else {
            // The requested cache is already registered
            tempCache.deleteListener = deleteListener;
            tempCache.statusListener = statusListener;

            // Merge with the current cache (if necessary)
            if (mergePrevious && currentCache != null) {
                if (tempCache != currentCache)
                    tempCache.mergeCache(currentCache);
            }

            currentCache = tempCache;
        }
        // activeFileName is switched even while the map is still loading. The LOADED handler
        // relies on this to accept the result.
        activeFileName = fileName;
    }

    // Save the current cache
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges()) {
            startSaver(activeFileName, currentCache);
        }
    }

    // Begins loading a cache
    final void loadCache(String fileName)
    {
        // Don't allow null/empty file names or if that file is already loading
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName))
            return;

        // Start loading the cache
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(loadIntent);

        // Removes the queuedFileName if it was queued
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    // Requests that the service load the cache and merge it with the current cache
    @SuppressWarnings("WeakerAccess")
    public final void requestMergeAndDelete(String fileName)
    {
        // Don't allow empty file names, the active cache or caches marked as not found
        if (fileName.length() > 0) {
            // Check if "NOTFOUND"
            boolean isNotFound = false;
            // This key format must match markNotFound. For example, "x.cache" is looked up as
            // "notfound_x.cache".
            String key = "notfound_" + fileName;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                isNotFound = preferences.getBoolean(key, false);

            // Begin loading the cache
            if ((!isNotFound) && (!fileName.equals(activeFileName))) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                loadIntent.putExtra("com.fenremex.lagukotakrock.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Public wrappers of AudioCacheMap interface
     */

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getCacheDirectory();
        else
            return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (currentCache != null)
            return currentCache.containsKey(key);
        else
            return false;
    }

    public final boolean isItemCached(String key) {
        if (currentCache != null)
            return currentCache.isItemCached(key);
        else
            return false;
    }

    public final String getItemLocation(String key) {
        if (currentCache != null)
            return currentCache.getItemLocation(key);
        else
            return "";
    }

    public final String getItemPath(String key) {
        if (currentCache != null)
            return currentCache.getItemPath(key);
        else
            return "";
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setItemStatus(key, status);
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setItemProgress(key, progress);
    }

    public final void setItemPersisted(String key, boolean persisted) {
        if (currentCache != null)
            currentCache.setItemPersisted(key, persisted);
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setItemProgressAndStatus(key, progress, status);
    }

    /**
     * API implementation (AudioCacheApi)
     */

    LocalBroadcastManager localBroadcastManager;

    private int activeDownloads; // incremented when a download is queued, decremented when a download ends (foreground reference count)
    private FileDownloaderReceiver downloaderReceiver; // handles download-related broadcasts from FileDownloader instances
    private NotificationCompat.Builder notificationBuilder; // notification builder (only used when active downloads are present)
    private NotificationManager notificationManager; // notification manager (only used when active downloads are present)

    private long lastChangeTime; // timestamp of latest cache change
    private long lastSaveTime; // timestamp of last save
    private long saveStartTime; // timestamp of the save in progress, which holds changes up to then
    private String activeFileName=""; // filename of currentCache
    private String savingFileName; // filename of cache being saved
    private String queuedFileName=""; // filename of future cache that needs to be loaded (after saving current cache is finished)
    private String loadingFileName; // filename of currently loading cache that will be available when finished loading
    private AudioCacheSaverReceiver saverReceiver; // handles AudioCacheSaver broadcasts
    private AudioCacheLoaderReceiver loaderReceiver; // handles AudioCacheLoader broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver; // handles AudioCacheUpdater broadcasts

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean ok) {
            // Called by AudioCacheMap after it deletes an item's file, which reports success or
            // failure to local listeners.
            if (ok)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener); // maintains front end of cache data store

    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status)
        {
            // Update the last change time
            lastChangeTime = System.currentTimeMillis();

            // Fire this event off as a broadcast intent
            broadcastStatusChanged(uri, status);

            // Forward this message to external listeners if registered
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Invariant: the set is either null or non-empty. Every removal nulls it once it becomes
     * empty, so isPending needs only a null check for the common case where nothing is
     * downloading.
     */
    private Set<String> pendingDownloads; // is null when no pending downloads exist or contains URI references to items that are currently downloading
    private StatusListener externalStatusListener; // reference to an external managed status listener

    // Sends a broadcast intent to local listeners
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE means the error is not tied to a file.
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    private void broadcastStatusChanged(String fromUri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_STATUS_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, for example "DOWNLOADED".
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri); // url or file path of source to be downloaded
        broadcast.putExtra(EXTRA_TO_PATH, toPath); // absolute path where file was saved
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri); // url or file path of source to be downloaded
        broadcast.putExtra(EXTRA_TO_PATH, toPath); // absolute path where file is saved
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri); // url or file path of source to be downloaded
        broadcast.putExtra(EXTRA_TO_PATH, toPath); // absolute path where file was saved
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sends a broadcast intent to local listeners
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.ACTION_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri); // url or file path of source that was downloaded
        broadcast.putExtra(EXTRA_TO_PATH, toPath); // absolute path where file was saved
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Adds "uri" to the pending downloads ledger
    private void addPendingDownload(String uri) {
        // The set is created lazily, which keeps the null-means-empty rule. Adding a URI that is
        // already there is a no-op, so repeated DOWNLOADING events for one URI store it once.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    // Checks if "uri" is a pending download
    final boolean isPending(String uri) {
        // This returns false for a null URI or an absent ledger, without touching the set.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    // Loads or reloads a cache
    public final void activateFile(String fileName)
    {
        // Don't allow empty file names
        if (fileName.length() <= 0) {
            return;
        }

        // If a cache is already active, save it before loading a new cache
        if (currentCache != null) {
            // Same file? No sense re-loading
            if (fileName.equals(activeFileName)) {
                return;
            }

            // No active file yet: make the requested cache active and merge the current cache into it
            if (activeFileName == null || activeFileName.length() <= 0) {
                this.switchCache(fileName, true);
                return;
            }

            // Commit the current cache
            registerCache(activeFileName, currentCache);
            this.saveCache(activeFileName);
        }

        // Load the cache if it is not found in the registered cache maps
        this.switchCache(fileName, false);
    }

    // Removes an item from the cache immediately (ok if it is still queued, a pending broadcast intent will still be received)
    public final boolean deleteItem(String uri)
    {
        // Don't bother trying to delete if the uri is null or empty, if there is no current cache object, if the connectivity check fails or if the item isn't cached
        if (currentCache == null || uri==null || uri.length()<=0 || !ConnectivityHelper.isConnected() || !currentCache.isItemCached(uri))
            return false;

        // Grab the path
        String path = currentCache.getItemPath(uri);
        if (path==null || path.length()<=0)
            return true; // nothing to do

        // A missing file is only marked not persisted. An existing file is deleted in the
        // background, and the item is marked not persisted and reset to READY only after a
        // successful delete.
        if ((new File(path)).exists()) {
            // The file exists, do the actual deleting in a background task
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteComplete(boolean success) {
                    // Fire the appropriate message
                    if (success) {
                        // Mark the item nolonger persisted
                        currentCache.setItemPersisted(uri, false);

                        // Reset the item status
                        currentCache.setItemStatus(uri, CacheItem.Status.READY);

                        // Tell the system
                        broadcastDeleted(uri, path);
                    } else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);

            // Wait (asynchronously) for the broadcast intent
            return true;
        } else {
            // Mark the item nolonger persisted
            currentCache.setItemPersisted(uri, false);

            // The file doesn't exist; just reset the item status
            currentCache.setItemStatus(uri, CacheItem.Status.READY);

            // We are done
            return true;
        }
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock timestamps. statusListener stamps lastChangeTime on every
        // item status change, and lastSaveTime takes the time a save started when the saver reports
        // SAVED. For example, a change at 1000 and a save started at 1200 give false; a later change
        // at 1300 gives true. A cancelled or failed save leaves this true, so the next
        // saveCurrentCache tries again.
        return lastChangeTime > lastSaveTime;
    }

    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            // Only queued or downloading items can be cancelled
            CacheItem.Status s = currentCache.getItemStatus(uri);
            // Items in any other status have no downloader work to cancel.
            if (s != CacheItem.Status.QUEUED && s != CacheItem.Status.DOWNLOADING)
                return;

            // Cancel the download
            Intent intent = new Intent("com.fenremex.lagukotakrock.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri); // indicates which file to cancel
            intent.putExtra("com.fenremex.lagukotakrock.extra.TIMESTAMP", System.currentTimeMillis());
            // The active file name lets the downloader's CANCELLED event be matched to this cache
            // through isActiveCache.
            intent.putExtra("com.fenremex.lagukotakrock.extra.AUDIO_CACHE_FILENAME", activeFileName);

            startService(intent);
        }
    }

    // Saves the current cache to the file system
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    // If the file is not already downloaded, downloads the file and adds it to the cache
    public final boolean queueDownload(String uri, boolean forceReload, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        boolean result = false;

        // Is this file already downloading?
        if (isPending(uri)) {
            result = true;
        } else {
            if (currentCache != null && uri != null && uri.length() > 0) {
                // Don't download the item if it is already downloaded (and local) unless overwrite is true
                if (!forceReload && currentCache.isItemCached(uri)) {
                    String path = currentCache.getItemPath(uri);
                    if ((new File(path)).exists()) {
                        currentCache.setItemStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true; // Broadcast receiver should pick up on already-in-cache messages
                    }
                }

                // Proceed with the download if we have an Internet connection
                if (ConnectivityHelper.isConnected()) {
                    // Display the pending download status
                    currentCache.setItemStatus(uri, CacheItem.Status.QUEUED);

                    // Create the directory if necessary
                    final File cacheDir = new File(currentCache.getCacheDirectory());
                    // The return value is ignored; a directory that already exists is fine.
                    cacheDir.mkdirs();

                    // Assign the new download a filename and associate the filename with the URI in the currentCache structure
                    String toPath = currentCache.createFileName(uri);
                    currentCache.setItemFileName(uri, toPath);

                    // Queue the file for download
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri); // url or file path of source to be downloaded
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getItemPath(uri)); // absolute path where file should be saved
                    intent.putExtra("com.fenremex.lagukotakrock.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY", autoPlay);
                    intent.putExtra("com.fenremex.lagukotakrock.extra.AUDIO_CACHE_FILENAME", activeFileName);
                    intent.putExtra("com.fenremex.lagukotakrock.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        intent.putExtra("com.fenremex.lagukotakrock.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    intent.putExtra("com.fenremex.lagukotakrock.extra.OVERWRITE", forceReload);
                    ArrayList<String> unacceptables = new ArrayList<>();
                    // Responses typed text/html are rejected by the downloader; the accept header
                    // asks for audio only.
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.fenremex.lagukotakrock.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                    // Show the foreground notification
                    startForeground(ensureNotificationBuilder().setContentText("").build());
                    startService(intent);

                    // Add the download to the ledger of pending downloads
                    addPendingDownload(uri);
                    result = true;
                }
            }
        }

        return result;
    }

    // Wrapps a call to queueDownload(String, boolean, boolean, PendingIntent)
    public final boolean downloadFile(String uri) {
        return this.queueDownload(uri, false, false, null);
    }

    /**
     * Foreground service API
     */

    // Creates the initial builder
    private NotificationCompat.Builder ensureNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // The builder is created once and reused, so progress updates change the same
            // notification. setOnlyAlertOnce keeps those updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache").
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Reference counted call to startForeground()
    private void startForeground(Notification notification)
    {
        // This is the reference count behind the foreground notification. Each successful call
        // adds one, and every DOWNLOADED, CANCELLED or ERROR event for an active or pending item
        // takes one away. When the count reaches zero, the cache is saved and foreground mode
        // ends.
        activeDownloads++;
        // The id is shared with the progress notify call in FileDownloaderReceiver.
        startForeground(R.id.audio_download_notification, notification);
    }
}
