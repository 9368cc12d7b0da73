/*
 * Tests LicenseDialog, which reads a license_json extra listing protocol names and URLs. The
 * content text joins the names into one sentence with one clickable span per name, and each span
 * opens WebViewActivity with that protocol's URL and name. The positive button delivers a single
 * result to OneKeyLoginManager's callback and clears it; the passive button only closes. A null or
 * empty JSON leaves the layout's own text.
 */
package com.ixnorix.onekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ixnorix.dalvevex.android.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseDialogTest {
    private static final String JSON = "[{\"protocolName\":\"A\",\"protocolUrl\":\"https://a.example\"},"
            + "{\"protocolName\":\"B\",\"protocolUrl\":\"https://b.example\"},"
            + "{\"protocolName\":\"C\",\"protocolUrl\":\"https://c.example\"}]";

    private static LicenseDialog start(Intent intent) {
        return Robolectric.buildActivity(LicenseDialog.class, intent).setup().get();
    }

    private static Intent intent(String json) {
        return new Intent().putExtra("license_json", json);
    }

    @Test
    public void linksOpenTheProtocolPage() {
        LicenseDialog dialog = start(intent(JSON));
        TextView content = dialog.findViewById(R.id.tv_content);
        assertEquals("我已阅读并同意《A》、《B》和《C》", content.getText().toString());
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        // Each span covers the name together with its 《》 marks.
        assertEquals("《B》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        links[1].onClick(content);
        Intent page = shadowOf(dialog).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://b.example", page.getStringExtra("url"));
        assertEquals("B", page.getStringExtra("title"));
    }

    @Test
    public void buttonsCloseAndOnlyPositiveDeliversOnce() {
        List<String> got = new ArrayList<>();
        // The callback records each delivery as "code message".
        OneKeyLoginManager.getInstance().setLoginCallback((code, message) -> got.add(code + " " + message));
        // Passive button with code 1022: closes and delivers nothing.
        LicenseDialog passive = start(intent(JSON).putExtra("login_code", 1022).putExtra("login_message", "m"));
        passive.findViewById(R.id.btn_passive).performClick();
        assertTrue(passive.isFinishing());
        assertTrue(got.isEmpty());

        LicenseDialog positive = start(intent(JSON).putExtra("login_message", "ok"));
        positive.findViewById(R.id.btn_positive).performClick();
        assertTrue(positive.isFinishing());
        assertEquals(List.of("1000 ok"), got);
        assertNull(OneKeyLoginManager.getInstance().getLoginCallback());

        // With the callback gone, a further positive click adds nothing, so got keeps one entry.
        LicenseDialog again = start(intent(JSON));
        again.findViewById(R.id.btn_positive).performClick();
        assertTrue(again.isFinishing());
        assertEquals(1, got.size());
    }

    @Test
    public void noJsonKeepsLayoutText() {
        // Both a null and an empty JSON extra keep the layout's text.
        String layoutText = start(intent(null)).<TextView>findViewById(R.id.tv_content).getText().toString();
        assertEquals("我已阅读并同意服务协议", layoutText);
        assertEquals(layoutText, start(intent("")).<TextView>findViewById(R.id.tv_content).getText().toString());
    }
}
