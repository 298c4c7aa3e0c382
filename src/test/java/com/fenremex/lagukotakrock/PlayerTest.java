/*
 * Exercises the player activity under Robolectric: each test launches it with a two-track list,
 * then drives that list by clicks and long clicks and checks what the audio service, the cache
 * service, dialogs, toasts and the stored playlist status show. Setup waits for both rows before
 * any test touches them, so every test can index row 0 at once. Background work is awaited in two
 * ways: host.runUntil with a condition, or joining the player's infoReader thread and then idling
 * the main looper.
 */
package com.fenremex.lagukotakrock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * File name of the first row; the cache is keyed by it, and failedFileName and the info dialog
     * title are compared against it.
     */
    private static final String TONE_A = "android.resource://com.fenremex.lagukotakrock/raw/tone_a";

    private Host host;
    private Audioplayer_1591425019_9ea5c3c267 player;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        host = new Host();
        player = Robolectric.buildActivity(Audioplayer_1591425019_9ea5c3c267.class).setup().get();
        list = player.findViewById(R.id.tracks);
        // Two child rows mean the playlist has been loaded and bound, so the tests can click row 0
        // without racing the load.
        host.runUntil(() -> list.getChildCount() == 2);
    }

    @Test
    public void theSavedPlaylistIsShownOnTheNextStart() throws Exception {
        // The first launch must reach SAVED before the second activity starts, so the second one
        // has a stored playlist to read; it then reports FRESH.
        host.runUntil(() -> Audioplayer_1591425019_9ea5c3c267_PlaylistManager.readStatus(player) == PlaylistStatus.SAVED);
        Audioplayer_1591425019_9ea5c3c267 next = Robolectric.buildActivity(Audioplayer_1591425019_9ea5c3c267.class).setup().get();
        RecyclerView shown = next.findViewById(R.id.tracks);
        host.runUntil(() -> shown.getChildCount() == 2);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591425019_9ea5c3c267_PlaylistManager.readStatus(next));
    }

    @Test
    public void aTapPlaysTheTrackFromTheCache() throws Exception {
        AudioService audio = host.service(AudioService.class);
        list.getChildAt(0).performClick();
        // Playback starts asynchronously and the service's player may still be null, so the
        // condition checks null before asking its shadow for the state.
        host.runUntil(() -> audio.player != null && shadowOf(audio.player).getState() == ShadowMediaPlayer.State.STARTED);
        String path = host.service(AudioCacheService.class).getItemPath(TONE_A);
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        // Matching bytes show the cache copied the whole raw track, and the data source check
        // shows playback reads that cached copy rather than the resource URI.
        assertArrayEquals(player.getResources().openRawResource(R.raw.tone_a).readAllBytes(), Files.readAllBytes(Paths.get(path)));
        assertNull(player.failedFileName);
    }

    @Test
    public void aFailedFetchKeepsItsFileName() throws Exception {
        // -3: no connection, nothing queued
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored for the second case.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the click records failedFileName at once, with no wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(0).performClick();
        assertEquals(TONE_A, player.failedFileName);

        // -1: the download fails
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Playlist missing = new Playlist();
        missing.tracks.add(new AudioItem("/no/such/track.wav", "Missing", "", "WAV"));
        // A one-track playlist whose path does not exist replaces the current one, and the loaded
        // broadcast makes the list rebind to that single row.
        Audioplayer_1591425019_9ea5c3c267_PlaylistManager.setCurrentPlaylist(missing);
        LocalBroadcastManager.getInstance(player).sendBroadcast(new Intent(Audioplayer_1591425019_9ea5c3c267_PlaylistManager
                .BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        // Waiting for exactly one row ensures the rebind is done before row 0 is clicked.
        host.runUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // The failed download is reported asynchronously, hence the wait for the path to appear.
        host.runUntil(() -> "/no/such/track.wav".equals(player.failedFileName));
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        // Not in the cache: the file name and type only
        list.getChildAt(0).performLongClick();
        // Nothing has been clicked yet, so the track is not cached and the message holds only its
        // type.
        assertInfo(TONE_A, "WAV");

        // In the cache: its tags, read off the main thread
        list.getChildAt(0).performClick();
        // The click caches the track; waiting until it is cached ensures the cache path exists
        // before metadata is registered against it.
        host.runUntil(() -> host.service(AudioCacheService.class).isItemCached(TONE_A));
        String path = host.service(AudioCacheService.class).getItemPath(TONE_A);
        // Tags are registered for the cache path, so they only show if the reader opens the cached
        // copy; the message joins title, album and type with newlines.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        readInfo(0);
        assertInfo(TONE_A, "Concert A\nTones\nWAV");

        // A file that can't be read: the toast
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        readInfo(0);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
    }

    /**
     * The long press starts infoReader; joining it waits for the read to finish, and idling the
     * main looper afterwards runs what it posted there, so the dialog or toast exists on return.
     */
    private void readInfo(int position) throws Exception {
        list.getChildAt(position).performLongClick();
        player.infoReader.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dismissing the checked dialog keeps it from standing in for the next one.
     */
    private void assertInfo(String fileName, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(fileName, shadowOf(dialog).getTitle().toString());
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    /**
     * The qualifiers give a 1280dp-wide landscape screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void aLargeScreenGetsTheColumnsOfItsWidth() {
        // Reference width 800 for one column; 1280 wide: 2 columns of 640 are the closest to 800
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Attached again, the count is worked out from one column again
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the list attaches it again; the count must still be 2, worked out
        // from one column rather than from the current count.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
