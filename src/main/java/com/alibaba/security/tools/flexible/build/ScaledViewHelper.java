package com.alibaba.security.tools.flexible.build;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.math.BigDecimal;

/**
 * Helper class for view tree scaling on target widget.
 *
 * @param <T> Scale target widget type.
 */
public class ScaledViewHelper<T> {
    public Context context;
    // View tree scaling switch.
    public boolean enabled = false;

    /**
     * Create a scaled view helper.
     *
     * @param target  target container.
     * @param context context.
     */
    public ScaledViewHelper(T target, Context context) {
        this.context = context;
        this.enabled = true;
    }

    /**
     * Create a scaled view helper.
     *
     * @param target  target container.
     * @param context context.
     * @param enabled scaling switch.
     */
    public ScaledViewHelper(T target, Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }

    /**
     * Depth-first: each view passes through every handler in list order, then its children are
     * scaled recursively. Running this twice on the same tree scales it twice.
     */
    public final View scaleViewTree(Context context, View target) {
        // This is recomputed for every view, but the cached metrics make it the same value across
        // the tree.
        BigDecimal percent = ScreenAdapter.INSTANCE.getWidthRatio(context);
        for (ScaleHandler handler : ScreenAdapter.INSTANCE.getHandlers()) {
            handler.scaleView(target, percent);
        }
        boolean isViewGroup = target instanceof ViewGroup;
        if (isViewGroup) {
            ViewGroup targetGroup = (ViewGroup) target;
            for (int i = 0; i < targetGroup.getChildCount(); i++) {
                View targetChild = targetGroup.getChildAt(i);
                scaleViewTree(context, targetChild);
            }
        }
        return target;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. If the chain ends without one, it
     * throws IllegalStateException. The tree is scaled before it is set as the content view.
     */
    public final void setContentViewScaled(Context context, View contentView) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View targetView = scaleViewTree(activity, contentView);
            activity.setContentView(targetView);
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            setContentViewScaled(baseContext, contentView);
        } else {
            throw new IllegalStateException("Context is not an Activity, can't set content view");
        }
    }
}
