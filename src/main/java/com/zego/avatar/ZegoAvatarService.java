package com.zego.avatar;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zego.avatar.bean.ZegoAvatarQualityLevel;
import com.zego.avatar.bean.ZegoAvatarServiceState;
import com.zego.avatar.bean.ZegoServiceConfig;
import com.zego.core.ZALog;
import com.zego.core.ZegoAvatarUtil;
import com.zego.core.emulator.ZegoEmulatorUtil;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static entry point of the avatar SDK. init stores the config, loads the native library, checks
 * the license and starts native engine setup, moving the shared state from UnInit through
 * DuringInit. Observers in callbackList hear each state change and each nonzero error from
 * onError. createCharacter and the lazily built interact engine refuse to work until the state is
 * InitSucceed. Most native calls are guarded by checkLoadedLibrary, so a failed library load
 * leaves them returning fallback strings or doing nothing.
 */
public class ZegoAvatarService {

    /**
     * Config from the most recent init call; getInteractEngine reads its AIPath, so init must come
     * first.
     */
    private static ZegoServiceConfig sConfig;

    private static final String TAG = "ZegoAvatarService";
    /**
     * The copy-on-write list lets onError and changeState iterate while observers are added or
     * removed on other threads.
     */
    private static CopyOnWriteArrayList<ZegoAvatarServiceDelegate> callbackList = new CopyOnWriteArrayList<>();
    private static ZegoAvatarQualityLevel mQualityLevel = ZegoAvatarQualityLevel.ZegoAvatarQualityLevelHigh;


    /**
     * Within this class, InitSucceed is set only through onNativeEngineInited(true) or doAIInit;
     * init itself stops at DuringInit or InitFailed.
     */
    private static ZegoAvatarServiceState sZegoAvatarServiceState = ZegoAvatarServiceState.UnInit;

    /**
     * Expects a non-null path, which callers check beforehand. On Android, "/sdcard/ai" becomes
     * "/sdcard/ai/", and a path that already ends with the separator is returned unchanged.
     */
    private static String addPathEnd(String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }

    /**
     * The path is checked before the state, so a bad path yields an error callback and null even
     * before init, whereas a valid path used before InitSucceed throws. Exceptions thrown by the
     * ZegoCharacter constructor are reported as CreateCharacterError and turned into null.
     */
    public static ZegoCharacter createCharacter(String modelPath) {
        ZALog.i(TAG, "createCharacter:" + modelPath + " called");
        boolean havePath = checkCharaterPath(modelPath);
        if (!havePath) {
            onError(ZegoAvatarErrorCode.CreateCharacterPathError.getErrorCode(), "path:" + modelPath + " is not exist");
            return null;

        }

        if (sZegoAvatarServiceState != ZegoAvatarServiceState.InitSucceed) {
            throw new RuntimeException("ZegoAvatarService have not inited completed or inited failed");
        }

        try {
            return new ZegoCharacter(modelPath);
        } catch (Exception e) {
            onError(ZegoAvatarErrorCode.CreateCharacterError.getErrorCode(), e.toString());
        }
        return null;
    }

    /**
     * Once the state is InitSucceed or InitFailed, the callback is invoked once with that state
     * and is not stored, so it gets no later onError calls. Otherwise it is queued for future
     * changes.
     */
    public static void addServiceObserver(ZegoAvatarServiceDelegate callback) {
        if (callbackList == null) {
            callbackList = new CopyOnWriteArrayList<>();
        }
        if (sZegoAvatarServiceState == ZegoAvatarServiceState.InitSucceed ||
                sZegoAvatarServiceState == ZegoAvatarServiceState.InitFailed
        ) {
            callback.onStateChange(sZegoAvatarServiceState);
        } else {
            callbackList.add(callback);
        }
    }

    public static void removeAllServiceObserver() {
        if (callbackList == null) {
            return;
        }
        callbackList.clear();
    }

    public static void removeServiceObserver(ZegoAvatarServiceDelegate callback) {
        if (callbackList == null) {
            return;
        }
        callbackList.remove(callback);
    }

    /**
     * Observers are notified only on a real transition; setting the current state again does
     * nothing.
     */
    private static void changeState(ZegoAvatarServiceState state) {
        if (sZegoAvatarServiceState != state) {
            sZegoAvatarServiceState = state;
            if (callbackList == null) {
                return;
            }
            for (ZegoAvatarServiceDelegate callback : callbackList) {
                if (callback != null) {
                    callback.onStateChange(state);
                }
            }
        }
    }

    /**
     * 进入ai模块
     */
    private static IZegoInteractEngine initInteractEngine(ZegoAvatarView view, String filepath) {
        // Returns null and creates nothing unless the state is InitSucceed and the path passes
        // checkInteractPath.
        if (sZegoAvatarServiceState != ZegoAvatarServiceState.InitSucceed) {
            ZALog.e(TAG, "initInteractEngine have no permission, sZegoAvatarServiceState:" + sZegoAvatarServiceState);
            return null;
        }
        ZALog.i(TAG, "getInteractEngine:" + filepath + " called");
        if (!checkInteractPath(filepath)) {
            return null;
        }
        filepath = addPathEnd(filepath);
        // Double-checked locking builds a single engine. After the first success, later calls
        // return that engine even if the path differs.
        if (mZegoInteractEngine == null) {
            synchronized (ZegoAvatarService.class) {
                if (mZegoInteractEngine == null) {
                    ZALog.i(TAG, "new ZegoInteractEngine, path:" + filepath);
                    mZegoInteractEngine = new ZegoInteractEngine(filepath);
                }
            }
        }
        return mZegoInteractEngine;
    }


    /**
     * The path comes from the config given to init.
     */
    public static IZegoInteractEngine getInteractEngine() {
        return initInteractEngine(null, sConfig.AIPath);
    }

    /**
     * 获取检测表情模式
     */
    public static int getDetectExpressionMode() {
        return mZegoInteractEngine.getDetectExpressionMode();
    }

    private static boolean checkInteractPath(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            onError(ZegoAvatarErrorCode.PathEmpty.getErrorCode(), "AI " + ZegoAvatarErrorCode.PathEmpty.getMsg());
            return false;
        } else {
            File file = new File(filepath);
            if (!file.exists()) {
                onError(ZegoAvatarErrorCode.PathNoExist.getErrorCode(), "AI " + ZegoAvatarErrorCode.PathNoExist.getMsg());
                return false;
            }
        }
        return true;
    }


    /**
     * Only the parent directory must exist. For example, "/data/models/hero" passes when
     * "/data/models" exists, while a bare "hero" has no parent and fails.
     */
    private static boolean checkCharaterPath(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            onError(ZegoAvatarErrorCode.PathEmpty.getErrorCode(), "checkCharaterPath " + filepath + " " + ZegoAvatarErrorCode.PathEmpty.getMsg());
            return false;
        }
        File file = new File(filepath);
        file = file.getParentFile();
        if (file != null && file.exists()) {
            return true;
        }
        onError(ZegoAvatarErrorCode.PathNoExist.getErrorCode(), "checkCharaterPath " + filepath + " " + ZegoAvatarErrorCode.PathNoExist.getMsg());
        return false;
    }


    private static IZegoInteractEngine mZegoInteractEngine;

    private static native void nativeEngineInit(Object mContext);

    private static native String nativeGetVersion();

    private static boolean sLibraryLoaded = false;

    /**
     * UnsatisfiedLinkError is caught, so a failed load leaves sLibraryLoaded false and the next
     * caller tries again.
     */
    public static synchronized void checkLoadedLibrary() {
        if (sLibraryLoaded) return;
        try {
            Log.i(TAG, "load zego-avatar library");
            System.loadLibrary("zego-avatar");
            sLibraryLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }


    /**
     * 调用nativeEngineInit前，需要先知道app有没有权限使用该类
     */
    public synchronized static void init(Application application, ZegoServiceConfig config) {
        // The config and context are stored before the library check, so they are replaced even
        // when loading fails. A repeat call during DuringInit or after InitSucceed is ignored;
        // from UnInit or InitFailed it runs again. The license is checked before DuringInit, so a
        // rejected license goes straight to InitFailed.
        sConfig = config;
        ZegoAvatarUtil.setContext(application.getApplicationContext());
        checkLoadedLibrary();
        ZALog.i(TAG, "init, version:" + getVersion() + " sLibraryLoaded:" + sLibraryLoaded);
        if (sLibraryLoaded) {
            if (sZegoAvatarServiceState != ZegoAvatarServiceState.UnInit
                    && sZegoAvatarServiceState != ZegoAvatarServiceState.InitFailed) {
                ZALog.e(TAG, "init already called, return");
                return;
            }
            boolean result = nativeSetLicense(config.lisence);

            if (!result) {
                ZALog.e(TAG, "init, license failed");
                changeState(ZegoAvatarServiceState.InitFailed);
                return;
            }
            changeState(ZegoAvatarServiceState.DuringInit);

            doUnityInit(application);

        }
    }

    /**
     * On an emulator the state becomes InitFailed; otherwise the native init is started and the
     * state stays DuringInit.
     */
    private static void doUnityInit(Application application) {
        if (ZegoEmulatorUtil.getSingleInstance().isEmulator(application.getApplicationContext())) {
            ZALog.e(TAG, "not surpport emulator");
            changeState(ZegoAvatarServiceState.InitFailed);
        } else {
            nativeEngineInit(application);
            ZALog.i(TAG, "unitiy init called, version=" + getVersion());
        }
    }

    /**
     * 开启log 日志
     */
    public static void enableLog(boolean enable) {
        checkLoadedLibrary();
        if (sLibraryLoaded) {
            nativeEnableLog(enable);
        }
    }

    private static native void nativeEnableLog(boolean enable);


    private static void doAIInit() {
        onNativeEngineInited(true);
        changeState(ZegoAvatarServiceState.InitSucceed);
    }


    /**
     * 获取 版本
     */
    public static String getVersion() {
        checkLoadedLibrary();
        if (sLibraryLoaded) {
            return nativeGetVersion();
        }
        return "unknown";
    }

    /**
     * The error is logged every time, but observers are notified only when at least one is
     * registered and the code is nonzero. Codes with no enum constant reach observers as
     * UnknowError, with msg kept as given.
     */
    public static void onError(int errorCode, String msg) {
        ZALog.e(TAG, "onError code = " + errorCode + ", msg = " + msg);
        if (callbackList == null || callbackList.size() <= 0) {
            return;
        }
        if (errorCode == 0) {
            return;
        }
        for (ZegoAvatarServiceDelegate callback : callbackList) {
            if (callback != null) {
                callback.onError(ZegoAvatarErrorCode.getErrorEnum(errorCode), msg);
            }
        }
    }

    private static void onNativeEngineInited(boolean success) {
        ZALog.i(TAG, "onNativeEngineInited called, result:" + success);
        if (success) {
            changeState(ZegoAvatarServiceState.InitSucceed);
        } else {
            changeState(ZegoAvatarServiceState.InitFailed);
        }
    }

    /**
     * 项目使用这个类是需要判断权限
     */
    private static native boolean nativeSetLicense(String license);


    public static ZegoAvatarServiceState getState() {
        return sZegoAvatarServiceState;
    }

    public static native void nativeDisplayActivate(int width, int height, int renderLevel);

    private static native void nativeSetModelType(int type);


    /**
     * Returns an empty string when no context has been stored yet through init or getAuthInfo.
     */
    public static String getPackageNameStr() {
        if (ZegoAvatarUtil.getContext() != null) {
            return ZegoAvatarUtil.getContext().getPackageName();
        } else {
            return "";
        }
    }

    private static native String nativegetAuthInfo(String packName);

    /**
     * Stores the given context as the shared one, which replaces the context set by init.
     */
    public static synchronized String getAuthInfo(String packName, Context context) {
        ZegoAvatarUtil.setContext(context);
        checkLoadedLibrary();
        if (sLibraryLoaded) {
            return nativegetAuthInfo(packName);
        }
        return "unknow";
    }

    /**
     * 获取质量等级
     */
    public static ZegoAvatarQualityLevel getQualityLevel(){
        return mQualityLevel;
    }

    /**
     * 设置质量等级
     *
     * @param level 质量等级,参见 ZegoAvatarQualityLevel
     */
    public static void setQualityLevel(ZegoAvatarQualityLevel level){
        // Unlike getVersion, this does not call checkLoadedLibrary, so the native library must
        // already be loaded, for example by init.
        mQualityLevel = level;
        nativeSetQualityLevel(level.getValue());
    }
    private static native void nativeSetQualityLevel(int level);
}
