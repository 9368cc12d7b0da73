/*
 * Tests the static ZegoAvatarService API under Robolectric: init refused by the licence check,
 * observer notification, version and auth info, createCharacter's argument checks, emulator
 * refusal, and native library loading. Most assertions count log lines through count(), which
 * ZegoAvatarViewTest also uses. The service keeps its state and observers statically across calls.
 * That is why the init test removes its observer, and why one test reaches a private init step by
 * reflection.
 */
package com.zego.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Log;


import com.zego.avatar.bean.ZegoAvatarServiceState;
import com.zego.avatar.bean.ZegoServiceConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoAvatarServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ShadowLog keeps every entry for the current test, so counts add up across calls made within
     * one test.
     */
    static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * Records every state change in order and ignores errors.
     */
    private static ZegoAvatarServiceDelegate observer(List<ZegoAvatarServiceState> states) {
        return new ZegoAvatarServiceDelegate() {
            @Override
            public void onStateChange(ZegoAvatarServiceState state) {
                states.add(state);
            }

            @Override
            public void onError(ZegoAvatarErrorCode errorCode, String errorMessage) {
            }
        };
    }

    @Test
    public void initIsRefusedByTheLicenceCheckEveryTime() {
        // Logging is switched on so that the "license refused" lines reach the "zego-avatar" tag.
        ZegoAvatarService.enableLog(true);
        List<ZegoAvatarServiceState> states = new ArrayList<>();
        ZegoAvatarService.addServiceObserver(observer(states));
        ZegoAvatarService.init(app, new ZegoServiceConfig("some licence", tmp.getRoot().getPath()));
        assertEquals(ZegoAvatarServiceState.InitFailed, ZegoAvatarService.getState());
        // Exactly one state change, straight to InitFailed, is reported to the observer.
        assertEquals(List.of(ZegoAvatarServiceState.InitFailed), states);
        assertEquals(1, count("zego-avatar", "license refused"));

        // A second init runs the licence check again instead of reusing the earlier refusal, so
        // the count rises to 2.
        ZegoAvatarService.init(app, new ZegoServiceConfig("another licence", tmp.getRoot().getPath()));
        assertEquals(2, count("zego-avatar", "license refused"));
        assertEquals(ZegoAvatarServiceState.InitFailed, ZegoAvatarService.getState());
        // behind the gate nothing is handed out
        assertNull(ZegoAvatarService.getInteractEngine());
        // Clears the static observer list so later tests do not feed this test's list.
        ZegoAvatarService.removeAllServiceObserver();
    }

    @Test
    public void versionAndAuthInfoComeFromTheEngine() {
        // While the native library is loaded in this class loader, the version is something other
        // than "unknown".
        assertNotEquals("unknown", ZegoAvatarService.getVersion());
        String auth = ZegoAvatarService.getAuthInfo("com.example.one", app);
        assertTrue(auth, auth.startsWith("com.example.one:"));
        assertEquals(auth, ZegoAvatarService.getAuthInfo("com.example.one", app));
        // Both substrings start at the colon. The suffix for one package must differ from the
        // suffix for the other, while repeated calls for the same package return the same text.
        assertNotEquals(auth.substring(auth.indexOf(':')),
                ZegoAvatarService.getAuthInfo("com.example.two", app).substring("com.example.two".length()));
    }

    @Test
    public void createCharacterChecksThePathThenTheInitGate() throws Exception {
        String tag = "ZALog:ZegoAvatarService";
        // An empty path logs PathEmpty and CreateCharacterPathError once each and returns null.
        assertNull(ZegoAvatarService.createCharacter(""));
        assertEquals(1, count(tag, "code = " + ZegoAvatarErrorCode.PathEmpty.getErrorCode()));
        assertEquals(1, count(tag, "code = " + ZegoAvatarErrorCode.CreateCharacterPathError.getErrorCode()));
        // A path that does not exist logs PathNoExist and returns null.
        assertNull(ZegoAvatarService.createCharacter(new File(tmp.getRoot(), "missing/model").getPath()));
        assertEquals(1, count(tag, "code = " + ZegoAvatarErrorCode.PathNoExist.getErrorCode()));
        try {
            // This path gets past the path checks and reaches the init gate, which throws a
            // RuntimeException mentioning "not inited".
            ZegoAvatarService.createCharacter(new File(tmp.getRoot(), "model").getPath());
            fail("created a character before init succeeded");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not inited"));
        }
    }

    @Test
    public void initRefusesEmulatorsBeforeStartingTheEngine() throws Exception {
        // Runs init once with a null resource path. The licence check refuses it, leaving the
        // service in its failed state before the private step is called.
        ZegoAvatarService.init(app, new ZegoServiceConfig("licence", null));
        // An emulator-like fingerprint is set before the private step, so that step takes its
        // emulator branch.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        // the step after the licence check, entered directly: the licence check itself never passes
        Method doUnityInit = ZegoAvatarService.class.getDeclaredMethod("doUnityInit", Application.class);
        doUnityInit.setAccessible(true);
        doUnityInit.invoke(null, app);
        assertEquals(ZegoAvatarServiceState.InitFailed, ZegoAvatarService.getState());
        assertEquals(1, count("ZALog:ZegoAvatarService", "not surpport emulator"));
    }

    @Test
    public void aLibraryThatFailsToLoadLeavesTheVersionUnknown() throws Exception {
        // Loads the native library through the normal class loader first, which makes the copy of
        // the class below unable to load it.
        ZegoAvatarService.checkLoadedLibrary();
        // the library binds to one class loader, so a second copy of the class cannot load it
        ClassLoader parent = ZegoAvatarService.class.getClassLoader();
        // Delegates every class except the service to the parent and defines a fresh copy of the
        // service from the parent's bytes. Loading the service a second time through this loader
        // would call defineClass again and fail, so it is loaded only once.
        ClassLoader other = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(ZegoAvatarService.class.getName())) return super.loadClass(name, resolve);
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Class<?> service = other.loadClass(ZegoAvatarService.class.getName());
        // The copy's getVersion reports "unknown" because its library load failed.
        assertEquals("unknown", service.getMethod("getVersion").invoke(null));
    }
}
