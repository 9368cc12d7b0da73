package com.alibaba.security.tools.flexible.build;

import android.view.View;
import android.view.ViewGroup;

import java.math.BigDecimal;

/**
 * Layout width and height scale handler. MATCH_PARENT and WRAP_CONTENT are left alone.
 */
public class DimensionScaleHandler implements ScaleHandler {

    @Override
    public void scaleView(View target, BigDecimal percent) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params == null) {
            return;
        }
        params.width = scalePixels(percent, params.width);
        params.height = scalePixels(percent, params.height);
        target.setLayoutParams(params);
    }

    /** Scales a real pixel size; zero and the negative layout constants stay as they are. */
    static int scalePixels(BigDecimal percent, int size) {
        return size > 0 ? ScreenAdapter.INSTANCE.scaleInt(percent, size) : size;
    }
}
