// Stand-in for the in-app purchasing SDK's mode check (the billing service is outside code no
// registry we reach serves): this stand-in is no sandbox, it answers as a store that sells nothing.
package com.amazon.device.iap.c;

public final class g_2 {
    /** Whether purchasing runs in sandbox (test) mode. */
    public static boolean b() {
        return false;
    }
}
