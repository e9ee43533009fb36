/*
 * One Robolectric test: a fresh Host opens the audio screen as the launcher does and checks its
 * three rows and its idle controls. tearDown clears the process-wide state.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndIdleControls() {
        final AudioScreen screen = new AudioScreen(host);

        assertEquals(Arrays.asList("Morning Silence", "Quiet Interlude", "Still Evening"), screen.rows());
        // Before any track plays, the title reads No track and both times format 0 ms as 0:00.
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals("0:00", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.play));
        assertFalse(screen.shown(R.id.pause));
    }
}
