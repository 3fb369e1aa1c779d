/*
 * Checks that AdBlocker loads its host list from the app's assets and matches URLs by host. Also
 * checks that two instances created back to back do not load the list twice. The list is a static
 * field shared by all instances and by both tests.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    @Test
    public void loadsTheAssetListAndBlocksOnlyListedHosts() throws Exception {
        AdBlocker blocker = new AdBlocker(RuntimeEnvironment.getApplication());
        // Loading finishes after the constructor returns, so this polls up to 100 times at 50 ms
        // each (5 s at most) until at least ten hosts are present.
        for (int i = 0; i < 100 && AdBlocker.blockedHosts.size() < 10; i++) Thread.sleep(50);

        assertTrue(blocker.isBlocked("https://www.doubleclick.net/ad.js"));
        assertTrue(blocker.isBlocked("http://taboola.com/feed"));
        assertFalse(blocker.isBlocked("https://example.org/video.mp4"));
        // A string that is not a URL must come back as not blocked, without throwing.
        assertFalse(blocker.isBlocked("not a url"));
    }

    @Test
    public void twoBrowsersOpenedAtOnceLoadTheListOnce() throws Exception {
        // Starting from an empty list means a double load would show up as duplicate hosts.
        AdBlocker.blockedHosts = new ArrayList<>();
        new AdBlocker(RuntimeEnvironment.getApplication());
        AdBlocker blocker = new AdBlocker(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && AdBlocker.blockedHosts.size() < 10; i++) Thread.sleep(50);
        // The extra wait lets a second, slower load finish, so any duplicates it adds are counted.
        Thread.sleep(200);

        // A set drops repeats, so a smaller set than list means some host was loaded twice.
        assertEquals(new HashSet<>(AdBlocker.blockedHosts).size(), AdBlocker.blockedHosts.size());
        assertTrue(blocker.isBlocked("https://www.doubleclick.net/ad.js"));
    }
}
