package com.alibaba.security.tools.flexible.build;

import android.content.Context;
import android.util.DisplayMetrics;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that scales design sizes, laid out against a width of designWidth (750), to the actual
 * screen width through the registered handlers.
 */
public class ScreenAdapter {

    //window dimensions information
    public static DisplayMetrics displayMetrics;
    //system font scale.
    public float fontScale = 1f;
    //scale handlers collection.
    public final static LinkedList<ScaleHandler> handlers = new LinkedList<>();
    //shared instance.
    public static final ScreenAdapter INSTANCE=new ScreenAdapter();
    // default handlers.
    public static final ScaleHandler dimensionHandler = new DimensionScaleHandler();
    public static final ScaleHandler paddingHandler = new PaddingScaleHandler();
    public static final ScaleHandler textSizeHandler = new TextSizeScaleHandler();
    public static final ScaleHandler fallbackHandler = new FallbackScaleHandler();

    // design standard width of layout.
    public int designWidth = 750;

    static {
        // Static initializers run in textual order, so the handlers are non-null by now. The list
        // order is the order applied per view: dimension, padding, text size, fallback.
        INSTANCE.addHandler(dimensionHandler);
        INSTANCE.addHandler(paddingHandler);
        INSTANCE.addHandler(textSizeHandler);
        INSTANCE.addHandler(fallbackHandler);
    }

    /**
     * Computes the ratio of screen width to design width.
     *
     * @param context context.
     * @return design width ratio.
     */
    public BigDecimal getWidthRatio(Context context) {
        // The metrics and fontScale are captured once from the first context, and later calls
        // reuse them.
        if (displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
            fontScale = displayMetrics.scaledDensity / displayMetrics.density;
        }
        int screenWidth = displayMetrics.widthPixels;
        // Rounded half-up to two decimals. For example, 1080 / 750 = 1.44 and 720 / 750 = 0.96.
        return new BigDecimal(screenWidth).divide(new BigDecimal(designWidth), 2, BigDecimal.ROUND_HALF_UP);

    }

    /**
     * Compute the scaled float value.
     *
     * @param percent     ratio.
     * @param designSize  design value of the dimension.
     * @return scaled float value.
     */
    public float scaleFloat(BigDecimal percent, float designSize) {
        float result =  new BigDecimal(designSize).multiply(percent).floatValue();
        // No scaled value falls to zero or below. For example, a design size of 0 yields 1.
        if (result <=0) {
            return 1f;
        }
        return result;
    }

    /**
     * Compute the scaled int value.
     *
     * @param percent     ratio.
     * @param designSize  design value of the dimension.
     * @return scaled int value.
     */
    public int scaleInt(BigDecimal percent, int designSize) {
        // intValue truncates. For example, 100 × 1.44 = 144, while 1 × 0.96 = 0.96 becomes 0 and
        // is clamped to 1.
        int result =  new BigDecimal(designSize).multiply(percent).intValue();
        if (result <=0) {
            return 1;
        }
        return result;
    }

    public List<ScaleHandler> getHandlers() {
        return handlers;
    }

    /**
     * Registers a scale handler.
     *
     * @param handler scale handler.
     */
    public void addHandler(ScaleHandler handler) {
        handlers.add(handler);
    }

}
