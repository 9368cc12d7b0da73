/*
 * Immutable pair of an integer app ID and its sign string, compared by value.
 */
package com.talvelin.flutter_zego_avatar

data class ZegoConfig(
  val appID: Int,
  val appSign: String
)
