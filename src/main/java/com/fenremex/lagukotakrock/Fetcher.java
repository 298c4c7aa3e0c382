/*
 * Asks the cache service for tracks and turns its local broadcasts into callbacks for each track.
 * The constructor binds to the service and registers the receiver. Once the service connects, api
 * is set and the cache file is activated. fetch stores the listener by URI before asking for the
 * download, so the outcome broadcast can find it. A listener is removed when it gets its final
 * result, and close undoes the binding and the registration.
 */
package com.fenremex.lagukotakrock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets tracks' audio through AudioCacheService: it binds to the service, activates the app's cache
 * file, asks for each track and hands back the local file once the service reports it.
 */
public class Fetcher {

    public interface LoadListener {
        void onLoaded(LoadResult result);

        // 0 when loaded; -1 download error, -2 cache service not bound yet, -3 not queued (no connection)
        void onResult(String fileName, int resultCode);
    }

    static final String CACHE_FILE = "audio_cache.json";

    private final Context context;
    /**
     * One listener per URI: a second fetch of the same track replaces the first listener, which
     * then never hears back.
     */
    private final Map<String, LoadListener> listeners = new HashMap<>(); // by track URI
    /**
     * Null until the service connects and after it disconnects; fetch and getCachedPath both check
     * it.
     */
    private AudioCacheApi api;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder whose service implements
            // AudioCacheApi; anything else throws ClassCastException.
            api = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // Runs on every connect, including a reconnect after the service was lost.
            api.activateFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            api = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioCacheService.ACTION_STATUS_CHANGED.equals(intent.getAction())) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                LoadListener listener = listeners.get(uri);
                // Only an ERROR status ends the request here; any other status change leaves the
                // listener waiting.
                if (listener != null && CacheItem.Status.ERROR.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
                    listeners.remove(uri);
                    listener.onResult(uri, -1);
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way, using the source URI
                // and target path extras.
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // remove both finds and clears the entry, so a second broadcast for the same URI
                // is ignored.
                LoadListener listener = listeners.remove(uri);
                if (listener != null) {
                    listener.onLoaded(new LoadResult(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
                    // onLoaded always comes before onResult with code 0.
                    listener.onResult(uri, 0);
                }
            }
        }
    };

    public Fetcher(Context context) {
        this.context = context;
        // The connection callback arrives later on the main thread, so any fetch made before then
        // gets -2.
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.ACTION_STATUS_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void fetch(String uri, LoadListener listener) {
        if (api == null) {
            listener.onResult(uri, -2);
            return;
        }
        // Stored before downloadFile is called, so a broadcast sent because of the call still
        // finds the listener.
        listeners.put(uri, listener);
        // false means the service did not take the request, so the listener is dropped and told
        // -3.
        if (!api.downloadFile(uri)) {
            listeners.remove(uri);
            listener.onResult(uri, -3);
        }
    }

    // The local file of a track that is in the cache, else null
    public String getCachedPath(String uri) {
        // Null when the service is not bound or the item is not persisted; otherwise the service's
        // stored path.
        return api != null && api.isItemCached(uri) ? api.getItemPath(uri) : null;
    }

    public void close() {
        // Undoes the constructor's two registrations: the receiver first, then the binding.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
