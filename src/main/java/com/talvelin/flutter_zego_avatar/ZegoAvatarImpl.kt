/*
 * Backs the plugin's service-level calls: it keeps the application context and current Activity,
 * obtains auth info, copies bundled resources, stores the plugin config and starts the avatar
 * service. init must run before getAuthInfo, initAvatarService or initInnerRes, which dereference
 * context with !!, and release clears that context again. initAvatarService answers
 * asynchronously: a service observer waits for the init outcome and replies to Dart on the main
 * thread. That call reports each outcome as a map through success, with "code" 10 for a missing
 * Activity, 1 for success and 0 for failure.
 */
package com.talvelin.flutter_zego_avatar

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.zego.avatar.ZegoAvatarErrorCode
import com.zego.avatar.ZegoAvatarService
import com.zego.avatar.ZegoAvatarServiceDelegate
import com.zego.avatar.ZegoAvatarView
import com.zego.avatar.bean.ZegoAvatarServiceState
import com.zego.avatar.bean.ZegoServiceConfig

/**
 * Holds an Activity and a Context in static state; activity is set from outside, and nothing here
 * clears it.
 */
@SuppressLint("StaticFieldLeak")
object ZegoAvatarImpl : ZegoAvatarInterface {

    private var mActivity: Activity? = null

    /**
     * Backed by mActivity; initAvatarService reads it once per call.
     */
    override var activity: Activity?
        get() = mActivity
        set(value) {
            mActivity = value
        }


    var context: Context? = null
    /**
     * Assigned only by initConfig; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var zegoConfig: ZegoConfig
    /**
     * Created on first use and bound to the main looper, so replies from the service callback are
     * delivered on the thread that Flutter results expect.
     */
    private val mUIHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

     override fun init(context: Context) {
         this.context = context
     }


    /**
     *  获取appsign
     */
     override fun getAuthInfo(params: Params) {
        ZegoUtils.logD("ZegoAvatar", "getAuthInfo start")
        // The "appSign" argument and the stored context go to the SDK, and its return value is
        // sent back unchanged.
        val appKeySign = ZegoAvatarService.getAuthInfo(params.call.argument("appSign"),context!!)
        params.result.success(appKeySign)
    }

    override fun initAvatarService(params: Params) {
        ZegoUtils.logD("ZegoAvatar", "initAvatarService start")
        val activity = activity
        // A missing Activity is reported through success with a failure map, not as a channel
        // error.
        if (activity == null) {
            val errMap = LinkedHashMap<String, Any>()
            errMap.put("success", false)
            errMap.put("code", 10)
            errMap.put("msg", "initAvatarService activity is null")
            params.result.success(errMap)
            return
        }
        val appSign = params.call.argument<String>("license")
        ZegoUtils.logD("ZegoAvatar","11 - license")
        var resolved = false
        // AvatarResMgr.interactResPath is read when this call runs, so the service gets whatever
        // path it holds at that moment.
        val serviceConfig = ZegoServiceConfig(appSign,
            AvatarResMgr.interactResPath)
       ZegoUtils.logD("ZegoAvatar","aaa")
        // The stored context must be an Application; calling init with an Activity or any other
        // context makes this cast throw.
        val application = context!! as Application
        // The observer is registered before init so that the state change from init is not missed.
        // A new observer is added on every call and removed once init has succeeded or failed.
        ZegoAvatarService.addServiceObserver(object : ZegoAvatarServiceDelegate {
            override fun onStateChange(state: ZegoAvatarServiceState?) {
                ZegoUtils.logD("ZegoAvatar","bbb:${state?.name}")
                when (state) {
                    ZegoAvatarServiceState.InitSucceed -> { // 初始化成功
                        ZegoAvatarService.removeServiceObserver(this)
                        ZegoUtils.logD("ZegoAvatar","ccc:${resolved}")
                        // resolved is set inside the posted block and guards against a second
                        // reply to this call's result.
                        if (!resolved) {
                            ZegoUtils.logD("ZegoAvatar","ddd")
                            mUIHandler.post {
                                val map = LinkedHashMap<String, Any>()
                                map.put("success", true)
                                map.put("code", 1)
                                params.result.success(map)
                                resolved = true
                            }
                        }
                    }
                    ZegoAvatarServiceState.InitFailed -> { // 初始化失败

                        ZegoAvatarService.removeServiceObserver(this)
                        if (!resolved) {
                            mUIHandler.post {
                                val map = LinkedHashMap<String, Any>()
                                map.put("success", false)
                                map.put("code", 0)
                                map.put("msg", "zego init failed!")
                                params.result.success(map)
                                resolved = true
                            }
                        }
                    }
                    else -> {
                    }
                }
            }

            override fun onError(errorCode: ZegoAvatarErrorCode?, errorMessage: String?) {
            }
        })

        // Returns before the outcome is known; the reply comes only from the observer.
        ZegoAvatarService.init(application, serviceConfig)
        ZegoAvatarView(activity)
    }


     override fun initConfig(params: Params) {
         // params.config must be non-null.
         zegoConfig = params.config!!
         params.result.success(null)
     }

     override fun initInnerRes(params: Params) {
         ZegoUtils.logD("ZegoAvatar", "ZegoAvatarImpl  AvatarResMgr.init start")
         val start = System.currentTimeMillis()
         // The copy is timed in milliseconds for the log. The four returned paths go back to Dart
         // under the same names, and null values are allowed by the Any? map.
         val res = AvatarResMgr.copyInnerRes(context!!)
         ZegoUtils.logD("ZegoAvatar", "ZegoAvatarImpl  AvatarResMgr.init end cost=" + (System.currentTimeMillis() - start) + "ms," + res)
         val map = LinkedHashMap<String, Any?>()
         map.put("interactResPath", res.interactResPath)
         map.put("unityResPath", res.unityResPath)
         map.put("unityBundlePath", res.unityBundlePath)
         map.put("unityBinPath", res.unityBinPath)
         params.result.success(map)

     }




     override fun release(params: Params) {
         // Only the context is cleared; activity and zegoConfig keep their values.
         context = null
    }
}
