package com.alibaba.security.tools.flexible.build;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * Text size dimension scale handler.
 */
public class TextSizeScaleHandler implements ScaleHandler {

    @Override
    public void scaleView(View target, BigDecimal percent) {
        // getTextSize is in pixels, hence COMPLEX_UNIT_PX. For example, 28px at ratio 1.44 and
        // fontScale 1.2 gives 40.32 × 1.2 = 48.384px. Text sized in sp already carries the font
        // scale in its pixel size, so it is not applied again (the unit is known from API 30).
        if (target instanceof TextView) {
            TextView textView = (TextView) target;
            float fontSize = textView.getTextSize();
            boolean scaledUnit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && textView.getTextSizeUnit() == TypedValue.COMPLEX_UNIT_SP;
            // heed font scale
            fontSize = ScreenAdapter.INSTANCE.scaleFloat(percent, fontSize)
                    * (scaledUnit ? 1f : ScreenAdapter.INSTANCE.fontScale);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
    }
}
