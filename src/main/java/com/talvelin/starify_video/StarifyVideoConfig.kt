/*
 * Supplies a fixed 720 by 1280 output video size.
 */
package com.talvelin.starify_video

import com.aliyun.common.utils.Size

/**
 * Editor配置信息，可根据需要修改相应的配置
 */
class StarifyVideoConfig {
    fun outputVideoSize(): Size {
        return Size(720, 1280)
    }
}
