/*
 * Keeps the avatar resource directory paths in a process-wide singleton. copyInnerRes must run
 * before anything reads them. It stores the application context and computes each path under the
 * app's files directory, without touching any files. It then returns the paths in an
 * InnerResModel. Until that call the paths are null and the context is uninitialized.
 */
package com.talvelin.flutter_zego_avatar

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object AvatarResMgr {
    /**
     * Holds only the application context, so the static field does not keep an Activity alive.
     */
    lateinit var context: Context
    @JvmStatic
    var interactResPath: String? = null
    private var unityResPath: String? = null
    private var unityBinPath: String? = null
    private var databasePath: String? = null

    private fun getUnityBundlePath(): String {
        // unityResPath already ends in a slash, so this yields .../assets/unity_res/AssetBundles/.
        return "${unityResPath}AssetBundles/"
    }

    fun copyInnerRes(context: Context): InnerResModel {
        this.context = context.applicationContext

        interactResPath = "${context.filesDir.absolutePath}/assets/interact_res/"
        unityResPath = "${context.filesDir.absolutePath}/assets/unity_res/"
        unityBinPath = "${context.filesDir.absolutePath}/assets/bin/"
        databasePath = "${context.filesDir.absolutePath}/assets/database/"


        return InnerResModel(
            interactResPath = interactResPath!!,
            unityResPath = unityResPath!!,
            unityBundlePath = getUnityBundlePath(),
            unityBinPath = unityBinPath!!
        )
    }
}
