/*
 * Registers an anonymous a listener through b.f with the Robolectric application, then prints b.a
 * and the return values of b.c, b.a, b.e and b.b. Last, it idles the main looper so the listener's
 * printing methods can run before the test ends.
 */
package com.amazon.device.iap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.d.d_2;
import com.amazon.device.iap.d.f_2;
import com.amazon.device.iap.d.g_2;
import com.amazon.device.iap.d.k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** Asks the purchasing service for user, products, a purchase and updates; prints its answers. */
@RunWith(RobolectricTestRunner.class)
public class PurchasingExample {
    @Test
    public void run() {
        // Each override only prints what it receives, so the output shows where each answer
        // arrives relative to the synchronous prints that follow.
        b.f(RuntimeEnvironment.getApplication(), new a() {
            public void b(k r) { System.out.println("[iap] purchase updates: " + r); }
            public void c(f_2 r) { System.out.println("[iap] user data: " + r); }
            public void a(g_2 r) { System.out.println("[iap] product data: " + r); }
            public void d(d_2 r) { System.out.println("[iap] purchase: " + r); }
        });
        System.out.println("[iap] sandbox mode: " + b.a);
        System.out.println("[iap] asked user data: " + b.c());
        System.out.println("[iap] asked product data: " + b.a(Set.of("coins_100")));
        System.out.println("[iap] asked purchase: " + b.e("coins_100"));
        System.out.println("[iap] asked purchase updates: " + b.b(false));
        // Runs the tasks queued on Robolectric's main looper; callbacks posted there would not run
        // before run() returns without it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
