/*
 * Pairs a Flutter MethodCall with the Result that answers it.
 */
package com.talvelin.starify_video

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

data class Params (val call: MethodCall, val result: MethodChannel.Result)
