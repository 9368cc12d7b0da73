/*
 * Shows a consent screen that must be accepted before the main activity starts. onCreate sets up
 * the views and the two linked agreement titles, then starts a thread that runs updateLicense.
 * updateLicense reads the bundled agreement1 version and requests agreement1 from the server. If
 * the server answers with success and a version not lower than the bundled one, downloadOther
 * fetches agreement2 and then agreement3, saving each to the private "flutter" directory. Whether
 * a step succeeds or fails, the chain ends in showLicenseUi, which moves to the UI thread to load
 * agreement1 and wire the buttons. The three path fields are the state shared between the download
 * callbacks and the screen.
 */
package com.ixnorix.dalvevex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.havefun.android.R;
import com.ixnorix.plugin.default_plugin.util.ManifestConfig;
import com.ixnorix.plugin.default_plugin.util.PluginInitializer;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class LicenseActivity extends Activity{

    String TAG = "LicenseActivity";
    int licenseVersion = 5;                 //默认版本, 从html文件里面读取
    /**
     * Each agreement path starts at the bundled asset copy. It is replaced by a "file:" path in
     * the private "flutter" directory once that agreement's download is saved. showLicense and
     * openWebView read whatever value the field holds at that moment.
     */
    String agreement1Path = "file:///android_asset/flutter_assets/assets/html/agreement1.html";
    String agreement2Path = "file:///android_asset/flutter_assets/assets/html/agreement2.html";
    String agreement3Path = "file:///android_asset/flutter_assets/assets/html/agreement3.html";
    Button disagreeButton;
    Button agreeButton;
    WebView webView;
    LinearLayout checkLayout;
    CheckBox checkBox;
    TextView checkText;
    Animation checkAnimation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置视图
        setContentView(R.layout.license_layout);

        // 设置状态栏的颜色
        Window window = getWindow();
        //取消系统栏半透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        //设置 content 为全屏（填充到状态栏和导航栏后面）
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        //由应用绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //状态栏和导航栏设为透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        Log.d(TAG, "LicenseActivity onCreate");

        // 获取视图
        webView = findViewById(R.id.webView);
        disagreeButton  = findViewById(R.id.disagreeButton);
        agreeButton  = findViewById(R.id.agreeButton);
        checkLayout  = findViewById(R.id.check_layout);
        checkBox  = findViewById(R.id.check_box);
        checkText  = findViewById(R.id.check_text);
        checkAnimation = AnimationUtils.loadAnimation(this, R.anim.checkbox_shake);

        // 设置 Text
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("我已仔细阅读并了解");
        stringBuilder.append("《用户服务协议》");
        stringBuilder.append("和");
        stringBuilder.append("《隐私政策》");

        // The span offsets count characters of the appended text. The lead-in has 9 characters, so
        // the first title (8 characters, brackets included) covers 9 to 17. "和" sits at 17, and
        // the second title (6 characters) covers 18 to 24. Changing any of the four strings means
        // recounting these numbers.
        int start1 = 9;
        int end1 = start1 + 8;
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWebView("agreement2");
            }
        }, start1, end1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF60C8FF")), start1, end1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        int start2 = 18;
        int end2 = start2 + 6;
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWebView("agreement3");
            }
        }, start2, end2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF60C8FF")), start2, end2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is what makes the ClickableSpans react to taps; without it the
        // coloured text would not be clickable.
        checkText.setMovementMethod(LinkMovementMethod.getInstance());
        checkText.setText(stringBuilder);

        //获取服务器协议内容
        new Thread(new Runnable() {
            @Override
            public void run() {
                // updateLicense reads an asset and enqueues network calls, so it runs off the UI
                // thread. license_layout is only set visible once the chain reaches showLicenseUi.
                updateLicense();
            }
        }).start();

    }

    /**
     * Fetches one secondary agreement and points the matching path field at the saved copy. Any
     * name other than "agreement2" takes the agreement3 branch. A response for agreement2 starts
     * the agreement3 download, and any result for agreement3 ends in showLicenseUi. A network
     * failure or exception skips the rest of the chain and shows the screen with the paths set so
     * far.
     */
    void downloadOther(String licenseFileName){
        final String url = getAgreementUrl(licenseFileName);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    showLicenseUi();
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    try
                    {
                        // The body is read before the status is checked. An error response's body
                        // is still read, but it is never written, because the && stops at the
                        // failed status.
                        String responseString = response.body().string();
                        boolean ok = response.isSuccessful() && writeTxtToFile(responseString, getDir("flutter", MODE_PRIVATE).getAbsolutePath(), licenseFileName+".html");
                        if("agreement2".equals(licenseFileName)) {
                            // The path switches to the saved copy only when the server answered
                            // with success and the write succeeded; otherwise the bundled asset
                            // stays in use.
                            if(ok) agreement2Path = "file:"+getDir("flutter", MODE_PRIVATE).getAbsolutePath()+File.separator+licenseFileName+".html";
                            downloadOther("agreement3");
                        }
                        else {
                            if(ok) agreement3Path = "file:"+getDir("flutter", MODE_PRIVATE).getAbsolutePath()+File.separator+licenseFileName+".html";
                            showLicenseUi();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        showLicenseUi();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showLicenseUi();
        }
    }

    String getAgreementUrl(String filename){
        String packageName = getPackageName();
        return "https://api."+ManifestConfig.getValue(getApplicationContext(), "MAIN_DOMAIN")+"/help/"+filename+"?package="+packageName;
    }

    // 在WebViewActivity中打开协议
    private void openWebView(String url) {
        Log.d(TAG, "shouldOverrideUrlLoading, url: "+url);
        // The argument is either a bare name from a span tap or a full URL from a link tapped
        // inside the agreement1 page.
        String urlpath = url;
        String title = "";
        // agreement3 is tested first, so a URL containing both names opens the privacy policy.
        // Example: a link ending in "agreement2.html" opens agreement2Path titled "用户服务协议". A link
        // with neither name is passed on unchanged with an empty title.
        if(url!=null && url.contains("agreement3")) {urlpath = agreement3Path; title="隐私政策";}
        else if(url!=null && url.contains("agreement2")) {urlpath = agreement2Path; title="用户服务协议";}
        Intent intent = new Intent(LicenseActivity.this, WebViewActivity.class);
        intent.putExtra("url", urlpath);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    // 创建目录及其中的文件
    private File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The File is returned even if createNewFile failed. It is null only when the constructor
        // itself threw.
        return file;
    }

    // 目录不存在时创建
    private void makeRootDirectory(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last directory level. Failures are logged, not thrown.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e);
        }
    }

    // 从协议中找到版本号
    private int parseVersionFromLicenseContent(String content)
    {
        // Only the first line is examined. If it contains "version=", every digit on that line is
        // joined into one number: "<!-- version=7 -->" gives 7, and "version=1.2" gives 12.
        // Content with no newline, or without "version=" on its first line, gives 0. A first line
        // with "version=" but no digits makes parseInt throw NumberFormatException, which is
        // handled by the callers' catch blocks.
        int version = 0;
        if(content!=null && content.contains("\n")){
            String versionString = content.substring(0, content.indexOf("\n"));
            if(versionString.contains("version=")){
                String versionNumOnly = versionString.replaceAll("[^0-9]", "");
                version = Integer.parseInt(versionNumOnly);
            }
        }
        return version;
    }

    // 协议写入指定的文件
    private boolean writeTxtToFile(String strcontent, String filePath, String fileName) {
        // Returns true only when the whole content was written. Any exception is printed and
        // turned into false, which leaves the caller's path field on its previous value.
        makeFilePath(filePath, fileName);
        String strFilePath = filePath + File.separator+fileName;
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // In "rwd" mode each write reaches storage before returning. getBytes uses the
            // platform default charset. The file is cut to the new content, so nothing of a longer
            // earlier copy remains.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.setLength(0);
                raf.write(strcontent.getBytes());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 显示协议UI界面
    void showLicense(){

        Log.d(TAG, "showLicense, agreement1Path: "+agreement1Path);
        Log.d(TAG, "showLicense, agreement2Path: "+agreement2Path);
        Log.d(TAG, "showLicense, agreement3Path: "+agreement3Path);
        findViewById(R.id.license_layout).setVisibility(View.VISIBLE);
        // Returning true stops the WebView from following links itself, so every link tapped in
        // agreement1 opens in WebViewActivity instead.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openWebView(url);
                return true;
            }
        });
        webView.loadUrl(agreement1Path);

        // Declining only closes this screen. Nothing is stored, so the consent screen can appear
        // again on a later start.
        disagreeButton.setOnClickListener(v -> finish());
        agreeButton.setOnClickListener(v -> {
            // Agreeing is blocked until the checkbox is ticked. The toast and the shake animation
            // point the user at the checkbox row.
            if (!checkBox.isChecked()) {
                Toast toast = Toast.makeText(LicenseActivity.this, "请先阅读用户服务协议和隐私政策，勾选后再同意", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);  //居中显示
                toast.show();
                checkLayout.startAnimation(checkAnimation);
                return;
            }

            //写入是否同意协议状态
            SharedPreferences sharedPreferences = getSharedPreferences("android_license", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("has_agree_license", true);
            editor.apply();
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editString = sharedPrefs.edit();
            // The version is stored as a string, for example "7", not as an int.
            editString.putString("flutter.userlicense.version", ""+licenseVersion);
            editString.apply();
            //同意协议后开始初始化
            new CrashHandler(getApplicationContext());
            String bugly_appid = ManifestConfig.getValue(getApplicationContext(), "BUGLY_APPID");
            CrashReport.initCrashReport(getApplicationContext(), bugly_appid, false); //配置bugly
            PluginInitializer pluginInitializer = new PluginInitializer();
            pluginInitializer.init(getApplicationContext());
            Log.d(TAG, "start main");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            // finish() removes this screen from the back stack, so Back from MainActivity does not
            // return to it.
            finish();
        });
    }

    void showLicenseUi()
    {
        // OkHttp delivers callbacks on its own worker threads, and views may only be touched on
        // the UI thread, so showLicense is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                showLicense();
            }
        });
    }

    //下载最新协议
    void updateLicense(){
        Log.d(TAG, "updateLicense");
        //从html文件中获取版本号
        try {
            // The whole bundled agreement1 is read only to get its version. If reading fails, the
            // version falls back to 5; an asset that reads fine but has no version line sets it to
            // 0.
            InputStream inputReader = getAssets().open("flutter_assets/assets/html/agreement1.html");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputReader.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            String htmlContent = outputStream.toString();
            inputReader.close();
            licenseVersion = parseVersionFromLicenseContent(htmlContent);
        } catch (Exception e) {
            e.printStackTrace();
            licenseVersion = 5;
        }

        final String url = getAgreementUrl("agreement1");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        //异步get请求，加入请求队列，请求完成调用回调方法
        try {
            // enqueue returns at once, and the callback runs later on an OkHttp thread. The outer
            // catch only covers failures while building or enqueuing the call.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    showLicenseUi();
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    try
                    {
                        String responseString = response.body().string();
                        //获取服务器版本号
                        int serverLicenseVersion = parseVersionFromLicenseContent(responseString);
                        Log.d(TAG, "serverLicenseVersion: "+serverLicenseVersion + ", licenseVersion: "+licenseVersion);
                        // An error answer or a strictly lower server version keeps the bundled
                        // files; an equal version still downloads and replaces them. agreement2 and
                        // agreement3 are fetched without any version check.
                        if(!response.isSuccessful() || serverLicenseVersion<licenseVersion){
                            showLicenseUi();
                            return;
                        }
                        // From here on, the server's version is the one stored when the user
                        // agrees.
                        licenseVersion = serverLicenseVersion;
                        boolean ok = writeTxtToFile(responseString, getDir("flutter", MODE_PRIVATE).getAbsolutePath(), "agreement1.html");
                        // If the write fails, agreement1Path stays on the asset while
                        // licenseVersion already holds the server version. The chain still moves
                        // on to agreement2.
                        if(ok) agreement1Path = "file:"+getDir("flutter", MODE_PRIVATE).getAbsolutePath()+File.separator+"agreement1.html";
                        downloadOther("agreement2");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        showLicenseUi();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showLicenseUi();
        }
    }
}
