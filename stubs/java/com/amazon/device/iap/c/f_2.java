// Stand-in for the in-app purchasing service (a billing service no registry we reach serves): it
// answers unpaid. Each request answers a new request id; the registered listener then gets on the
// main thread: user data without a user, every asked SKU unavailable, a failed purchase, no
// purchase updates. Fulfilment notices are accepted and change nothing.
package com.amazon.device.iap.c;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.a;
import com.amazon.device.iap.d.RequestStatus;
import com.amazon.device.iap.d.d_2;
import com.amazon.device.iap.d.g_2;
import com.amazon.device.iap.d.i;
import com.amazon.device.iap.d.k;

import java.util.Set;
import java.util.function.Consumer;

public final class f_2 {
    private static final f_2 INSTANCE = new f_2();
    private volatile a listener;

    public static f_2 j() {
        return INSTANCE;
    }

    public void f(final Context context, final a listener) {
        this.listener = listener;
    }

    /** Product data. */
    public i c(final Set<String> skus) {
        final g_2 response = new g_2(new i(), RequestStatus.SUCCESSFUL, skus);
        post(l -> l.a(response));
        return response.getRequestId();
    }

    /** Purchase updates. */
    public i d(final boolean reset) {
        final k response = new k(new i(), RequestStatus.SUCCESSFUL);
        post(l -> l.b(response));
        return response.getRequestId();
    }

    /** User data. */
    public i i() {
        final com.amazon.device.iap.d.f_2 response =
                new com.amazon.device.iap.d.f_2(new i(), RequestStatus.FAILED);
        post(l -> l.c(response));
        return response.getRequestId();
    }

    /** Purchase. */
    public i b(final String sku) {
        final d_2 response = new d_2(new i(), RequestStatus.FAILED);
        post(l -> l.d(response));
        return response.getRequestId();
    }

    /** Fulfilment notice. */
    public void g(final String requestId, final com.amazon.device.iap.d.b fulfillmentResult) {
    }

    /** Hands a response to the registered listener on the main thread. */
    private void post(final Consumer<a> delivery) {
        final a target = listener;
        if (target == null) {
            throw new IllegalStateException("no listener registered");
        }
        new Handler(Looper.getMainLooper()).post(() -> delivery.accept(target));
    }
}
