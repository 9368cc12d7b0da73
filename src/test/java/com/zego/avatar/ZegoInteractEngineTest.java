/*
 * Tests the interact engine under Robolectric by building an engine or capture object and checking
 * what it produces. startDetectExpression and stopDetectExpression post their work to the shared
 * AvatarThreadLooper, so each test calls drain before reading engine state. Permissions are
 * granted on the application shadow before detection is asked to start, and the camera test checks
 * the refusal first. Other tests cover face features read from a bitmap, a delegate destroyed
 * while it delivers a frame, frames fed through a fake camera, and the 270-degree YUV rotation.
 */
package com.zego.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zego.avatar.bean.ZegoExpression;
import com.zego.avatar.bean.ZegoExpressionDetectMode;
import com.zego.avatar.bean.ZegoFaceFeature;
import com.zego.avatar.bean.ZegoHairLengthType;
import com.zego.camera.CameraUtil;
import com.zego.camera.KiwiCamera;
import com.zego.camera.KiwiFakeCamera;
import com.zego.core.AudioCapture;
import com.zego.core.AvatarThreadLooper;
import com.zego.core.ZegoAvatarUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZegoInteractEngineTest {
    /**
     * setUp hands this application to ZegoAvatarUtil.setContext before every test, so engine code
     * built in a test can reach it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A custom audio source, as an app plugs in instead of the microphone. */
    static class Source extends AudioDataDelegate {
        /**
         * Only onStart and onStop change this flag, so the tests read it to see whether the engine
         * started or stopped the delegate.
         */
        boolean running;

        @Override
        public void onStart() {
            running = true;
        }

        @Override
        public void onStop() {
            running = false;
        }

        @Override
        public void onDestroy() {
        }
    }

    /**
     * Runs before every test, so checkLoadedLibrary and the context are in place before any engine
     * is constructed.
     */
    @Before
    public void setUp() {
        ZegoAvatarService.checkLoadedLibrary();
        ZegoAvatarUtil.setContext(app);
    }

    /**
     * Posts a countdown to the avatar looper and waits for it, so work the engine posted there
     * earlier has had its turn before the test checks state. A looper that has not run it within
     * five seconds fails the test.
     */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AvatarThreadLooper.getInstance().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Fills 640 bytes with 320 little-endian 16-bit samples alternating between +amplitude and
     * -amplitude (4000 gives 4000, -4000, 4000, and so on). The position is left at 640.
     */
    private static ByteBuffer tone(short amplitude) {
        ByteBuffer pcm = ByteBuffer.allocateDirect(640).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 320; i++) pcm.putShort((short) (i % 2 == 0 ? amplitude : -amplitude));
        return pcm;
    }

    @Test
    public void audioDetectionRunsTheDelegateAndTurnsSoundIntoExpressions() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ZegoInteractEngine engine = new ZegoInteractEngine("ai/");
        // Without a custom delegate the engine reads from AudioCapture. setCustomAudioDelegate
        // swaps in Source, so detection is fed by the test and not the microphone.
        assertTrue(engine.getAudioDelegate() instanceof AudioCapture);
        Source source = new Source();
        engine.setCustomAudioDelegate(source);
        List<ZegoExpression> expressions = new CopyOnWriteArrayList<>();

        engine.startDetectExpression(ZegoExpressionDetectMode.Audio, expressions::add);
        drain();
        assertTrue(engine.isStarted());
        assertTrue(source.running);
        assertEquals(ZegoExpressionDetectMode.Audio.getModel(), engine.getDetectExpressionMode());
        // Frames go through the delegate synchronously with no drain, so expressions must already
        // be there for the next asserts. The 4000 tone at timestamp 20 should give index 24 near
        // 0.5, and silence at 40 should give 0.
        source.sendAudioData(tone((short) 4000), 640, 1, 20);
        source.sendAudioData(tone((short) 0), 640, 1, 40);
        assertEquals(2, expressions.size());
        assertEquals(0.5f, expressions.get(0).expressions[24], 0.01f);
        assertEquals(20, expressions.get(0).timeStamp);
        assertEquals(0f, expressions.get(1).expressions[24], 0f);

        engine.stopDetectExpression();
        drain();
        assertFalse(engine.isStarted());
        assertFalse(source.running);
        // Once stopped, neither the delegate's own level nor the engine's sendAudioLevel may add
        // an expression, so the count must stay at 2.
        source.sendAudioLevel(0.9f, 0);
        engine.sendAudioLevel(0.9f, 60);
        assertEquals(2, expressions.size());
    }

    @Test
    public void cameraDetectionNeedsThePermissionAndLeavesAudioAlone() throws Exception {
        // No camera permission is granted yet, so the first start must leave the engine stopped.
        // It must also log exactly one line carrying the CameraPression code, counted under the
        // ZALog:ZegoAvatarService tag.
        ZegoInteractEngine engine = new ZegoInteractEngine("ai/");
        Source source = new Source();
        engine.setCustomAudioDelegate(source);
        engine.startDetectExpression(ZegoExpressionDetectMode.Camera, e -> { });
        drain();
        assertFalse(engine.isStarted());
        assertEquals(1, ZegoAvatarServiceTest.count("ZALog:ZegoAvatarService",
                "code = " + ZegoAvatarErrorCode.CameraPression.getErrorCode()));

        // With the permission granted, camera mode starts, but the custom audio source must stay
        // stopped.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        engine.startDetectExpression(ZegoExpressionDetectMode.Camera, e -> { });
        drain();
        assertTrue(engine.isStarted());
        assertFalse(source.running);
    }

    @Test
    public void faceFeaturesComeFromTheImage() {
        ZegoInteractEngine engine = new ZegoInteractEngine("ai/");
        // A plain white 100x100 image should read as bald, with no beard and no glasses.
        Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.WHITE);
        ZegoFaceFeature bare = engine.detectFaceFeature(face);
        assertEquals(ZegoHairLengthType.Bald, bare.hairInfo.length);
        assertFalse(bare.beardInfo.has);
        assertFalse(bare.glass);

        // 1400 zero-valued pixels fill the 100-wide, 14-row strip at the top. The second call
        // reuses them for a 40x10 block covering x 30 to 69 and y 86 to 95.
        int[] black = new int[100 * 14];
        face.setPixels(black, 0, 100, 0, 0, 100, 14);   // hair on top, sides bare
        face.setPixels(black, 0, 40, 30, 86, 40, 10);   // beard on the chin
        ZegoFaceFeature bearded = engine.detectFaceFeature(face);
        assertEquals(ZegoHairLengthType.Short, bearded.hairInfo.length);
        assertTrue(bearded.beardInfo.has && bearded.beardInfo.bottom);
        assertFalse(bearded.beardInfo.top);
        // A null bitmap gives a null feature instead of an exception.
        assertNull(engine.detectFaceFeature(null));
    }

    @Test
    public void destroyWaitsForTheFrameBeingDelivered() {
        Source source = new Source();
        int[] calls = new int[1];
        // The first delivery starts a thread that destroys the source and waits at most 200 ms for
        // it. If destroy waits for the current frame, that join times out and delivery goes on, so
        // the second registration still gets the frame and calls reaches 2.
        IDataCallback callback = new IDataCallback() {
            @Override
            public void sendAudioData(ByteBuffer data, int length, int sampleRate, long timestamp) {
                if (calls[0]++ == 0) {
                    Thread destroy = new Thread(source::destroy);
                    destroy.start();
                    try {
                        destroy.join(200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public void sendAudioLevel(float audioLevel, int index) {
            }
        };
        // The same callback is registered under keys 1 and 2, so one frame counts as two calls.
        source.addDataCallback(1, callback);
        source.addDataCallback(2, callback);
        source.start(1);
        source.sendAudioData(tone((short) 0), 640, 1, 0);
        assertEquals(2, calls[0]);
    }

    @Test
    public void fakeCameraFramesCarryTheirOwnSize() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ZegoInteractEngine engine = new ZegoInteractEngine("ai/");
        List<ZegoExpression> expressions = new CopyOnWriteArrayList<>();
        engine.startDetectExpression(ZegoExpressionDetectMode.Camera, expressions::add);
        drain();
        // The engine's mNativePtr is read by reflection so the fake camera feeds the same native
        // engine that detection started on. Its 10x10 and 20x20 images send frames of two sizes
        // through one session.
        KiwiFakeCamera camera = new KiwiFakeCamera(ReflectionHelpers.<Long>getField(engine, "mNativePtr"));
        Bitmap dark = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.WHITE);
        // The 50 zero pixels fill rows 0 to 4 of the 10x10 image.
        dark.setPixels(new int[50], 0, 10, 0, 0, 10, 5);   // upper half dark: eyes closed
        Bitmap light = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        light.eraseColor(Color.WHITE);
        // this app bundles no imgs/ for the fake camera; the second image is shown first
        ReflectionHelpers.<List<Bitmap>>getField(camera, "bitmaps").addAll(List.of(light, dark));
        camera.start(0, 0);
        // Polls up to 250 times at 20 ms, about five seconds, for two expressions before stopping
        // the camera.
        for (int i = 0; i < 250 && expressions.size() < 2; i++) Thread.sleep(20);
        camera.stop();
        // The dark image comes first and should give index 8 at 1; the white one should give 0.
        assertEquals(1f, expressions.get(0).expressions[8], 0f);
        assertEquals(0f, expressions.get(1).expressions[8], 0f);
    }

    @Test
    public void cameraStartsOnTheServiceContextAndFramesTurn() throws Exception {
        KiwiCamera camera = new KiwiCamera(0);
        camera.start(640, 480);   // on the application context, as ZegoAvatarService.init sets it
        // Waits up to about five seconds for the camera to report a width, which shows it opened
        // on the application context.
        for (int i = 0; i < 250 && camera.mCameraWidth == 0; i++) Thread.sleep(20);
        camera.stop();
        assertNotEquals(0, camera.mCameraWidth);

        // a 4x2 frame turned by 270 degrees: its columns, from the rightmost, become rows
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // The 8-byte Y plane turns as described above. The 4 chroma bytes after it keep their
        // pairs but reverse the pair order: (8,9),(10,11) becomes 10,11,8,9.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9},
                CameraUtil.rotateYUV420Degree270(frame, new byte[12], 4, 2));
    }
}
