// The Android host's part (not a test): starts the app in Robolectric as the launcher does -
// SplashActivity, then each activity it starts - and prints what each screen shows: its texts and
// buttons, and the page a WebView loads. On the consent screen it ticks the box and agrees, as a
// user would, then starts the app a second time. Run by `mvn -B -Pstart test`.
package com.havefun.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.havefun.android.R;
import com.ixnorix.dalvevex.android.MainActivity;
import com.ixnorix.dalvevex.android.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("== first start ==");
        Activity last = launch();
        System.out.println("-- the user ticks the box and agrees --");
        ((CheckBox) last.findViewById(R.id.check_box)).setChecked(true);
        last.findViewById(R.id.agreeButton).performClick();
        follow(last);
        System.out.println("== second start ==");
        launch();
    }

    private static Activity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(splash);
        return follow(splash);
    }

    /** Starts each activity that the given one started, as the system would, and shows it. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity from) throws Exception {
        Activity current = from;
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(type, next).setup().get();
            settle(current);
            show(current);
        }
        return current;
    }

    /** Lets background work (the agreement download) finish and post back to the main thread. */
    private static void settle(Activity activity) throws InterruptedException {
        View license = activity.findViewById(R.id.license_layout);
        for (int i = 0; i < 200 && license != null && license.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity activity) {
        System.out.println("[" + activity.getClass().getSimpleName() + "]"
                + (activity.isFinishing() ? " (finishing)" : ""));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        print(activity.getWindow().getDecorView(), "  ");
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            System.out.println("  Flutter UI; the Dart side's channels: "
                    + main.getFlutterEngine().getDartExecutor().channels());
            System.out.println("  deep link: " + main.getIntent().getData() + ", referrer: " + main.mStartFrom);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView loads " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            String checked = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + checked + ": " + text.getText());
        } else if (view instanceof CheckBox) {
            System.out.println(indent + "CheckBox " + (((CheckBox) view).isChecked() ? "[x]" : "[ ]"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
