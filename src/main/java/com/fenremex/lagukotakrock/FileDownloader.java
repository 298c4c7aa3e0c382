/*
 * Each queued request runs on the IntentService worker thread. A target that already exists is
 * skipped unless overwrite is set. Otherwise the source is streamed into a .part file with
 * progress broadcasts, then renamed into place. The cancelled set is the only state shared between
 * threads: onStartCommand adds to it on the main thread, the read loop polls it, and the cancel
 * intent's own turn on the worker clears it.
 */
package com.fenremex.lagukotakrock;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService that copies EXTRA_FROM_URI (an http(s) URL, a content, resource or file URI, or a
 * file path) to EXTRA_TO_PATH, one download at a time. It reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. The CANCEL
 * action is taken in onStartCommand, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.fenremex.lagukotakrock.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fenremex.lagukotakrock.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.fenremex.lagukotakrock.extra.";

    /**
     * Synchronized because the main thread adds while the worker reads and removes. It is keyed by
     * source URI, so a cancel stops every download of that URI queued before it, even one not yet
     * begun, which then ends at its first read.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>()); // URIs to stop
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Queues every intent; the cancel's own turn ends it, once the downloads before it are done
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // The cancel only gets here after all downloads queued before it. Removing the URI now
        // lets later requests for it run.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing target counts as done and is reported DOWNLOADED without contacting the
        // source.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastManager.sendBroadcast(event("DOWNLOADED", intent));
            return;
        }
        broadcastManager.sendBroadcast(event("DOWNLOADING", intent));
        // The download goes to a side file, so the target only ever holds a whole download
        File part = new File(target.getPath() + ".part");
        try {
            InputStream in;
            long total;
            if (fromUri.startsWith("http:") || fromUri.startsWith("https:")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the part before any parameters is compared, so "text/html; charset=utf-8"
                // is checked as "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type " + type + " from " + fromUri);
                // getContentLength gives -1 when the server sends no length, and that -1 goes out
                // as TOTAL_BYTES.
                total = connection.getContentLength();
                in = connection.getInputStream();
            } else {
                Uri uri = Uri.parse(fromUri);
                in = getContentResolver().openInputStream(uri.getScheme() == null ? Uri.fromFile(new File(fromUri)) : uri);
                // available() counts only the bytes readable without blocking, so TOTAL_BYTES here
                // is that count and not a known size.
                total = in.available();
            }
            try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                // The cancel check comes after each read, so the chunk read when the cancel is
                // seen is never written.
                for (int n; (n = input.read(buffer)) != -1 && !cancelled.contains(fromUri); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    broadcastManager.sendBroadcast(event("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled.contains(fromUri)) {
                part.delete();
                broadcastManager.sendBroadcast(event("CANCELLED", intent));
            } else if (part.renameTo(target)) {
                broadcastManager.sendBroadcast(event("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            broadcastManager.sendBroadcast(event("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    /**
     * The action is BROADCAST plus the name, for example the prefix followed by PROGRESS. Because
     * of CATEGORY_DEFAULT, a receiver's filter must list that category to match.
     */
    private static Intent event(String name, Intent request) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
