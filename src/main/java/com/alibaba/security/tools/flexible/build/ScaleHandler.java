package com.alibaba.security.tools.flexible.build;

import android.view.View;

import java.math.BigDecimal;

/**
 * Scales one aspect of a view by the design width ratio.
 */
public interface ScaleHandler {
    void scaleView(View target, BigDecimal percent);
}
