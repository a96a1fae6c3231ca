package com.zalnovik.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher of the manifest, built as the host builds it, hands over to the device
 * list after 2 s. Run it with the world folder in -Dstandin.world, or with none.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends WorldTest {
    @Test
    public void launcherShowsDeviceList() throws Exception {
        device("GID0001");
        store("GID0001", "admin", "admin");
        store("GID0002", "admin", "admin");

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GlnkAppClient);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup();
        idleFor(2000);

        Intent next = shadowOf(loading.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.get().isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertEquals("GID0001,\tstatus: 1", row(main, 0));
        assertEquals("GID0002,\tstatus: 0", row(main, 1));
    }
}
