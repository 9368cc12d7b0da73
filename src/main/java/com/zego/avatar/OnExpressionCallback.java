/*
 * Single-method callback that receives one ZegoExpression per detection result.
 */
package com.zego.avatar;

import com.zego.avatar.bean.ZegoExpression;

/**
 * 表情检测结果回调
 */
public interface OnExpressionCallback {
    void onExpression(ZegoExpression expression);
}
