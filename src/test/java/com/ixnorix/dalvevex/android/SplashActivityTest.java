/*
 * Checks SplashActivity's routing. Without stored consent it opens LicenseActivity, and once
 * has_agree_license is true it opens MainActivity. When the device's ABI list is rejected, it
 * shows a toast and closes without starting anything.
 */
package com.ixnorix.dalvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Requires the splash to be finishing and to have started an activity; if nothing was started
     * this throws a NullPointerException.
     */
    private static String next(SplashActivity splash) {
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartOpensLicenceThenMainAfterConsent() {
        assertEquals(LicenseActivity.class.getName(),
                next(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        // commit writes synchronously, so the second launch reads the stored consent.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_license", Context.MODE_PRIVATE)
                .edit().putBoolean("has_agree_license", true).commit();
        assertEquals(MainActivity.class.getName(),
                next(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }

    @Test
    public void unsupportedAbiClosesTheApp() {
        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS is a static field shared by later tests, so the original array is put
        // back in finally.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64", "arm64-v8a"});
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals("当前设备架构不支持", ShadowToast.getTextOfLatestToast());
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }
}
