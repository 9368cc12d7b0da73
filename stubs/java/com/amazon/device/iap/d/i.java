// Stand-in for the in-app purchasing SDK's request id (see c/f_2.java): a new unique id each.
package com.amazon.device.iap.d;

import java.util.UUID;

public final class i {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
