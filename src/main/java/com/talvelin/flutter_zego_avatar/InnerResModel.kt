/*
 * Holds four resource path strings and overrides toString to print each one by name.
 */
package com.talvelin.flutter_zego_avatar

data class InnerResModel(val interactResPath: String, val unityResPath:String, val unityBundlePath:String, val unityBinPath:String) {

    override fun toString(): String {
        return "InnerResModel(interactResPath='$interactResPath', unityResPath='$unityResPath', unityBundlePath='$unityBundlePath', unityBinPath='$unityBinPath)"
    }
}
