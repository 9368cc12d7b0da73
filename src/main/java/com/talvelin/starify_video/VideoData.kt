/*
 * Immutable record of a video's width, height and duration.
 */
package com.talvelin.starify_video

data class VideoData(
    val videoWidth: Int,
    val videoHeight: Int,
    val videoDuration: Long
)
