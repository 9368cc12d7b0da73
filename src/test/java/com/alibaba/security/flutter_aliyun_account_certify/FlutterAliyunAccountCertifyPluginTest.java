/*
 * Drives the certification plugin's method channel from a MainActivity built by Robolectric, then
 * checks each direct reply and each onCertifyResult call sent back on the channel. A fresh
 * activity and its engine's Dart executor are built before each test. The tests cover three
 * things: initializeSDK and unknown methods, the qcloud input check followed by the licence step,
 * and the aliyun path forwarding the code it gets back.
 */
package com.alibaba.security.flutter_aliyun_account_certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnorix.dalvevex.android.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class FlutterAliyunAccountCertifyPluginTest {
    private static final String CHANNEL = "flutter_aliyun_account_certify";
    private DartExecutor dart;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** Sends one call and returns the codes of the onCertifyResult calls that followed it. */
    private List<Object> certify(String method, Map<String, Object> args) {
        // before marks how many channel calls already exist, so the sublist below holds only the
        // calls this one caused.
        int before = dart.invocations(CHANNEL).size();
        dart.callMethod(CHANNEL, method, args);
        // Callbacks posted to the main looper run only when Robolectric idles it; without this
        // step the code list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> codes = new ArrayList<>();
        for (MethodCall call : dart.invocations(CHANNEL).subList(before, dart.invocations(CHANNEL).size())) {
            assertEquals("onCertifyResult", call.method);
            codes.add(call.argument("code"));
        }
        return codes;
    }

    private static Map<String, Object> args(String platform, String... pairs) {
        Map<String, Object> args = new HashMap<>();
        args.put("platform", platform);
        // pairs is read as key, value, key, value: args("aliyun", "token", "t1") gives
        // {platform=aliyun, token=t1}.
        for (int i = 0; i < pairs.length; i += 2) args.put(pairs[i], pairs[i + 1]);
        return args;
    }

    @Test
    public void initializeAnswersEmptyAndUnknownIsNotImplemented() {
        assertEquals("", dart.callMethod(CHANNEL, "initializeSDK", args("qcloud")).value);
        assertEquals("", dart.callMethod(CHANNEL, "initializeSDK", args("aliyun")).value);
        assertTrue(dart.callMethod(CHANNEL, "nope", args("aliyun")).notImplemented);
    }

    @Test
    public void qcloudChecksInputThenLicenceRefusesLogin() {
        String[] full = {"userId", "u1", "nonce", "n1", "appId", "a1", "orderNo", "o1",
                "token", "s1", "licence", "lic", "faceId", "f1"};
        // Starts from the full qcloud input and blanks only nonce, so the first expected code
        // comes from the nonce check alone.
        Map<String, Object> emptyNonce = args("qcloud", full);
        emptyNonce.put("nonce", "");
        assertEquals(List.of("传入参数有误！nonce is missing or empty"), certify("startCertify", emptyNonce));
        assertEquals(List.of("登录刷脸sdk失败！！licence refused"), certify("startCertify", args("qcloud", full)));
    }

    @Test
    public void aliyunForwardsTheSdkCode() {
        // initializeSDK runs first; the token t1 and an empty token then each expect exactly one
        // result call, each with its own code.
        dart.callMethod(CHANNEL, "initializeSDK", args("aliyun"));
        assertEquals(List.of("TOKEN_NOT_VERIFIED_NO_SERVER"), certify("startCertify", args("aliyun", "token", "t1")));
        assertEquals(List.of("TOKEN_EMPTY"), certify("startCertifyByNative", args("aliyun", "token", "")));
    }
}
