package com.zalnovik.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's launcher, built as the host builds it under the application class,
 * hands over to the device list after 2 s, where a device of the world shows online.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends WorldTest {
    @Test
    public void launcherShowsDeviceList() throws Exception {
        device("GID0001");
        store("GID0001", "admin", "admin");
        store("GID0002", "admin", "admin");
        // The Robolectric application is the manifest's application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlnkAppClient);

        // GID0001 exists in the world and shows status 1; GID0002 is only stored, so it shows 0.
        MainActivity main = launch();
        assertEquals("GID0001,\tstatus: 1", row(main, 0));
        assertEquals("GID0002,\tstatus: 0", row(main, 1));
    }
}
