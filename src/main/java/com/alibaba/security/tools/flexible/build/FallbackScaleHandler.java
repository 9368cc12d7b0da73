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
        params.leftMargin = scaleMargin(percent, params.leftMargin);
        params.topMargin = scaleMargin(percent, params.topMargin);
        params.rightMargin = scaleMargin(percent, params.rightMargin);
        params.bottomMargin = scaleMargin(percent, params.bottomMargin);
        target.setLayoutParams(params);
    }

    /** Margins have no layout constants, so a negative margin scales too and keeps its sign. */
    private static int scaleMargin(BigDecimal percent, int margin) {
        return margin < 0 ? -scalePixels(percent, -margin) : scalePixels(percent, margin);
    }
}
