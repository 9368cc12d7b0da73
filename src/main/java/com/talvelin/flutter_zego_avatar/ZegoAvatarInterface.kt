/*
 * Defines the plugin's service-level operations; every operation except init receives a Params
 * carrying the Dart call and its result.
 */
package com.talvelin.flutter_zego_avatar

import android.app.Activity
import android.content.Context

interface ZegoAvatarInterface {
     var activity: Activity?

     /**
      * 获取授权信息
      */
     fun getAuthInfo(params: Params)
     fun initConfig(params: Params)
     fun init(context: Context)

     /**
      * 初始化服务
      */
     fun initAvatarService(params: Params)

     fun initInnerRes(params: Params)

     fun release(params: Params)

}
