/*
 * Copies the bundled asset tree under aliyun_assets into filesDir/assets once per resource
 * version, and builds filter paths inside that copy. copyInnerRes sets the base path and runs the
 * recursive copy when the version stored in shared preferences differs from VERSION. The version
 * is written back only if no IOException set copyFailed. copyAssetsDir2Phone walks asset
 * directories depth first, clearing and recreating each target directory and rewriting each file.
 * copyInnerRes must run before getFilterPath, which reads the lateinit base path.
 */
package com.talvelin.starify_video

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AssetsManager {

    /**
     * Stored after a good copy. A different stored value, or -1 when none is stored, makes
     * checkVersion false and triggers a fresh copy.
     */
    private const val VERSION = 1
    private const val SP_NAME = "aliyun_video_sp"
    private const val INNER_RES_VERSION = "inner_res_ver"

    // 要拷贝的assets目录
    private const val mainAssetDir = "aliyun_assets"
    private val destPath = "assets"
    private val filter = "filter"
    /**
     * Set by copyInnerRes; reading it through getFilterPath before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var aliyunAssetsPath: String
    /**
     * Shared by the whole recursive copy: an IOException in any file sets it, and copyAssets
     * clears it before a new run.
     */
    private var copyFailed = false

    private fun checkVersion(context: Context): Boolean {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getInt(INNER_RES_VERSION, -1) == VERSION
    }

    private fun copyAssets(context: Context) {
        if (!checkVersion(context)) {
            copyFailed = false
            copyAssetsDir2Phone(context, mainAssetDir, destPath)
        }
        // copyAssetsDir2Phone catches IOException itself and marks copyFailed, so the version is
        // stored only after a copy that succeeded, and a failed copy is tried again.
        if (!copyFailed) setCopied(context)
    }

    /**
     * 将assets中的资源拷贝到context.filesDir+destPath中
     * @param context 上下文对象
     * @param sourcePath    assets资源路径
     * @param destPath 目标路径，相对context.filesDir的路径
     */
    @JvmStatic
    fun copyAssetsDir2Phone(context: Context, sourcePath: String, destPath: String) {
        var sourcePath = sourcePath
        try {
            val assetManager = context.assets
            val assets = assetManager.list(sourcePath)
            // AssetManager.list gives an empty array for a plain file, so this branch copies one
            // file; a non-empty list means a directory.
            if (assets == null || assets.isEmpty()) {
                val inputStream = assetManager.open(sourcePath)
                // Both streams are closed on every path, a failed read or write included.
                inputStream.use {
                    // The target mirrors the asset path under filesDir/destPath, e.g.
                    // filesDir/assets/aliyun_assets/filter/x.
                    val file = File(context.filesDir.absolutePath + File.separator + destPath + File.separator + sourcePath)
                    if (file.exists()) {
                        file.delete()
                    }
                    if (file.exists() && file.length() != 0L) {
                        return
                    }
                    FileOutputStream(file).use { fos ->
                        var len: Int
                        val buffer = ByteArray(1024)
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while (true) {
                            len = inputStream.read(buffer)
                            if (len == -1) break
                            fos.write(buffer, 0, len)
                        }
                        fos.flush()
                    }
                }
            } else {
                val file = File(context.filesDir.absolutePath + File.separator + destPath + File.separator + sourcePath)
                // Old content is removed before the directory is recreated, so files no longer in
                // the assets do not linger.
                if (file.exists()) {
                    deleteAllFiles(file)
                }
                file.mkdirs()
                for (asset in assets) {
                    // sourcePath is extended for the child and trimmed back after it, e.g.
                    // aliyun_assets becomes aliyun_assets/filter for the call and aliyun_assets
                    // again afterwards.
                    sourcePath += File.separator + asset
                    copyAssetsDir2Phone(context, sourcePath, destPath)
                    sourcePath = sourcePath.substring(0, sourcePath.lastIndexOf(File.separator))
                    VideoUtil.log(sourcePath)
                }
            }
        } catch (e: IOException) {
            // Only the subtree of this call stops; parent calls keep looping over their other
            // children.
            copyFailed = true
            VideoUtil.log("copy file faild, src:$sourcePath dest:$destPath,e=$e")
            e.printStackTrace()
        }

    }

    /**
     * 清空缓存目录
     * @param root 缓存目录
     */
    private fun deleteAllFiles(root: File) {
        // listFiles returns null for a plain file, so a call on a file does nothing and the
        // caller's delete removes it.
        val files = root.listFiles()
        if (files != null) {
            for (f in files) {
                if (f.isDirectory) { // 判断是否为文件夹
                    // Children go first because File.delete fails on a non-empty directory.
                    deleteAllFiles(f)
                    try {
                        f.delete()
                    } catch (e: Exception) {
                    }

                } else {
                    if (f.exists()) { // 判断是否存在
                        deleteAllFiles(f)
                        try {
                            f.delete()
                        } catch (e: Exception) {
                        }

                    }
                }
            }
        }
    }

    private fun setCopied(context: Context) {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putInt(INNER_RES_VERSION, VERSION)
        // apply writes to disk asynchronously, but later checkVersion calls see the new value in
        // memory at once.
        edit.apply()
    }

    fun copyInnerRes(context: Context) {
        aliyunAssetsPath = context.filesDir.absolutePath + File.separator + destPath + File.separator + mainAssetDir
        if (!checkVersion(context)) {
            copyAssets(context)
        }
    }

    fun getFilterPath(name:String): String{
        // For name x this yields filesDir/assets/aliyun_assets/filter/x.
        return aliyunAssetsPath + File.separator + filter + File.separator + name
    }
}
