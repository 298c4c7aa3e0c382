/*
 * Runs AudioCacheService end to end under Robolectric. Each test either starts a loopback HTTP
 * server or writes local files, then calls the service's API or onStartCommand directly. Host then
 * pumps the main looper and the started services until a broadcast or status shows up. The
 * assertions check the cache item, the file on disk and the order of the broadcasts. The last test
 * uses AudioCacheMap alone, with room for one entry.
 */
package com.fenremex.lagukotakrock;

import static com.fenremex.lagukotakrock.AudioCacheService.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives AudioCacheService with its downloader, loader, saver and updater through Host. Cache file
 * names and URIs differ per test because the registered cache maps are static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra that names the cache file a standalone FileDownloader request is recorded in.
     * downloadForAnotherCacheFileIsRecordedThere uses it.
     */
    private static final String AUDIO_CACHE_FILENAME = "com.fenremex.lagukotakrock.extra.AUDIO_CACHE_FILENAME";

    private Host host;
    private AudioCacheService service;
    private HttpServer server;

    /**
     * A new Host for each test resets local broadcasts and cache maps before the service is
     * created through it.
     */
    @Before
    public void start() throws Exception {
        host = new Host();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    // Serves body as type at path on loopback; with hold, the second half waits for its count down
    private String serve(String path, String type, byte[] body, CountDownLatch hold) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which the returned URL reads back. The
            // server is created once per test and shared by all its contexts.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A thread pool keeps a held response from blocking other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared up front, so the client knows the total even while the
            // second half is held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (hold != null)
                    hold.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static File file(File dir, String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // A cache file holding uri as downloaded to path
    private void writeCache(String fileName, String uri, String path) throws Exception {
        // The null second argument means no eviction callback. Only this one entry is written to
        // fileName.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemFileName(uri, path);
        map.setItemPersisted(uri, true);
        map.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        map.write(host.app, fileName);
    }

    private void download(String uri) throws Exception {
        assertTrue(service.downloadFile(uri));
        // This waits only for DOWNLOADED, so a download that ends in ERROR fails through Host's
        // timeout.
        host.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
    }

    private static List<String> actions(List<Intent> heard) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard)
            actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void downloadCachesTheSourceOnce() throws Exception {
        List<Intent> heard = host.listen(ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE);
        byte[] song = "ID3 download song".getBytes(UTF_8);
        String uri = serve("/download/song.mp3", "audio/mpeg", song, null);
        download(uri);
        host.runUntil(() -> Host.has(heard, ACTION_DOWNLOADED));
        // The first request yields exactly DOWNLOADING then DOWNLOADED, with no ALREADY_IN_CACHE.
        assertEquals(Arrays.asList(ACTION_DOWNLOADING, ACTION_DOWNLOADED), actions(heard));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(service.isItemCached(uri));
        assertTrue(item.persisted);
        // The cached file holds exactly the bytes the server sent.
        assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));

        // A second request for a cached URI still returns true, answers ALREADY_IN_CACHE and
        // leaves the service out of the foreground.
        assertTrue(service.downloadFile(uri));
        host.runUntil(() -> Host.has(heard, ACTION_ALREADY_IN_CACHE));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A forced reload downloads it again
        heard.clear();
        // Calling onStartCommand directly lets the test add the OVERWRITE extra, which
        // downloadFile has no parameter for.
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra("com.fenremex.lagukotakrock.extra.OVERWRITE", true), 0, 1);
        host.runUntil(() -> Host.has(heard, ACTION_DOWNLOADED));
        assertEquals(Arrays.asList(ACTION_DOWNLOADING, ACTION_DOWNLOADED), actions(heard));
    }

    @Test
    public void downloadErrors() throws Exception {
        List<Intent> heard = host.listen(ACTION_ERROR);
        // A text/html reply is refused, and the error message names the type, which is checked
        // below.
        String page = serve("/errors/page", "text/html", "<html></html>".getBytes(UTF_8), null);
        assertTrue(service.downloadFile(page));
        host.runUntil(() -> service.getCacheItem(page).status == CacheItem.Status.ERROR);
        host.runUntil(() -> Host.has(heard, ACTION_ERROR));
        assertEquals(page, heard.get(0).getStringExtra(EXTRA_FILE));
        assertTrue(heard.get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));

        // With no active network, downloadFile returns false, starts no service and stays out of
        // the foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(serve("/errors/offline.mp3", "audio/mpeg", new byte[8], null)));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // 300000 bytes are served in two halves. The latch holds the second half so the download
        // is still running when the cancel arrives.
        String uri = serve("/cancel/slow.mp3", "audio/mpeg", new byte[300000], hold);
        try {
            assertTrue(service.downloadFile(uri));
            host.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
            service.cancelDownload(uri);
            // Waits until Host has delivered the cancel intent, so FileDownloader's onStartCommand
            // has marked the URI before the held data resumes.
            host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
        } finally {
            // Released in finally so the server thread never waits out its hold, even when an
            // assertion fails.
            hold.countDown();
        }
        host.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no file at the item's path.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = serve("/delete/song.mp3", "audio/mpeg", "ID3 delete".getBytes(UTF_8), null);
        download(uri);
        String path = service.getItemPath(uri);
        List<Intent> heard = host.listen(ACTION_DELETED);
        // After the delete, the item is still known, but it is READY and no longer cached.
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 1);
        host.runUntil(() -> Host.has(heard, ACTION_DELETED));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void saveWritesTheActiveCacheOnlyIfChanged() throws Exception {
        List<Intent> heard = host.listen(ACTION_ERROR, ACTION_SAVED);
        service.activateFile("save.cache");
        host.runUntil(() -> Host.has(heard, ACTION_ERROR)); // no such file yet
        service.setItemStatus("save://first", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 1);
        host.runUntil(() -> Host.has(heard, ACTION_SAVED));
        // Reading the file back proves the saver wrote the item that was set in memory.
        assertTrue(AudioCacheMap.read(host.app, "save.cache").containsKey("save://first"));

        // Nothing changed since the last save, so an only-if-changed request starts no saver.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The sleeps keep the change and the save at least a couple of milliseconds apart.
        Thread.sleep(2);
        service.setItemStatus("save://second", CacheItem.Status.QUEUED);
        heard.clear();
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 3);
        host.runUntil(() -> Host.has(heard, ACTION_SAVED));
        assertTrue(AudioCacheMap.read(host.app, "save.cache").containsKey("save://second"));

        // A change made after the saver wrote, before its SAVED arrives, is still unsaved
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 4);
        Thread.sleep(2);
        // The saver is driven by hand so the test can make a change after it wrote but before
        // SAVED is handled.
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Spins while the main looper is idle. It exits once the saver's result is queued there
        // but not yet delivered.
        while (shadowOf(Looper.getMainLooper()).isIdle()) // SAVED is posted to the main thread
            Thread.sleep(1);
        service.setItemStatus("save://third", CacheItem.Status.QUEUED);
        heard.clear();
        Thread.sleep(2);
        host.runUntil(() -> Host.has(heard, ACTION_SAVED));
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 5);
        // The third change is newer than the last save, so an only-if-changed request starts a
        // saver again.
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void activateLoadsACacheFile() throws Exception {
        File song = file(host.app.getFilesDir(), "load-song.mp3", new byte[4]);
        writeCache("load.cache", "load://song", song.getPath());
        List<Intent> heard = host.listen(ACTION_LOADED, ACTION_ERROR);
        service.setItemPersisted("load://earlier", true); // the first file to be activated takes it in
        service.activateFile("load.cache");
        host.runUntil(() -> Host.has(heard, ACTION_LOADED));
        assertTrue(service.isItemCached("load://earlier"));
        assertTrue(service.isItemCached("load://song"));
        assertEquals(song.getPath(), service.getItemPath("load://song"));
        assertEquals(Uri.fromFile(song).toString(), service.getItemLocation("load://song"));
        assertTrue(service.getItemLocation("load://song").startsWith("file:"));

        // A missing cache file gives ERROR rather than LOADED.
        service.activateFile("load-missing.cache");
        host.runUntil(() -> Host.has(heard, ACTION_ERROR));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCacheOnce() throws Exception {
        writeCache("merge-other.cache", "merge://other", file(host.app.getFilesDir(), "merge.mp3", new byte[4]).getPath());
        service.setItemPersisted("merge://current", true);
        List<Intent> heard = host.listen(ACTION_LOADED);
        // Merging takes the other file's items into the current cache and then deletes that file.
        service.requestMergeAndDelete("merge-other.cache");
        File other = host.app.getFileStreamPath("merge-other.cache");
        host.runUntil(() -> Host.has(heard, ACTION_LOADED) && !other.exists());
        assertTrue(service.isItemCached("merge://current"));
        assertTrue(service.isItemCached("merge://other"));

        // With the file already gone, a second request starts nothing.
        service.requestMergeAndDelete("merge-other.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        byte[] bytes = "ID3 other cache".getBytes(UTF_8);
        // The source is a plain path, which FileDownloader opens through the content resolver as a
        // file URI.
        String uri = file(host.app.getFilesDir(), "updater-source.mp3", bytes).getPath();
        new File(AudioCacheMap.directory).mkdirs();
        String to = new File(AudioCacheMap.directory, "updater-target").getPath();
        List<Intent> heard = host.listen(ACTION_DOWNLOADED);
        // Starts FileDownloader directly, without AudioCacheService, and names a cache file other
        // than the active one.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, to).putExtra(AUDIO_CACHE_FILENAME, "updater-other.cache"));
        host.runUntil(() -> Host.has(heard, ACTION_DOWNLOADED));
        AudioCacheMap other = AudioCacheMap.read(host.app, "updater-other.cache");
        assertTrue(other.isItemCached(uri));
        assertEquals(to, other.getItemPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItemStatus(uri));
        assertArrayEquals(bytes, Files.readAllBytes(new File(to).toPath()));
        // The active cache never learns of the item. Only the named cache file records it.
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void boundClientGetsTheApi() throws Exception {
        AtomicReference<IBinder> bound = new AtomicReference<>();
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.set(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.runUntil(() -> bound.get() != null);
        // The binder is the ServiceBinder that Host registered from onBind, and it returns the
        // same service instance the test holds.
        AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) bound.get()).getService();
        assertSame(service, api);
    }

    @Test
    public void cacheMapDropsTheLeastRecentlyUsedItem() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File first = file(dir, "lru-first", new byte[1]);
        File second = file(dir, "lru-second", new byte[1]);
        List<String> deleted = new ArrayList<>();
        // With a limit of one entry, adding a second entry evicts the first, deletes its file and
        // reports uri, path and the delete result to the callback.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        map.setItemFileName("lru://first", first.getPath());
        map.setItemFileName("lru://second", second.getPath());
        assertFalse(map.containsKey("lru://first"));
        assertTrue(map.containsKey("lru://second"));
        assertFalse(first.exists());
        assertTrue(second.exists());
        // Exactly one callback, for the evicted item, with true because its file was deleted.
        assertEquals(Arrays.asList("lru://first " + first.getPath() + " true"), deleted);
    }
}
