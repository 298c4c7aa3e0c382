/*
 * Reads a saved cache map on the IntentService worker thread and hands it to AudioCacheService,
 * then announces how it went. Each request names the file in EXTRA_FILENAME. The map is registered
 * only if the service was not destroyed during the read. A broadcast is sent for every request,
 * failed ones included, so whoever started the load always hears back.
 */
package com.fenremex.lagukotakrock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache file of the app's private files and registers its map with
 * AudioCacheService. It reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED as a local broadcast
 * that carries the request's extras (EXTRA_FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.fenremex.lagukotakrock.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled; // set when the service is stopped while it works

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            // Checked after the read, so a map read while the service was being destroyed is
            // dropped rather than registered; the file is left as it was.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action is BROADCAST with the result appended, for example BROADCAST + "LOADED". A
        // receiver matches only if its filter lists CATEGORY_DEFAULT, because every category on
        // the intent must be in the filter.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
