/*
 * Plays one local audio file at a time with a MediaPlayer and keeps a static reference to the
 * current playlist. Each ACTION_PLAY start releases any previous player and prepares a new one
 * synchronously on the main thread. Any other intent, or a null one, is ignored.
 */
package com.fenremex.lagukotakrock;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: it plays the local file that the player hands it (ACTION_PLAY with
 * EXTRA_PATH) and keeps the playlist that the playlist managers tell it of.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.fenremex.lagukotakrock.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.fenremex.lagukotakrock.extra.PATH";

    /**
     * Static and volatile, so a value set from a playlist manager's worker thread is seen by
     * readers on other threads.
     */
    static volatile Playlist playlist; // the playlist last loaded or expanded

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Only one player exists at a time: the previous one is released before the new track
            // starts.
            if (player != null)
                player.release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                player = null;
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
