/*
 * Hosts the Flutter UI and first rewrites the incoming intent so its data URI carries extra app
 * data. handleIntent runs at creation and on every new intent, always ahead of the superclass
 * call. If the data URI uses the custom scheme, the appData value from the options JSON is
 * appended to it. Otherwise, an intent with extras gets a conversation-list URI built from its
 * appData extra. After creation the activity stores the referrer, read by reflection, in
 * mStartFrom, and clears the window background and status bar colour.
 */
package com.ixnorix.dalvevex.android;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity {
  private static final String TAG = MainActivity.class.getSimpleName();

  private MethodChannel.Result mGetDeviceIdResult;
  public String mStartFrom = "";

  /**
   * Handle rong open other app rong://onekeyregister, add appdata to intent
   *
   * @param intent
   */
  private void handleIntent(Intent intent) {
    Log.i(TAG, " handleIntent, data: " + intent.getData());
    // The scheme is compared only when data is non-null; data with any other scheme falls through
    // to the extras branch.
    if (intent.getData() != null && intent.getData().getScheme().equals("rong")) {
      String options = intent.getStringExtra("options");
      Log.i(TAG, " handleIntent, options: " + options);
      if (options != null && !options.isEmpty()) {
        try {
          JSONObject optionsJsonObject = new JSONObject(options);
          if (optionsJsonObject.has("appData")) {
            String appData = optionsJsonObject.getString("appData");
            Log.i(TAG, " handleIntent, appData: " + appData);
            intent.setData(Uri.parse(intent.getData().toString() + "&" + appData));
            setIntent(intent);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (intent.getExtras() != null) {
      String appData = intent.getExtras().getString("appData", "");
      if (appData != null && !appData.isEmpty()) {
        Log.i(TAG, " handleIntent, appData: " + appData);
        try {
          String packageName = this.getPackageName();
          // The extras-only intent becomes a VIEW intent whose URI uses this app's package name as
          // host and ends with appData, e.g. appData id=5 gives
          // ...conversationlist?isFromPush=true&id=5.
          intent.setAction("android.intent.action.VIEW");
          intent.setData(
                  Uri.parse(
                          "rong://"
                                  + packageName
                                  + "/conversationlist?isFromPush=true&"
                                  + appData));
          setIntent(intent);
        } catch (Exception e) {
        }
      }
    }
  }

  //反射获取引荐来源方法
  private String reflectGetReferrer() {
    try {
      // 获取Activity的Class对象
      Class<?> activityClass = Class.forName("android.app.Activity");
      // 获取Activity的mReferrer字段
      Field referrer = activityClass.getDeclaredField("mReferrer");
      referrer.setAccessible(true);
      // Reads the private referrer field declared on android.app.Activity; any failure, including
      // a missing field, is logged and yields an empty string.
      return (String) referrer.get(this);
    } catch (Throwable e) {
      Log.e(TAG, e.toString());
      return "";
    }
  }

  private void viewUrl(String url){
    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    browserIntent.setData(Uri.parse(url));
    startActivity(browserIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = this.getIntent();
    Log.i(TAG, " onCreate");
    // Called before super.onCreate, so setIntent has already replaced the intent when the
    // superclass's onCreate runs.
    handleIntent(intent);

    super.onCreate(savedInstanceState);

    mStartFrom = reflectGetReferrer();
    //设置属性，背景和状态栏颜色
    getWindow().getDecorView().setBackground(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Applies the same rewriting to intents delivered to an existing instance, again before the
    // superclass handles them.
    handleIntent(intent);
    super.onNewIntent(intent);
    Log.i(TAG, " onNewIntent");
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
