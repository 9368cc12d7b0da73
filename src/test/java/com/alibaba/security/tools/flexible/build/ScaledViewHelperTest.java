package com.alibaba.security.tools.flexible.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaledViewHelperTest {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    @Test
    public void scalesTreeToScreenWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The default screen is 320px wide: 320 / 750 = 0.43.
        assertEquals(320, activity.getResources().getDisplayMetrics().widthPixels);
        LinearLayout root = new LinearLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH, WRAP));
        TextView text = new TextView(activity);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        text.setPadding(10, 0, 20, 30);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, WRAP);
        params.setMargins(5, 0, 200, -20);
        root.addView(text, params);

        new ScaledViewHelper<>(root, activity).scaleViewTree(new ContextWrapper(activity), root);

        assertEquals(MATCH, root.getLayoutParams().width);
        assertEquals(WRAP, root.getLayoutParams().height);
        assertEquals(43, params.width);
        assertEquals(WRAP, params.height);
        assertEquals(4, text.getPaddingLeft());
        assertEquals(0, text.getPaddingTop());
        assertEquals(8, text.getPaddingRight());
        assertEquals(12, text.getPaddingBottom());
        assertEquals(2, params.leftMargin);
        assertEquals(0, params.topMargin);
        assertEquals(86, params.rightMargin);
        assertEquals(-8, params.bottomMargin);
        assertEquals(28 * 0.43f * ScreenAdapter.INSTANCE.fontScale, text.getTextSize(), 0.01f);
    }

    @Test
    public void textInScaledUnitsTakesFontScaleOnce() {
        RuntimeEnvironment.setFontScale(1.5f);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        float size = text.getTextSize();
        ScreenAdapter.INSTANCE.getWidthRatio(activity);
        ScreenAdapter.INSTANCE.fontScale = 1.5f;
        try {
            new ScaledViewHelper<>(text, activity).scaleViewTree(activity, text);
        } finally {
            ScreenAdapter.INSTANCE.fontScale = 1f;
        }
        assertEquals(size * 0.43f, text.getTextSize(), 0.01f);
    }

    @Test
    public void setsContentThroughWrappersOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setPadding(100, 0, 0, 0);
        ScaledViewHelper<Activity> helper = new ScaledViewHelper<>(activity, activity);

        helper.setContentViewScaled(new ContextWrapper(new ContextWrapper(activity)), content);

        assertSame(content, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(43, content.getPaddingLeft());
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> helper.setContentViewScaled(RuntimeEnvironment.getApplication(), content));
        assertEquals("Context is not an Activity, can't set content view", e.getMessage());
    }
}
