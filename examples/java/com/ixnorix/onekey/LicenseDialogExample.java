/*
 * Registers a printing login callback on OneKeyLoginManager and opens LicenseDialog with a
 * two-entry protocol JSON plus login code and message extras. It prints the dialog text, clicks
 * the second link and prints the page it starts, then clicks the positive button and reports
 * whether the dialog finishes. A second dialog with an empty list shows the content text when
 * there are no protocols.
 */
package com.ixnorix.onekey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the one-key login flow's part: registers its callback, starts the consent dialog, agrees. */
@RunWith(RobolectricTestRunner.class)
public class LicenseDialogExample {
    /**
     * Robolectric records the started intent instead of launching it, and getNextStartedActivity
     * hands that intent to buildActivity, so the built dialog sees these extras; setup runs it
     * through create, start and resume.
     */
    private static LicenseDialog start(String licenseJson) {
        Application app = RuntimeEnvironment.getApplication();
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK; Android
        // throws without it.
        app.startActivity(new Intent(app, LicenseDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("license_json", licenseJson)
                .putExtra("login_code", 1022)
                .putExtra("login_message", "one-key login token ready"));
        return Robolectric.buildActivity(LicenseDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void run() {
        OneKeyLoginManager.getInstance().setLoginCallback((code, message) ->
                System.out.println("[onekey] callback: code " + code + ", message " + message));
        LicenseDialog dialog = start("[{\"protocolName\":\"用户协议\",\"protocolUrl\":\"https://example.com/user\"},"
                + "{\"protocolName\":\"隐私政策\",\"protocolUrl\":\"https://example.com/privacy\"}]");
        TextView content = dialog.findViewById(R.id.tv_content);
        System.out.println("[onekey] dialog shows: " + content.getText());

        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Index 1 needs at least two clickable spans in the content text; with fewer, this throws.
        links[1].onClick(content);
        // The intent the click started, read for its url and title extras; if nothing was started
        // this is null and the next line throws.
        Intent page = shadowOf(dialog).getNextStartedActivity();
        System.out.println("[onekey] link opens " + page.getComponent().getShortClassName() + ": url "
                + page.getStringExtra("url") + ", title " + page.getStringExtra("title"));

        // Runs the button's click listener; anything the registered callback prints appears before
        // the isFinishing line.
        dialog.findViewById(R.id.btn_positive).performClick();
        System.out.println("[onekey] after agreeing the dialog is closing: " + dialog.isFinishing());

        // A separate dialog instance, so the first one's state does not affect what this one
        // shows.
        LicenseDialog plain = start("[]");
        System.out.println("[onekey] with license_json [] it shows the layout's text: "
                + plain.<TextView>findViewById(R.id.tv_content).getText());
    }
}
