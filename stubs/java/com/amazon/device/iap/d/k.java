// Stand-in for the in-app purchasing SDK's purchase updates response (see c/f_2.java): no receipts.
package com.amazon.device.iap.d;

public final class k extends Response {
    public k(final i requestId, final RequestStatus status) {
        super(requestId, status);
    }
}
