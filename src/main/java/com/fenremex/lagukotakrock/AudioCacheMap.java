/*
 * Keeps per-URI download state in an access-ordered map with a fixed size, and turns that map into
 * a JSON file in app-private storage and back. Every method that touches items is synchronized, so
 * one instance can be shared by the cache service and the worker threads of the loader, saver and
 * updater. The setters create an item the first time a key is used, through ensureItem. getItem
 * returns a new empty item for an unknown key and does not add it. Eviction deletes the evicted
 * item's file and tells deleteListener. Status changes reach statusListener only when the value
 * really changes.
 */
package com.fenremex.lagukotakrock;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The items of an audio cache, keyed by source URI, least recently used first. Past its size the
 * least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean ok);
    }

    /**
     * With size 0 every insert is evicted at once, so EMPTY never holds an item: getters return
     * empty items and setters have no lasting effect.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    static String directory = ""; // where downloads are stored, set by AudioCacheService.onCreate

    /**
     * Called by setItemStatus while this map's lock is held; when null, nothing is told.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * accessOrder is true, so get and put move a key to the end. Iteration and eviction therefore
     * run from least to most recently used, and plain reads through getItem count as use.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put that adds a key. With size 3, adding a fourth key makes
                // size() 4, so the head entry, the least recently used one, is dropped.
                if (size() <= size)
                    return false;
                String path = eldest.getValue().path;
                // The file is deleted only if it exists. The listener hears about each deletion
                // and whether it worked, but not about evictions that had no file.
                if (path != null && new File(path).exists()) {
                    boolean ok = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, ok);
                }
                // The entry is removed even when its file could not be deleted.
                return true;
            }
        };
    }

    // Reads a cache file from the app's private files (FileNotFoundException if there is none)
    public static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        String text;
        // The \A delimiter makes next() return the whole stream as one token. An empty file gives
        // no token, and the empty text then fails parsing with JSONException.
        try (Scanner in = new Scanner(context.openFileInput(fileName), "UTF-8").useDelimiter("\\A")) {
            text = in.hasNext() ? in.next() : "";
        }
        JSONObject json = new JSONObject(text);
        // The size comes from the service's default, not from the file. If the file holds more
        // keys than that, the first ones iterated are evicted while reading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject values = json.getJSONObject(key);
            CacheItem item = map.ensureItem(key);
            // optString with a null fallback keeps a missing path as null. The other three fields
            // are required: a missing one throws JSONException, and an unknown status name makes
            // valueOf throw IllegalArgumentException.
            item.path = values.optString("path", null);
            item.status = CacheItem.Status.valueOf(values.getString("status"));
            item.progress = values.getInt("progress");
            item.persisted = values.getBoolean("persisted");
        }
        return map;
    }

    // Writes the cache to a file of the app's private files
    public synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating entrySet does not change the access order. A null path passed to put removes
        // the "path" key, and read turns that back into null.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
                    .put("progress", item.progress).put("persisted", item.persisted));
        }
        // MODE_PRIVATE replaces the file's previous contents, and try-with-resources closes the
        // stream even if the write fails.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    // Takes in the items of another cache; they replace the items of the same keys
    public synchronized void mergeCache(AudioCacheMap other) {
        // Holds this map's lock and then the other's. putAll counts as access, so merged keys
        // become the most recently used and may evict this map's older items.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public String getCacheDirectory() {
        return directory;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so reads never add keys or cause eviction, and changes
        // made to the returned object are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        return getItem(key).persisted;
    }

    // Where the item plays from: its local file once cached, else its source
    public synchronized String getItemLocation(String key) {
        return isItemCached(key) ? Uri.fromFile(new File(getItemPath(key))).toString() : key;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = ensureItem(key);
        // Setting the same status again does nothing, so the listener hears only real changes.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemProgress(String key, int progress) {
        ensureItem(key).progress = progress;
    }

    public synchronized void setItemPersisted(String key, boolean persisted) {
        ensureItem(key).persisted = persisted;
    }

    public synchronized void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a listener reacting to the status already sees
        // the new progress.
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    // Gives the absolute path that a download of "uri" is saved to
    public String createFileName(String uri) {
        // nameUUIDFromBytes gives a name-based UUID, so the same URI always maps to the same file
        // name and a second download writes over the first. getBytes uses the platform's default
        // charset.
        return new File(directory, UUID.nameUUIDFromBytes(uri.getBytes()).toString()).getPath();
    }

    public synchronized void setItemFileName(String uri, String name) {
        ensureItem(uri).path = name;
    }

    /**
     * Callers must hold this map's lock: it is called from synchronized methods, and from read
     * before the map is shared. Adding a key can evict the least recently used item.
     */
    private CacheItem ensureItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
