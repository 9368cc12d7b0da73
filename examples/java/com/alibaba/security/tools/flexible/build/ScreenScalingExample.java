/*
 * Builds a Robolectric activity and lays out one text view in raw pixels: a 600x90 size, 30/20
 * padding, a 75 left margin and 36px text. It prints those values, then hands the root to
 * ScaledViewHelper.setContentViewScaled. It prints the screen width, the ScreenAdapter width ratio
 * and the same values again to show the change.
 */
package com.alibaba.security.tools.flexible.build;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scales a view laid out for the 750px-wide design to the screen and sets it as content. */
@RunWith(RobolectricTestRunner.class)
public class ScreenScalingExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText("Title");
        // COMPLEX_UNIT_PX keeps 36 as raw pixels, so the first print reports 36 rather than a
        // density-converted size.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
        title.setPadding(30, 20, 30, 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(600, 90);
        params.leftMargin = 75;
        root.addView(title, params);
        print("design", title);
        // print reads the same title and params objects afterwards, so any change written into
        // them during this call shows up in the "scaled" line.
        new ScaledViewHelper<>(activity, activity).setContentViewScaled(activity, root);
        System.out.println("[scaling] screen width " + activity.getResources().getDisplayMetrics().widthPixels
                + "px, ratio " + ScreenAdapter.INSTANCE.getWidthRatio(activity));
        print("scaled", title);
    }

    private static void print(String label, TextView view) {
        // The cast holds because title was added to root with LinearLayout.LayoutParams.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
        System.out.println("[scaling] " + label + ": " + p.width + "x" + p.height + "px, padding "
                + view.getPaddingLeft() + "/" + view.getPaddingTop() + "px, margin " + p.leftMargin
                + "px, text " + view.getTextSize() + "px");
    }
}
