// Stand-in for the in-app purchasing SDK's product data response (see c/f_2.java): the SKUs it
// names unavailable, no product data.
package com.amazon.device.iap.d;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class g_2 extends Response {
    private final Set<String> unavailableSkus;

    public g_2(final i requestId, final RequestStatus status, final Set<String> unavailableSkus) {
        super(requestId, status);
        this.unavailableSkus = Collections.unmodifiableSet(new HashSet<>(unavailableSkus));
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    @Override
    public String toString() {
        return super.toString() + " unavailable " + unavailableSkus;
    }
}
