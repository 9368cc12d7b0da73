/*
 * Enum singleton holding one AliyunVodCompose, created when INSTANCE is initialized.
 */
package com.talvelin.starify_video

import com.aliyun.svideosdk.editor.impl.AliyunComposeFactory
import com.aliyun.svideosdk.editor.impl.AliyunVodCompose

enum class ComposeFactory {
    INSTANCE;
    val aliyunVodCompose: AliyunVodCompose = AliyunComposeFactory.createAliyunVodCompose()
}
