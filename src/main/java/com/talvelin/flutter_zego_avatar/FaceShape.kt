/*
 * Holds one face-shaping setting as two nullable strings and builds it from a loosely typed map.
 */
package com.talvelin.flutter_zego_avatar

/**
 * 捏脸数值：property 为属性名，value 为属性值
 */
data class FaceShape(
    var property: String? = null,
    var value: String? = null) {

    companion object {
        fun fromMap(map: Map<*, *>?): FaceShape? {
            // A null map gives null; a non-String entry throws ClassCastException.
            return if (map==null) null else FaceShape(
                map["property"] as String?,
                map["value"] as String?
            )
        }
    }

}
