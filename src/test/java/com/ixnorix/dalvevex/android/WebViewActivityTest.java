/*
 * Checks that WebViewActivity shows its "title" extra in the title view and loads its "url" extra
 * unchanged into the content WebView.
 */
package com.ixnorix.dalvevex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.havefun.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void showsTitleAndLoadsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "file:///android_asset/flutter_assets/assets/html/agreement3.html")
                .putExtra("title", "隐私政策");
        // setup runs create, start and resume, so both views are filled before the checks.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.webView_title)).getText().toString());
        assertEquals("file:///android_asset/flutter_assets/assets/html/agreement3.html",
                shadowOf((WebView) activity.findViewById(R.id.webView_content)).getLastLoadedUrl());
    }
}
