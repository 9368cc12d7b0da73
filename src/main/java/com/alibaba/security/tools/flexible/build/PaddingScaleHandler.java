/*
 * Rescales all four paddings through DimensionScaleHandler.scalePixels, so zero stays zero and
 * positive paddings go through ScreenAdapter.scaleInt with the given percent.
 */
package com.alibaba.security.tools.flexible.build;

import android.view.View;

import java.math.BigDecimal;

import static com.alibaba.security.tools.flexible.build.DimensionScaleHandler.scalePixels;

/**
 * Padding scale handler: the four paddings.
 */
public class PaddingScaleHandler implements ScaleHandler {

    @Override
    public void scaleView(View target, BigDecimal percent) {
        // Reads the paddings last written, so calling scaleView twice on one view scales it twice.
        target.setPadding(scalePixels(percent, target.getPaddingLeft()),
                scalePixels(percent, target.getPaddingTop()),
                scalePixels(percent, target.getPaddingRight()),
                scalePixels(percent, target.getPaddingBottom()));
    }
}
