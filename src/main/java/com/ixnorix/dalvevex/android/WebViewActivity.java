/*
 * Shows one web page under a title. The "url" and "title" extras of the starting intent fill the
 * layout's title text and its WebView, which loads the url with no other settings changed here.
 */
package com.ixnorix.dalvevex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.havefun.android.R;

public class WebViewActivity extends Activity {
    TextView textView;
    WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title= intent.getStringExtra("title");
        Log.d("WebViewActivity", "WebViewActivity onCreate, url: " + url + ", title: " + title);
        textView = findViewById(R.id.webView_title);
        textView.setText(title);
        webView = findViewById(R.id.webView_content);
        webView.loadUrl(url);

    }
}
