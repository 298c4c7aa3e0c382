/*
 * Runs the same scenarios against both playlist manager classes, reaching their constants and
 * static methods by reflection, since some members have other names in each. Each scenario starts
 * a service action through the app, waits until the expected broadcasts arrive, checks their
 * actions in order and reads the status or filename extra of the last one. Playlists are written
 * and read back through Playlist.PlaylistFile, so load and save results can be compared field by
 * field. The heard list is shared: setUp registers every broadcast action of both managers, and
 * run clears it before each start.
 */
package com.fenremex.lagukotakrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Drives both playlist managers (same jobs, other names) as Android drives an IntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * M1017 marks the manager whose members differ in name; several tests branch on it.
     */
    private static final Class<?> M1017 = Audioplayer_1591425017_e40090e8e6_PlaylistManager.class;
    private static final Class<?>[] MANAGERS = {M1017, Audioplayer_1591425019_9ea5c3c267_PlaylistManager.class};
    /**
     * These are names of static fields, not actions; c resolves each against a manager class to
     * get the action string it uses.
     */
    private static final String LOADED = "BROADCAST_PLAYLIST_LOADED", NOT_LOADED = "BROADCAST_PLAYLIST_NOT_LOADED",
            EXPANDED = "BROADCAST_PLAYLIST_EXPANDED", SAVED = "BROADCAST_PLAYLIST_SAVED", ERROR = "BROADCAST_ERROR";

    private Host host;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        List<String> actions = new ArrayList<>();
        for (Class<?> m : MANAGERS)
            for (String broadcast : new String[] {LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR})
                actions.add(c(m, broadcast));
        // Listening to both managers' actions at once means a broadcast from the wrong manager
        // also lands in heard and fails run's order check.
        heard = host.listen(actions.toArray(new String[0]));
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        for (Class<?> m : MANAGERS) {
            // The file name includes the manager's simple name, so the two managers never share
            // files; the playlist id reuses it.
            Playlist saved = playlist(file(m, "load"));
            write(saved, file(m, "load"));
            Intent loaded = run(m, loadIntent(m, file(m, "load")), LOADED);
            assertEquals(saved.id, loaded.getStringExtra(c(m, "EXTRA_PLAYLIST_ID")));
            Playlist current = (Playlist) call(m, "getCurrentPlaylist");
            assertPlaylist(saved, current);
            // The loaded playlist must be the very object AudioService.playlist holds, not a copy.
            assertSame(current, AudioService.playlist);
        }
    }

    @Test
    public void reportsPlaylistNotLoaded() throws Exception {
        for (Class<?> m : MANAGERS) {
            // Three routes to NOT_LOADED: a missing file gives NOT_FOUND, a file older than the
            // max age gives STALE, and unparsable content gives ERROR_LOADING.
            assertEquals("NOT_FOUND", status(m, run(m, loadIntent(m, file(m, "missing")), NOT_LOADED)));
            write(playlist("stale"), file(m, "stale"));
            // Sleeping 5 ms makes the file older than the 1 ms max age set next.
            Thread.sleep(5);
            Intent load = intent(m, "ACTION_LOAD", file(m, "stale")).putExtra(c(m, "EXTRA_MAX_AGE_MILLISECS"), 1L);
            assertEquals("STALE", status(m, run(m, load, NOT_LOADED)));
            try (OutputStream out = host.app.openFileOutput(file(m, "junk"), 0)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            assertEquals("ERROR_LOADING", status(m, run(m, loadIntent(m, file(m, "junk")), NOT_LOADED)));
            // The loading error is also stored, so readStatus reports it afterwards.
            assertEquals(PlaylistStatus.ERROR_LOADING, call(m, "readStatus", host.app));
        }
    }

    @Test
    public void reportsErrors() throws Exception {
        for (Class<?> m : MANAGERS) {
            // Passed as one Object, the null reaches the method as a single null argument instead
            // of a null varargs array. With no current playlist, load with an empty name, expand
            // and save all fail; save with a null name fails even once a playlist is set.
            call(m, "setCurrentPlaylist", (Object) null);
            assertEquals("ERROR_LOADING", status(m, run(m, intent(m, "ACTION_LOAD", ""), ERROR)));
            assertEquals("ERROR_EXPANDING", status(m, run(m, intent(m, "ACTION_EXPAND", null), ERROR)));
            assertEquals("ERROR_SAVING", status(m, run(m, intent(m, "ACTION_SAVE", "none.json"), ERROR)));
            call(m, "setCurrentPlaylist", playlist("unnamed"));
            assertEquals("ERROR_SAVING", status(m, run(m, intent(m, "ACTION_SAVE", null), ERROR)));
        }
    }

    @Test
    public void cancelledLoadIsReported() throws Exception {
        for (Class<?> m : MANAGERS) {
            write(playlist("cancel"), file(m, "cancel"));
            Playlist before = playlist("before");
            call(m, "setCurrentPlaylist", before);
            // The cancel is started before the load; the load must then end in CANCELLED_LOADING
            // and leave the earlier current playlist in place.
            host.app.startService(new Intent(c(m, "ACTION_CANCEL"), null, host.app, m));
            assertEquals("CANCELLED_LOADING", status(m, run(m, loadIntent(m, file(m, "cancel")), ERROR)));
            assertSame(before, call(m, "getCurrentPlaylist"));
        }
    }

    @Test
    public void expandsCurrentPlaylistAndSavesIt() throws Exception {
        // keys[k] carries resource id ids[k]; the expected tracks zip the four arrays by index,
        // track i taking entry i of each, with the files array setting the count.
        String[] keys = {"EXTRA_FILES_RES_ID", "EXTRA_TITLES_RES_ID", "EXTRA_DESCRIPTIONS_RES_ID", "EXTRA_TRACK_TYPES_RES_ID"};
        int[] ids = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};
        String[][] a = new String[4][];
        for (int k = 0; k < 4; k++)
            a[k] = host.app.getResources().getStringArray(ids[k]);
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < a[0].length; i++)
            tracks.add(new AudioItem(a[0][i], a[1][i], a[2][i], a[3][i]));
        for (Class<?> m : MANAGERS) {
            Playlist source = playlist(file(m, "source"));
            call(m, "setCurrentPlaylist", source);
            String name = file(m, "expanded");
            // With the save flag, one start brings EXPANDED then SAVED, and the SAVED one, being
            // last, carries the filename.
            Intent expand = intent(m, "ACTION_EXPAND", name).putExtra(c(m, "EXTRA_SAVE_AFTER_EXPANDING"), true);
            for (int k = 0; k < 4; k++)
                expand.putExtra(c(m, keys[k]), ids[k]);
            assertEquals(name, run(m, expand, EXPANDED, SAVED).getStringExtra(c(m, "EXTRA_FILENAME")));
            // heard.get(0) is the EXPANDED broadcast, which names the source playlist's id.
            assertEquals(source.id, heard.get(0).getStringExtra(c(m, "EXTRA_PLAYLIST_ID")));
            Playlist expanded = (Playlist) call(m, "getCurrentPlaylist");
            assertTracks(tracks, expanded.tracks);
            assertSame(expanded, AudioService.playlist);
            // Each manager copies a different field set from the source into the expanded
            // playlist: M1017 the descriptive fields, the other the playback state.
            String[] copied = m == M1017 ? new String[] {"id", "title", "description", "imageUrl", "author", "language"}
                    : new String[] {"id", "title", "shuffle", "currentIndex", "repeatMode", "position"};
            for (String field : copied)
                assertEquals(field, Playlist.class.getField(field).get(source), Playlist.class.getField(field).get(expanded));
            // The saved file must hold the expanded playlist, not the source.
            assertPlaylist(expanded, readBack(name));
        }
    }

    @Test
    public void savesCurrentPlaylist() throws Exception {
        for (Class<?> m : MANAGERS) {
            Playlist playlist = playlist(file(m, "save"));
            call(m, "setCurrentPlaylist", playlist);
            String name = file(m, "saved");
            assertEquals(name, run(m, intent(m, "ACTION_SAVE", name), SAVED).getStringExtra(c(m, "EXTRA_FILENAME")));
            assertPlaylist(playlist, readBack(name));
        }
    }

    @Test
    public void statusQueriesAnswerFromStoredStatus() throws Exception {
        for (Class<?> m : MANAGERS) {
            // Nothing has been stored yet, so the status reads UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, call(m, "readStatus", host.app));
            call(m, "setCurrentPlaylist", playlist("status"));
            run(m, intent(m, "ACTION_SAVE", file(m, "status")), SAVED);
            assertEquals(PlaylistStatus.SAVED, call(m, "readStatus", host.app));
            // The preferences file is named by the prefix constant without its final character.
            String prefix = c(m, m == M1017 ? "PACKAGE_PREFIX" : "PREFIX");
            SharedPreferences prefs = host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
            String isLoading = m == M1017 ? "isLoading" : "isLoadingOrExpanding";
            // Writing each status straight to the STATUS key checks readStatus and the three
            // predicates: loading is true for LOADING and EXPANDING, isExpanding only for
            // EXPANDING, isSavingOrExpanding for SAVING and EXPANDING; SAVED, for example, makes
            // all three false.
            for (PlaylistStatus s : PlaylistStatus.values()) {
                prefs.edit().putString("STATUS", s.name()).commit();
                boolean expanding = s == PlaylistStatus.EXPANDING;
                assertEquals(s, call(m, "readStatus", host.app));
                assertEquals(s.name(), s == PlaylistStatus.LOADING || expanding, call(m, isLoading, host.app));
                assertEquals(s.name(), expanding, call(m, "isExpanding", host.app));
                assertEquals(s.name(), s == PlaylistStatus.SAVING || expanding, call(m, "isSavingOrExpanding", host.app));
            }
        }
    }

    // Starts intent, runs until it brought these broadcasts in order, returns the last
    private Intent run(Class<?> m, Intent intent, String... broadcasts) throws Exception {
        // Clearing first leaves only this start's broadcasts in heard; once at least the expected
        // count arrived, the whole list is compared, so an extra broadcast fails too.
        heard.clear();
        host.app.startService(intent);
        host.runUntil(() -> heard.size() >= broadcasts.length);
        List<String> expected = new ArrayList<>();
        for (String broadcast : broadcasts)
            expected.add(c(m, broadcast));
        assertEquals(expected, heard.stream().map(Intent::getAction).collect(Collectors.toList()));
        return heard.get(heard.size() - 1);
    }

    /**
     * Builds an explicit intent for the manager class; a null file is still put as a filename
     * extra.
     */
    private Intent intent(Class<?> m, String action, String file) throws Exception {
        return new Intent(c(m, action), null, host.app, m).putExtra(c(m, "EXTRA_FILENAME"), file);
    }

    private Intent loadIntent(Class<?> m, String file) throws Exception {
        return (Intent) call(m, "createLoadIntent", host.app, file);
    }

    /**
     * For example, the load file of the second manager is
     * Audioplayer_1591425019_9ea5c3c267_PlaylistManager-load.json.
     */
    private static String file(Class<?> m, String name) {
        return m.getSimpleName() + "-" + name + ".json";
    }

    private static String status(Class<?> m, Intent broadcast) throws Exception {
        return broadcast.getStringExtra(c(m, "EXTRA_STATUS"));
    }

    /**
     * Reads a static String field by name, private ones included.
     */
    private static String c(Class<?> m, String name) throws Exception {
        Field field = m.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /**
     * Invokes the first declared method with that name as a static call; overloads are not told
     * apart, so the arguments must fit whichever comes first.
     */
    private static Object call(Class<?> m, String name, Object... args) throws Exception {
        for (Method method : m.getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Every field gets a non-default value, so a field lost in load, save or expand shows up in
     * the comparisons.
     */
    private static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        p.title = "Title " + id;
        p.description = "About " + id;
        p.imageUrl = "http://img/" + id;
        p.author = "Ana";
        p.language = "id";
        p.shuffle = true;
        p.currentIndex = p.repeatMode = 1;
        p.position = 1234L;
        p.tracks.add(new AudioItem("file:///a.wav", "A", "first", "WAV"));
        p.tracks.add(new AudioItem("file:///b.mp3", "B", "second", "MP3"));
        return p;
    }

    private void write(Playlist playlist, String file) throws Exception {
        new Playlist.PlaylistFile(playlist).save(host.app, file);
    }

    private Playlist readBack(String file) throws Exception {
        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.load(host.app, file);
        return loader.toPlaylist(host.app);
    }

    /**
     * Compares every public field except the lists, then the tracks element by element over
     * AudioItem's public fields.
     */
    private static void assertPlaylist(Playlist expected, Playlist actual) throws Exception {
        for (Field field : Playlist.class.getFields())
            if (field.getType() != List.class)
                assertEquals(field.getName(), field.get(expected), field.get(actual));
        assertTracks(expected.tracks, actual.tracks);
    }

    private static void assertTracks(List<AudioItem> expected, List<AudioItem> actual) throws Exception {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++)
            for (Field field : AudioItem.class.getFields())
                assertEquals(field.getName(), field.get(expected.get(i)), field.get(actual.get(i)));
    }
}
