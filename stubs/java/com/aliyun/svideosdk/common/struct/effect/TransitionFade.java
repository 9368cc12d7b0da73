// Stand-in for the Aliyun short-video SDK: a fade between a clip and the one before it.
package com.aliyun.svideosdk.common.struct.effect;

public class TransitionFade {
    /** How long the two clips overlap, in microseconds. */
    public long overlapDuration;
}
