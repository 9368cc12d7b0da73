// Stand-in for the in-app purchasing SDK's fulfilment result (see c/f_2.java).
package com.amazon.device.iap.d;

public enum b {
    FULFILLED,
    UNAVAILABLE
}
