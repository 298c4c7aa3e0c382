/*
 * Marks one download as finished in a named cache file and saves that file. It works on the map
 * registered for that name if there is one; otherwise it reads the file, or starts a new empty map
 * when the file is missing. It runs in the foreground under AudioCacheSaver's notification id and
 * reports through a local broadcast that copies the request's extras.
 */
package com.fenremex.lagukotakrock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, started in the foreground with action SET_DOWNLOADED, that records a finished
 * download in a cache file that is not the active one: in AUDIO_CACHE_FILENAME (its registered map
 * if there is one), KEY is marked downloaded at PATH and the file is saved. It reports SAVED,
 * CANCELLED or ERROR as a local broadcast that carries the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.fenremex.lagukotakrock.AudioCacheUpdater.broadcast.";
    /**
     * Each extra name is this prefix plus KEY, PATH or AUDIO_CACHE_FILENAME, for example EXTRA +
     * "KEY".
     */
    private static final String EXTRA = "com.fenremex.lagukotakrock.extra.";

    private volatile boolean cancelled; // set when the service is stopped while it works

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            // With no registered map the file is read. A missing file starts a new map sized by
            // the service's default, and write then creates the file.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Checked after loading and before any change, so a cancelled request leaves both the
            // map and the file untouched.
            if (!cancelled) {
                // The path is set before persisted and status, so a status listener on a
                // registered map sees the item's file already recorded.
                map.setItemFileName(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setItemPersisted(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole file is replaced with this map's items, including the one just marked.
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
