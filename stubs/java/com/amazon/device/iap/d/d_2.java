// Stand-in for the in-app purchasing SDK's purchase response (see c/f_2.java): no receipt.
package com.amazon.device.iap.d;

public final class d_2 extends Response {
    public d_2(final i requestId, final RequestStatus status) {
        super(requestId, status);
    }
}
