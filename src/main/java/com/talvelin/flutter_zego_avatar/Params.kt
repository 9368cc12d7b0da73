package com.talvelin.flutter_zego_avatar

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bundles a Dart method call, its reply callback and an optional config.
 */
data class Params(val call: MethodCall, val result: MethodChannel.Result,val config: ZegoConfig? = null)
