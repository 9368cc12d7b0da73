/*
 * Connects a Flutter method channel to two native identity-verification SDKs. The qcloud
 * face-verification SDK is used when the call's "platform" argument is "qcloud", and RPSDK is used
 * otherwise. onAttachedToEngine creates the channel and stores the application context, and
 * initSDK and both start flows read that context, so the engine must be attached before any call.
 * onMethodCall sends each call to initialization or to one of the start methods. Each verification
 * outcome goes back to Dart later as a separate "onCertifyResult" call holding a map with one
 * "code" entry, not through the original call's Result.
 */
package com.alibaba.security.flutter_aliyun_account_certify;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.security.rp.RPSDK;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * One object handles channel calls and both lifecycles, so the channel, context and activity
 * fields are all shared by the callbacks created inside the start methods.
 */
public class FlutterAliyunAccountCertifyPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    private static final String TAG = FlutterAliyunAccountCertifyPlugin.class.getSimpleName();

    /**
     * Set in onAttachedToEngine and used by every result callback to call back into Dart.
     */
    private MethodChannel channel;
    /**
     * The application context from the engine binding, not an activity; both SDK initializations
     * and both RPSDK start calls use it.
     */
    private Context mContext;
    private Activity activity;

    /**
     * onMethodCall reaches this only for platforms other than "qcloud".
     */
    private void initSDK(){
        Log.i(TAG,"FlutterAliyunAccountCertifyPlugin initSDK");
        RPSDK.initialize(mContext);
    }


    private void startCertify(MethodCall call){
        // The "platform" argument must be present, because toString is called on it directly.
        if("qcloud".equals(call.argument("platform").toString())){
            Log.i(TAG,"FlutterAliyunAccountCertifyPlugin qcloud startCertify");
            // The arguments read with toString are required and fail on a missing key. apiVersion
            // is read without toString, so it may be absent.
            String mUserId = call.argument("userId").toString();
            String mNonce = call.argument("nonce").toString();
            String mAppId = call.argument("appId").toString();
            String mOrderNo = call.argument("orderNo").toString();
            String mSign = call.argument("token").toString();
            String mLicence = call.argument("licence").toString();
            String mApiVersion = call.argument("apiVersion");
            String mFaceId = call.argument("faceId").toString();
            // A missing or empty apiVersion becomes "1.0.0" before it is packed into InputData.
            if(mApiVersion==null||mApiVersion.isEmpty()){
                mApiVersion="1.0.0";
            }
            Bundle bundle = new Bundle();
            // Verification runs in GRADE mode. The SDK receives its parameters only through this
            // Bundle entry stored under the key "inputData".
            WbCloudFaceVerifySdk.InputData inputData = new WbCloudFaceVerifySdk.InputData(
                    mFaceId, mOrderNo, mAppId, mApiVersion, mNonce, mUserId, mSign, FaceVerifyStatus.Mode.GRADE,mLicence);
            bundle.putSerializable("inputData", inputData);

            // Login comes first and verification starts only inside onLoginSuccess, so a failed
            // login never opens the face-verification screen.
            WbCloudFaceVerifySdk.getInstance().initSdk(mContext, bundle, new WbCloudFaceVerifyLoginListener() {
                @Override
                public void onLoginSuccess() {
                    Log.i(TAG,"qcloud onLoginSuccess");
                    // Login uses the application context, but verification is started with the
                    // current activity.
                    WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                        @Override
                        public void onFinish(WbFaceVerifyResult wbFaceVerifyResult) {
                            // Only a success reports code "0". A native-process error reports its
                            // description as the code; any other error reports a fixed message
                            // followed by its description, and a null error or result the fixed
                            // message alone.
                            if (wbFaceVerifyResult != null) {
                                if (wbFaceVerifyResult.isSuccess()) {
                                    Log.d(TAG, "刷脸成功! " + "liveRate=" + wbFaceVerifyResult.getLiveRate()
                                            + "; similarity=" + wbFaceVerifyResult.getSimilarity());
                                    Map result = new HashMap();
                                    result.put("code", "0");
                                    channel.invokeMethod("onCertifyResult",result);
                                } else {
                                    WbFaceError wbFaceError = wbFaceVerifyResult.getError();
                                    if (wbFaceError != null) {
                                        Log.d(TAG, "刷脸失败！" + "domain=" + wbFaceError.getDomain()
                                                + " ;code= " + wbFaceError.getCode()
                                                + " ;desc=" + wbFaceError.getDesc()
                                                + ";reason=" + wbFaceError.getReason());

                                        if (wbFaceError.getDomain().equals("WBFaceErrorDomainNativeProcess")) {
                                            Map result = new HashMap();
                                            result.put("code", wbFaceError.getDesc());
                                            channel.invokeMethod("onCertifyResult",result);
                                        } else {
                                            Map result = new HashMap();
                                            result.put("code", "刷脸失败！"+wbFaceError.getDesc()+"");
                                            channel.invokeMethod("onCertifyResult",result);
                                        }
                                    } else {
                                        Map result = new HashMap();
                                        result.put("code", "刷脸失败！");
                                        channel.invokeMethod("onCertifyResult",result);
                                    }
                                }
                            } else {
                                Map result = new HashMap();
                                result.put("code", "刷脸失败！");
                                channel.invokeMethod("onCertifyResult",result);
                            }
                        }
                    });
                }

                @Override
                public void onLoginFailed(WbFaceError wbFaceError) {
                    Log.i(TAG,"qcloud onLoginFailed!");
                    if (wbFaceError != null) {
                        Log.d(TAG, "登录失败！" + "domain=" + wbFaceError.getDomain()
                                + " ;code= " + wbFaceError.getCode()
                                + " ;desc=" + wbFaceError.getDesc()
                                + ";reason=" + wbFaceError.getReason());
                        // Parameter errors get their own prefix, so Dart can tell bad input apart
                        // from other login failures.
                        if (wbFaceError.getDomain().equals("WBFaceErrorDomainParams")) {
                            Map result = new HashMap();
                            result.put("code", "传入参数有误！"+wbFaceError.getDesc()+"");
                            channel.invokeMethod("onCertifyResult",result);
                        } else {
                            Map result = new HashMap();
                            result.put("code", "登录刷脸sdk失败！！"+wbFaceError.getDesc()+"");
                            channel.invokeMethod("onCertifyResult",result);
                        }
                    } else {
                        Log.e(TAG,"sdk返回error为空！");
                        Map result = new HashMap();
                        result.put("code", "登录刷脸sdk失败！！");
                        channel.invokeMethod("onCertifyResult",result);

                    }

                }
            });
        }
        else{
            // The RPSDK path needs only "token". The other qcloud arguments are not read here.
            String token = call.argument("token").toString();
            Log.i(TAG,"FlutterAliyunAccountCertifyPlugin ali startCertify");
            // The SDK's code string is forwarded unchanged whatever the audit value, so Dart must
            // read pass or fail from the code itself.
            RPSDK.start(token, mContext, new RPSDK.RPCompletedListener() {
                @Override
                public void onAuditResult(RPSDK.AUDIT audit, String code) {
                    Log.i(TAG, "audit:" + audit + ", code:" + code);
                    if (audit == RPSDK.AUDIT.AUDIT_PASS) {

                    } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {

                    } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {

                    }
                    Map result = new HashMap();
                    result.put("code", code);
                    channel.invokeMethod("onCertifyResult",result);
                }
            });
        }



    }

    /**
     * Reached only through the "startCertifyByNative" method. It ignores "platform" and always
     * uses RPSDK's startVerifyByNative with the "token" argument, reporting results the same way
     * startCertify's RPSDK branch does.
     */
    private void startCertifyByNative(MethodCall call){
        String token = call.argument("token").toString();
        Log.i(TAG,"FlutterAliyunAccountCertifyPlugin startCertifyByNative");
        RPSDK.startVerifyByNative(token,mContext, new RPSDK.RPCompletedListener() {
            @Override
            public void onAuditResult(RPSDK.AUDIT audit, String code) {
                Log.i(TAG, "audit:" + audit + ", code:" + code);
                if (audit == RPSDK.AUDIT.AUDIT_PASS) {

                } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {

                } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {

                }
                Map result = new HashMap();
                result.put("code", code);
                channel.invokeMethod("onCertifyResult",result);
            }
        });
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Assigned here and on reattach after a configuration change, and cleared on detach. The
        // qcloud flow reads it, so that flow needs the plugin attached to an activity first.
        this.activity = binding.getActivity();
    }

    /**
     * Paired with onReattachedToActivityForConfigChanges, which sets the field again from the new
     * binding.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    /**
     * The channel name must match the one used on the Dart side, and this instance becomes its
     * handler.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_aliyun_account_certify");
        channel.setMethodCallHandler(this);
        mContext = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is removed. The channel and context fields keep their values.
        channel.setMethodCallHandler(null);

    }

    /**
     * Only "initializeSDK" completes the Result, with an empty string. Start calls leave it
     * uncompleted and report later through onCertifyResult. Unknown method names get
     * notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        Log.i(TAG,"FlutterAliyunAccountCertifyPlugin onMethodCall");
        switch (call.method) {
            case "initializeSDK": {
                // The qcloud SDK is set up inside startCertify on every call, so this branch does
                // no work and reports success at once.
                if("qcloud".equals(call.argument("platform").toString())){
                    result.success("");
                }else{
                    initSDK();
                    result.success("");
                }
                break;
            }
            case "startCertify":{
                startCertify(call);
                break;
            }
            case "startCertifyByNative":{
                startCertifyByNative(call);
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }
}
