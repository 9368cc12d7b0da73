// Stand-in for Alibaba's real-person verification SDK (RPSDK), a verification service no registry
// we reach serves. With no verification server here it certifies nobody: each start is answered
// once, on the main thread, with AUDIT_NOT and a code that says why.
package com.alibaba.security.rp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RPSDK {
    public static final String CODE_EMPTY_TOKEN = "TOKEN_EMPTY";
    public static final String CODE_UNVERIFIED = "TOKEN_NOT_VERIFIED_NO_SERVER";

    public enum AUDIT { AUDIT_PASS, AUDIT_FAIL, AUDIT_NOT }

    public interface RPCompletedListener {
        void onAuditResult(AUDIT audit, String code);
    }

    /** Nothing to set up: there is no verification server to connect to. */
    public static void initialize(Context context) {
    }

    public static void start(String token, Context context, RPCompletedListener listener) {
        answer(token, listener);
    }

    public static void startVerifyByNative(String token, Context context, RPCompletedListener listener) {
        answer(token, listener);
    }

    private static void answer(String token, RPCompletedListener listener) {
        String code = token == null || token.isEmpty() ? CODE_EMPTY_TOKEN : CODE_UNVERIFIED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuditResult(AUDIT.AUDIT_NOT, code));
    }
}
