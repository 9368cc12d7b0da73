/*
 * Converts an untyped map into a ZegoCharacterJson. It copies the name and path strings, then
 * turns the beauty_makeup and faceshape lists into typed entries through BeautyMakeup.fromMap and
 * FaceShape.fromMap.
 */
package com.talvelin.flutter_zego_avatar

data class ZegoCharacterJson(
    var beautyMakeup: List<BeautyMakeup>? = null,
    var faceShape  : List<FaceShape>?   = null,
    var name       : String?                = null,
    var path       : String?                = null
) {

    companion object {

        /**
         * Returns null only for a null map; missing or non-list entries give empty lists rather
         * than null.
         */
        fun fromMap(map: Map<*, *>?): ZegoCharacterJson? {

            if (map == null) {
                return null
            }
            // The nullable cast gives null for a missing key, but throws ClassCastException when
            // the value is present and not a String.
            val name = map["name"] as String?
            val path = map["path"] as String?

            val beautyMakeupData = map["beauty_makeup"]
            val beautyMakeup = mutableListOf<BeautyMakeup>()
            // Only ArrayList values are read; any other List implementation leaves the result
            // empty.
            if (beautyMakeupData != null && beautyMakeupData is ArrayList<*>) {
                beautyMakeupData.forEach { item ->
                    if (item is Map<*, *>) {
                        // Non-map items and entries whose fromMap returns null are skipped, so
                        // three inputs with one rejected yield two.
                        val beauty = BeautyMakeup.fromMap(item) ?: return@forEach
                        beautyMakeup.add(beauty)
                    }
                }
            }

            // The key is lowercase "faceshape", unlike the underscored "beauty_makeup".
            val faceShapeData = map["faceshape"]
            val faceShape = mutableListOf<FaceShape>()
            if (faceShapeData != null && faceShapeData is ArrayList<*>) {
                faceShapeData.forEach { item ->
                    if (item is Map<*, *>) {
                        val shape = FaceShape.fromMap(item) ?: return@forEach
                        faceShape.add(shape)
                    }
                }
            }

            return ZegoCharacterJson(beautyMakeup, faceShape, name, path)
        }
    }

}
