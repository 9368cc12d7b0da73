package com.amazon.device.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.d.RequestStatus;
import com.amazon.device.iap.d.Response;
import com.amazon.device.iap.d.d_2;
import com.amazon.device.iap.d.f_2;
import com.amazon.device.iap.d.g_2;
import com.amazon.device.iap.d.i;
import com.amazon.device.iap.d.k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {
    @Test
    public void answersUnpaid() {
        List<Response> got = new ArrayList<>();
        b.f(RuntimeEnvironment.getApplication(), new a() {
            public void b(k r) { got.add(r); }
            public void c(f_2 r) { got.add(r); }
            public void a(g_2 r) { got.add(r); }
            public void d(d_2 r) { got.add(r); }
        });
        i products = b.a(Set.of("gold", "silver"));
        i updates = b.b(true);
        i user = b.c();
        i purchase = b.e("gold");
        b.d(purchase.toString(), com.amazon.device.iap.d.b.FULFILLED);
        assertTrue(got.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(b.a);
        assertEquals(4, got.size());
        assertEquals(products, got.get(0).getRequestId());
        assertEquals(RequestStatus.SUCCESSFUL, got.get(0).getRequestStatus());
        assertEquals(Set.of("gold", "silver"), ((g_2) got.get(0)).getUnavailableSkus());
        assertEquals(updates, ((k) got.get(1)).getRequestId());
        assertEquals(user, ((f_2) got.get(2)).getRequestId());
        assertEquals(RequestStatus.FAILED, got.get(2).getRequestStatus());
        assertEquals(purchase, ((d_2) got.get(3)).getRequestId());
        assertEquals(RequestStatus.FAILED, got.get(3).getRequestStatus());
    }
}
