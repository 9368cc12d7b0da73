// Stand-in for the in-app purchasing SDK's user data response (see c/f_2.java): no user.
package com.amazon.device.iap.d;

public final class f_2 extends Response {
    public f_2(final i requestId, final RequestStatus status) {
        super(requestId, status);
    }
}
