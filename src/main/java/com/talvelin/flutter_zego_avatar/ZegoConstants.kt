/*
 * Groups compile-time string constants and the engine app ID and sign in one singleton object.
 */
package com.talvelin.flutter_zego_avatar

object ZegoConstants {
  const val INNER_RES_VERSION = "inner_res_ver"
  const val TAG = "ZegoAvatar"
  const val SP_NAME = "zego_avatar_sp"
  // Zego engine credentials
  const val ZegoEngineProfileAppID: Long = 0L
  const val ZegoEngineProfileAppSign = "YOUR_ZEGO_APP_SIGN"
}
