/*
 * Callback interface declaring four methods, each taking one response object of a different type.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.d.d_2;
import com.amazon.device.iap.d.f_2;
import com.amazon.device.iap.d.g_2;
import com.amazon.device.iap.d.k;

public interface a {

  void b(k purchaseUpdatesResponse);

  void c(f_2 userDataResponse);

  void a(g_2 productDataResponse);

  void d(d_2 purchaseResponse);
}
