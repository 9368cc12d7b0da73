package com.ixnorix.dalvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void rongAndPushIntentsBecomeDeepLinks() {
        // The manifest must route a VIEW, BROWSABLE rong link to MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.havefun.android/onekeyregister?a=1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // appData "room=7" is added to the existing query: ?a=1 becomes ?a=1&room=7.
        Intent rong = intent().setData(Uri.parse("rong://com.havefun.android/onekeyregister?a=1"))
                .putExtra("options", "{\"appData\":\"room=7\"}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, rong).setup();
        assertEquals("rong://com.havefun.android/onekeyregister?a=1&room=7",
                controller.get().getIntent().getData().toString());
        assertEquals("referrer", controller.get().mStartFrom); // the referrer Robolectric starts with

        // The pushed intent has no data; its appData "targetId=9" follows isFromPush=true in the
        // conversationlist link, and the action becomes VIEW.
        controller.newIntent(intent().putExtra("appData", "targetId=9"));
        Intent pushed = controller.get().getIntent();
        assertEquals(Intent.ACTION_VIEW, pushed.getAction());
        assertEquals("rong://com.havefun.android/conversationlist?isFromPush=true&targetId=9",
                pushed.getData().toString());
    }

    @Test
    public void malformedOptionsLeaveTheIntent() {
        // Options that do not parse as JSON leave the data exactly as given.
        Intent rong = intent().setData(Uri.parse("rong://x/y?a=1")).putExtra("options", "not json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, rong).setup().get();
        assertEquals("rong://x/y?a=1", activity.getIntent().getData().toString());
    }

    @Test
    public void attachesRegisteredPluginsAndDetachesThemOnDestroy() {
        // One channel per plugin; each must have a handler after setup and none after destroy.
        String[] channels = {"flutter_dalvevex_player", "starify_video", "plugins.zego.im/flutter_zego_avatar", "flutter_aliyun_account_certify"};
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent()).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        for (String channel : channels) assertTrue(channel, dart.hasHandler(channel));
        controller.destroy();
        for (String channel : channels) assertFalse(channel, dart.hasHandler(channel));
    }
}
