package com.alibaba.security.tools.flexible.build;

import android.view.View;
import android.view.ViewGroup;

import java.math.BigDecimal;

import static com.alibaba.security.tools.flexible.build.DimensionScaleHandler.scalePixels;

/**
 * Scales what the other handlers leave: the margins.
 */
public class FallbackScaleHandler implements ScaleHandler {

    @Override
    public void scaleView(View target, BigDecimal percent) {
        if (!(target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.leftMargin = scalePixels(percent, params.leftMargin);
        params.topMargin = scalePixels(percent, params.topMargin);
        params.rightMargin = scalePixels(percent, params.rightMargin);
        params.bottomMargin = scalePixels(percent, params.bottomMargin);
        target.setLayoutParams(params);
    }
}
