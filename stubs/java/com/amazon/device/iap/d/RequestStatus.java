// Stand-in for the in-app purchasing SDK's request status (see c/f_2.java).
package com.amazon.device.iap.d;

public enum RequestStatus {
    SUCCESSFUL,
    FAILED
}
