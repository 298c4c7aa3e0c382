/*
 * Launches the player as a user would, waits for its two rows, prints its title and the text of
 * each row, and checks that the rows read Tone A then Tone E in that order.
 */
package com.fenremex.lagukotakrock;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, with Robolectric as the device: launches the player and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audioplayer_1591425019_9ea5c3c267 player = Robolectric.buildActivity(Audioplayer_1591425019_9ea5c3c267.class).setup().get();
        RecyclerView list = player.findViewById(R.id.tracks);
        host.runUntil(() -> list.getChildCount() == 2);
        System.out.println(player.getTitle());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        System.out.print(shown);
        assertEquals("Tone A\nTone E\n", shown.toString());
    }
}
