/*
 * Static entry points that forward every call unchanged to the instance returned by f_2.j(),
 * returning its result where the delegate returns one.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.c.f_2;
import com.amazon.device.iap.c.g_2;
import com.amazon.device.iap.d.i;

import java.util.Set;

public final class b {
    /**
     * Computed once from g_2.b() when the class is first initialized, and never recomputed
     * afterwards.
     */
    public static final boolean a = g_2.b();

    public static i a(final Set<String> sku) {
        return f_2.j().c(sku);
    }

    public static i b(final boolean reset) {
        return f_2.j().d(reset);
    }

    public static i c() {
        return f_2.j().i();
    }

    public static void d(final String requestId, final com.amazon.device.iap.d.b fulfillmentResult) {
        f_2.j().g(requestId, fulfillmentResult);
    }

    public static i e(final String sku) {
        return f_2.j().b(sku);
    }

    public static void f(final Context context, final a listener) {
        f_2.j().f(context, listener);
    }
}
