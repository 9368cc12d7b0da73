/*
 * Carries one expression setting as name, property and value strings, built from a channel map by
 * fromMap.
 */
package com.talvelin.flutter_zego_avatar

data class Expression (
    var name: String? = null,
    var property: String? = null,
    var value: String? = null
) {
    companion object {
        /**
         * Returns null for a null map; a missing key leaves its field null, and a non-string value
         * makes the cast throw.
         */
        fun fromMap(map: Map<*, *>?): Expression? {
            if (map == null) return null
            return Expression(
                name = map["name"] as String?,
                property = map["property"] as String?,
                value = map["value"] as String?
            )
        }
    }
}
