/*
 * Builds a render view for a numeric type. The Unity view is created by reflection through its
 * one-argument Context constructor, and the emulator view is created directly. COCOS_TYPE and any
 * other value return null.
 */
package com.zego.core;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

public class AvatarViewFactory {
    public final static int COCOS_TYPE = 0;
    public final static int UNITY_TYPE = 1;
    public final static int EMULATOR_TYPE = 2;

    private static Class<?> sUnityClass = null;

    public static IRenderView createView(int type, Context context) {
        if (type == UNITY_TYPE) {
            // The Unity view is looked up by name through reflection; a build without it gets null.
            Class<?> clz = getUnityViewClass();
            if (clz == null) {
                return null;
            }
            try {
                // Any reflection or constructor failure is logged, and the caller gets null.
                return (IRenderView) clz.getConstructor(Context.class).newInstance(context);
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (type == EMULATOR_TYPE) {
            return new AvatarEmulatorView(context);
        }
        return null;
    }

    /**
     * 通过反射加载AvatarUnityView类，加载成功后缓存
     *
     * @return AvatarUnityView的类，找不到时返回 null
     */
    public static Class<?> getUnityViewClass() {
            // A class that is found is cached. If lookup fails, the field stays null and the
            // lookup is tried again on the next call.
            if (sUnityClass != null) return sUnityClass;
            try {
                sUnityClass = Class.forName("com.zego.core.AvatarUnityView");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return sUnityClass;
        }
}
