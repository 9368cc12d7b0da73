package com.ixnorix.onekey;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnorix.dalvevex.android.WebViewActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseDialog extends Activity {

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations suppresses the closing transition on every finish,
        // including those from both buttons.
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //锁定竖屏
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
        }
        setContentView(R.layout.dialog_license);
        String licenseJson = getIntent().getStringExtra("license_json");
        // Without this extra, the reported code is 1000.
        int loginCode = getIntent().getIntExtra("login_code", 1000);
        String loginMessage = getIntent().getStringExtra("login_message");

        setContent(licenseJson);
        TextView positiveBtn = findViewById(R.id.btn_positive);
        TextView passiveBtn = findViewById(R.id.btn_passive);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog finishes before the callback runs, and reset is called even when no
                // callback is set.
                finish();
                OneKeyLoginManager.LoginCallback callback = OneKeyLoginManager.getInstance().getLoginCallback();
                if (null != callback) {
                    callback.onLoginResult(loginCode, loginMessage);
                }
                OneKeyLoginManager.getInstance().reset();
            }
        });

        passiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private SpannableString buildSpanItem(String name, String url) {

        // The span covers the name plus both brackets, so its end is name.length()+2, e.g. a
        // five-character name gives a seven-character span.
        SpannableString spannableString = new SpannableString(
                "《" + name + "》");
        spannableString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (widget instanceof TextView) {
                            ((TextView) widget).setHighlightColor(
                                    Color.TRANSPARENT);
                        }
                        Intent intent = new Intent(LicenseDialog.this,
                                WebViewActivity.class);
                        // Sends the same two extras, url and title, that WebViewActivity reads.
                        intent.putExtra("url", url);
                        intent.putExtra("title", name);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Link text is drawn in the paint's link colour without underline; the
                        // ForegroundColorSpan below also colours the same range.
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                },
                0,
                name.length()+2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF60C8FF")), 0, name.length()+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }



    public void setContent(String licenseJson){
        // Absent or empty JSON leaves the content text as the layout defines it.
        if(licenseJson == null || licenseJson.isEmpty()){
            return;
        }
        Gson gson = new Gson();
        // Gson gets the raw ArrayList class, so elements are built as Gson parses untyped JSON;
        // each one is then used as a map keyed by protocolName and protocolUrl.
        List<Map<String,String>> protocols = gson.fromJson(licenseJson, new ArrayList<Map<String,String>>().getClass());
        if(protocols == null || protocols.isEmpty()) return;

        SpannableStringBuilder contentSpan = new SpannableStringBuilder();
        contentSpan.append("我已阅读并同意");
        for(int i = 0; i < protocols.size(); i++) {
            Map<String,String> protocol = protocols.get(i);
            //每个条目由一个clickableSpan 和前后连接符 + 字符串组成
            contentSpan.append(buildSpanItem(protocol.get("protocolName"),
                    protocol.get("protocolUrl")));

            // Separators follow each name: "和" ("and") after the second-to-last, "、" after earlier
            // ones, none after the last; three protocols give 《A》、《B》和《C》.
            if(i == protocols.size()-2){
                contentSpan.append("和");
            }
            else if(i != protocols.size()-1){
                contentSpan.append("、");
            }
        }
        TextView textView = findViewById(R.id.tv_content);
        if(textView != null){
            textView.setHighlightColor(Color.TRANSPARENT);
            // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent
            // highlight hides the selection colour while one is pressed.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(contentSpan);
        }
    }

}
