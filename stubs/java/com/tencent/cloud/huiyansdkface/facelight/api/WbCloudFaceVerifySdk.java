// Stand-in for Tencent's face verification SDK (a verification service no registry we reach
// serves). Login checks the input the bundle carries under "inputData", then the licence it is
// given; that licence check always refuses, so login never succeeds and no face flow starts.
// Every answer comes once, on the main thread.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    public static final String DOMAIN_PARAMS = "WBFaceErrorDomainParams";
    public static final String DOMAIN_LICENCE = "WBFaceErrorDomainLicence";
    public static final String DOMAIN_PROCESS = "WBFaceErrorDomainNativeProcess";

    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public static class InputData implements Serializable {
        final String faceId, orderNo, appId, apiVersion, nonce, userId, sign, licence;
        final FaceVerifyStatus.Mode mode;

        public InputData(String faceId, String orderNo, String appId, String apiVersion, String nonce,
                         String userId, String sign, FaceVerifyStatus.Mode mode, String licence) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.apiVersion = apiVersion;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.licence = licence;
        }
    }

    public void initSdk(Context context, Bundle bundle, WbCloudFaceVerifyLoginListener listener) {
        InputData in = bundle == null ? null : (InputData) bundle.getSerializable("inputData");
        String missing = in == null ? "inputData"
                : empty(in.faceId) ? "faceId" : empty(in.orderNo) ? "orderNo"
                : empty(in.appId) ? "appId" : empty(in.apiVersion) ? "apiVersion"
                : empty(in.nonce) ? "nonce" : empty(in.userId) ? "userId"
                : empty(in.sign) ? "sign" : in.mode == null ? "mode"
                : empty(in.licence) ? "licence" : null;
        WbFaceError error = missing != null
                ? new WbFaceError(DOMAIN_PARAMS, "PARAM_MISSING", missing + " is missing or empty", missing)
                : licenceAccepted(in.licence) ? null
                : new WbFaceError(DOMAIN_LICENCE, "LICENCE_REFUSED", "licence refused",
                        "no licence server here to accept it");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                listener.onLoginSuccess();
            } else {
                listener.onLoginFailed(error);
            }
        });
    }

    /** The licence check. It stays in force: no licence passes it. */
    private static boolean licenceAccepted(String licence) {
        return false;
    }

    /** Only a successful login opens the face flow, and none succeeds here. */
    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        WbFaceError error = new WbFaceError(DOMAIN_PROCESS, "NOT_LOGGED_IN", "not logged in", null);
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinish(new WbFaceVerifyResult(false, null, null, error)));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
