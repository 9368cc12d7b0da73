/*
 * Keeps one UnityPlayer for the process, built from the first Activity it finds and wrapped in a
 * FakeActivity. It then attaches that player through a native call to a 1x1 ImageReader surface,
 * so Unity renders offscreen. Creation can come from checkFirstActivity with a context, from init,
 * which reads the process's live activities by reflection and uses the last one, or from the
 * onActivityCreated callback that init registers. setupMainSurface builds nothing once
 * mUnityPlayer is set, so only the first call with an Activity creates the player;
 * isMainSurfaceReady turns true after that. Nothing here is locked.
 */
package com.zego.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.zego.core.fake.FakeActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnityPlayerManager implements IUnityPlayerLifecycleEvents {

    private static final String TAG = "UnityPlayerManager";

    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    private static UnityPlayerManager sUnityPlayerManager = new UnityPlayerManager();

    private boolean mMainSurfaceReady = false;

    private SurfaceTexture mUsingSurface = null;

    private ImageReader mImageReader;
    private static final boolean SHOW_UNITY_PLAY = false;

    protected UnityPlayer mUnityPlayer;
    private FakeActivity mFakeActivity;

    private void UnityPlayerManager() {
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
     * wrapper. An Application context therefore gives null.
     */
    private Activity findActivity(Context ctx) {
        if (ctx == null) {
            return null;
        }

        Context tempCtx = ctx;
        while (tempCtx instanceof ContextWrapper && !(tempCtx instanceof Activity)) {
            tempCtx = ((ContextWrapper) tempCtx).getBaseContext();
        }

        if (tempCtx instanceof Activity) {
            return (Activity) tempCtx;
        }
        return null;
    }

    public static UnityPlayerManager getInstance() {
        return sUnityPlayerManager;
    }

    private void setupMainSurface(Activity activity) {
        ZALog.i(TAG, "setupMainSurface:" + activity);
        if (activity == null) {
            return;
        }

        // The guard makes repeated calls, such as those from onActivityCreated, do nothing once
        // the player exists.
        if (mUnityPlayer == null) {
            mFakeActivity = new FakeActivity(activity);
            mUnityPlayer = new UnityPlayer(mFakeActivity, this);

            // 1x1 offscreen surface whose frames are discarded as soon as they arrive
            mImageReader = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 2);
            // Each frame is acquired and closed at once. Otherwise the reader's two buffers would
            // stay held and acquireNextImage would fail.
            mImageReader.setOnImageAvailableListener(
                    new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(ImageReader reader) {
                            Image image = reader.acquireNextImage();
                            image.close();
                        }
                    },
                    null);

            // The player is handed to native code with the reader's surface; the ready flag is set
            // only afterwards.
            nativeSurface(mUnityPlayer, mImageReader.getSurface());
            mMainSurfaceReady = true;
        }
    }

    /**
     * Creates the player only when the context unwraps to an Activity and no player exists yet.
     */
    @UiThread
    public void checkFirstActivity(Context ctx) {
        ZALog.i(TAG, "checkFirstActivity:" + ctx);
        Activity ac = findActivity(ctx);

        if (ac != null) {
            if (mUnityPlayer == null) {
                setupMainSurface(ac);
            }
        }
    }

    /**
     * Reads the hidden mActivities map of android.app.ActivityThread and the activity field of
     * each record. Any reflective failure is printed, and the list collected so far is returned,
     * possibly empty.
     */
    public List<Activity> getAllActivities() {
        List<Activity> currentActivities = new ArrayList<>();

        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mActivities = activityThreadClass.getDeclaredField("mActivities");
            mActivities.setAccessible(true);
            Map activities = (Map) mActivities.get(activityThread);
            for (Object entry : activities.entrySet()) {
                Object activityRecord = ((Map.Entry) entry).getValue();
                Class activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Object activity = activityField.get(activityRecord);
                currentActivities.add((Activity) activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentActivities;
    }

    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    /**
     * Registers a new lifecycle listener on each call, so calling this twice registers two
     * listeners.
     */
    public void init(Application application) {
        ZALog.i(TAG, "init:" + application);

        if (mUnityPlayer == null) {
            List<Activity> currentActivities = getAllActivities();
            ZALog.i(TAG, "currentActivities:" + currentActivities.size());
            if (currentActivities != null && currentActivities.size() > 0) {
                // Uses the last entry in the map's iteration order.
                setupMainSurface(currentActivities.get(currentActivities.size() - 1));
            }
        }

        ZALog.i(TAG, "init registerActivityLifecycleCallbacks:" + application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                ZALog.i(TAG, "onActivityCreated:" + activity);
                // Creates the player from the first Activity created after init, when none was
                // found earlier.
                setupMainSurface(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity targetActivity) {
                ZALog.i(TAG, "onActivityPaused:" + targetActivity + " targetActivity.isFinishing():" + targetActivity.isFinishing());
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                ZALog.i(TAG, "onActivityDestroyed:" + activity);
            }
        });
    }

    public boolean isMainSurfaceReady() {
        return mMainSurfaceReady;
    }

    /**
     * Unity's quit and unload events are accepted but do nothing.
     */
    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    public void onUnityPlayerUnloaded() {
    }

    private native void nativeSurface(Object unityPlayer, Object surface);

    private native void nativeDestroySurface(Object unityPlayer, Object surface);
}
