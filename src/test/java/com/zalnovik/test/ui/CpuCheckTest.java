/*
 * Robolectric tests of the CPU check. RuntimeHelper.check is run against CPU values set on the
 * ShadowAndroidCpuFeatures fields. The loading screen is then started with MyRuntime's stored chip
 * forced to UNSUPPORTED, and must show its toast and open no other screen.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import briralor.nativehelper.RuntimeHelper;

import glnk.rt.MyRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowAndroidCpuFeatures;

/** The start on a phone without NEON: the CPU rule, and the launcher that stays with its toast. */
@RunWith(RobolectricTestRunner.class)
public class CpuCheckTest extends WorldTest {
    @Test
    public void onlyArmWithNeonIsSupported() {
        // The shadow's starting values give NEON; features 1 gives ARMv7; features 0, or family 2
        // with features 4, gives UNSUPPORTED.
        assertEquals(RuntimeHelper.MyChip.NEON, RuntimeHelper.check());
        ShadowAndroidCpuFeatures.features = 1;
        assertEquals(RuntimeHelper.MyChip.ARMv7, RuntimeHelper.check());
        ShadowAndroidCpuFeatures.features = 0;
        assertEquals(RuntimeHelper.MyChip.UNSUPPORTED, RuntimeHelper.check());
        ShadowAndroidCpuFeatures.family = 2;
        ShadowAndroidCpuFeatures.features = 4;
        assertEquals(RuntimeHelper.MyChip.UNSUPPORTED, RuntimeHelper.check());
    }

    @Test
    public void unsupportedPhoneStaysOnTheLauncher() {
        // The old value is saved first and restored in finally, so later tests in the same run see
        // the real chip again.
        Object chip = ReflectionHelpers.getStaticField(MyRuntime.class, "myChip");
        // what MyRuntime keeps for a phone without NEON
        ReflectionHelpers.setStaticField(MyRuntime.class, "myChip", RuntimeHelper.MyChip.UNSUPPORTED);
        try {
            Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            // The toast is only checked after 3 s of looper time, and no activity may have been
            // started by then.
            idleFor(3000);
            assertEquals("暂不支持的手机", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(loading).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(MyRuntime.class, "myChip", chip);
        }
    }
}
