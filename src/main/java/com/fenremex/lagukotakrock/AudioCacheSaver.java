/*
 * Writes a cache map that AudioCacheService has registered to the file of the same name, one
 * queued request at a time, and broadcasts the outcome. The service runs in the foreground from
 * creation until the queue is done. It builds that foreground notification with a helper that
 * AudioCacheUpdater also uses.
 */
package com.fenremex.lagukotakrock;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * IntentService, started in the foreground, that writes the registered cache map of EXTRA_FILENAME
 * to that file of the app's private files. It reports SAVED, CANCELLED or ERROR as a local
 * broadcast that carries EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.fenremex.lagukotakrock.AudioCacheSaver.broadcast.";
    static final int NOTIFICATION_ID = 1; // the foreground notification of the saver and the updater

    private volatile boolean cancelled; // set when the service is stopped while it works

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification that a cache service started in the foreground shows while it works
    static Notification notification(Context context) {
        // Uses the "audio_cache" channel id and sets only a small icon. The updater shows this
        // same notification under the same NOTIFICATION_ID.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per instance, before any intent is handled, so the whole queue is
        // worked through in the foreground.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts out as CANCELLED, so a request handled after onDestroy reports that without
        // writing anything.
        String result = "CANCELLED";
        try {
            if (!cancelled) {
                // write holds the map's lock, so the snapshot it saves never mixes with item
                // updates made on other threads.
                AudioCacheService.findCache(fileName).write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
