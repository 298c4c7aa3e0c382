/*
 * Plays Android's part for the tests. Robolectric records started services instead of running
 * them, so runUntil keeps draining the main looper and handing each recorded start intent to the
 * one instance per class that service() keeps. The constructor clears the LocalBroadcastManager
 * singleton and the registered cache maps. It then registers AudioCacheService's binder, so
 * bindService connects to that same instance.
 */
package com.fenremex.lagukotakrock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric, in a new process for each test: hands each service intent that the app starts to the
 * service that it names (one running instance per service), binds AudioCacheService, and gives
 * every media file a stand-in length so that MediaPlayer plays it.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use and reused, so a later start reaches
     * the same object a test already holds.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    private int startId;

    Host() throws Exception {
        // A new process: no broadcast receivers and no cache maps of earlier tests
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCache(Fetcher.CACHE_FILE, null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    // Runs the main looper and the services that the app starts until done holds
    void runUntil(BooleanSupplier done) throws Exception {
        // A 10-second limit fails the test with "timed out" instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Each start intent goes to onStartCommand on the test thread, in start order, with a
            // rising startId.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                if (!intent.filterEquals(bindIntent)) // Robolectric lists a bind as a start
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
            // The pause gives worker threads, such as IntentService handlers and the HTTP server,
            // time to move on.
            Thread.sleep(5);
        }
    }

    // The local broadcasts of these actions, from now on
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Needed because FileDownloader's broadcasts carry CATEGORY_DEFAULT, and a filter without
        // that category would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs when the main looper is drained, so the list fills only while runUntil
                // idles that looper.
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    static boolean has(List<Intent> heard, String action) {
        return heard.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }
}
