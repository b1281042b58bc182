/*
 * Robolectric tests of the React Native bridge module that run each case against a local
 * VerificationServer and a HumanityJs driver for device-1. Each test first calls TestProcess.reset
 * and stops the server afterwards, and some tests stop it midway to make requests fail. Tests
 * either call module methods with callbacks or Promises, or push synthetic camera frames through
 * FrontCamera into the module's frame listener. They then check the recorded JS events, private
 * fields read by reflection and the frames a RecordingCallback captured. Replies arrive
 * asynchronously, so the tests poll with waitFor or pause with idle before asserting.
 */
package com.bririnia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ImageReader;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.google.mediapipe.solutions.hands.Hands;
import com.miverix.bean.DataPalmBean;
import com.miverix.bean.PalmInfo;
import com.miverix.palm.PalmAgent;
import com.miverix.sdk.PalmICallback;
import com.miverix.sdk.PalmManager;
import com.miverix.sdk.SecurityUtils;
import com.talletro.RecordingCallback;
import com.talletro.TestProcess;
import com.talletro.example.FrontCamera;
import com.talletro.example.HumanityJs;
import com.talletro.example.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import verificationserver.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class BririNiaModuleTest {
    /**
     * The server the module talks to; stopped after each test, and earlier when a test needs
     * network failures.
     */
    private VerificationServer server;
    /**
     * Drives the module the way the JavaScript side would and keeps the events it emits.
     */
    private HumanityJs js;

    @Before
    public void start() throws Exception {
        TestProcess.reset();
        server = new VerificationServer().start();
        js = new HumanityJs("device-1");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void initZTPalmLoadsBothModelsAndAsksTheServerForTheUploadFlag() throws Exception {
        js.start(server.url());
        PalmManager palmManager = js.module().getPalmManager$humanity_android();
        // isUpload is set only after the server answers during initialisation, so the test polls
        // for up to 20 s before asserting.
        HumanityJs.waitFor(() -> (Boolean) TestProcess.get(palmManager, "isUpload"), 20_000);
        assertTrue((Boolean) TestProcess.get(palmManager, "isUpload"));
        // Reads the PalmAgent instance and requires both of its model fields to have been loaded.
        PalmAgent agent = PalmAgent.getInstant(null);
        assertNotNull(TestProcess.get(agent, "module"));
        assertNotNull(TestProcess.get(agent, "moduleEX"));
        // Brand and model are joined with no separator, and the OS release is taken as the system
        // version.
        assertEquals(Build.BRAND + Build.MODEL, SecurityUtils.product);
        assertEquals(Build.VERSION.RELEASE, SecurityUtils.systemVersionName);
    }

    @Test
    public void everySdkCallbackReachesJsAsItsEvent() throws Exception {
        js.start(server.url());
        // callBackX is the callback PalmManager passes SDK results to; calling it directly skips
        // the SDK and tests only how each result is mapped to a JS event.
        PalmICallback callback = (PalmICallback) TestProcess.get(js.module().getPalmManager$humanity_android(), "callBackX");
        callback.palmState(1013, "Palm too far", null, new PalmInfo(1013, "Palm too far", 0, 0));
        callback.registPalm("v1", "palm-1");
        callback.identifyResult("v2", "palm-2");
        callback.testResult(new ArrayList<DataPalmBean>());
        callback.initSuccess();
        callback.initFail();
        callback.gestureState(3, 1);
        callback.deviceState(2);
        // Each event is rendered as its name plus its params. The expected list fixes the event
        // order and the param keys (s, palmId, i, i1). It also shows that onPalmState carries only
        // code and msg, dropping the bitmap and PalmInfo, and that test, init success and init
        // fail events carry no params.
        List<String> names = new ArrayList<>();
        for (ReactContext.JSEvent e : js.events()) {
            names.add(e.name + " " + e.params);
        }
        assertEquals(List.of("onPalmState {code=1013, msg=Palm too far}", "onRegisterPalm {s=v1, palmId=palm-1}",
                "onIdentifyResult {s=v2, palmId=palm-2}", "onTestResult null", "onInitSuccess null", "onInitFail null",
                "onGestureState {i=3, i1=1}", "onDeviceState {i=2}"), names);
    }

    @Test
    public void precheckReportsTheDeviceStateOrWhatFailed() throws Exception {
        js.start(server.url());
        // A full precheck step completes and emits a device state with i equal to 0.
        assertEquals("complete", js.step("precheck")[0]);
        assertEquals(0, js.event(0, "onDeviceState", -1).getInt("i"));

        AtomicReference<Object[]> answer = new AtomicReference<>();
        // An empty device id answers with text starting beanError instead of reaching a device
        // state.
        js.module().precheck("", args -> answer.set(args));
        HumanityJs.waitFor(() -> answer.get() != null, 20_000);
        assertTrue(((String) answer.get()[0]).startsWith("beanError"));

        // With the server down, the callback gets onFailure. Taking the event count first limits
        // the later lookup to events that come after this call.
        server.stop();
        int from = js.events().size();
        answer.set(null);
        js.module().precheck("device-1", args -> answer.set(args));
        HumanityJs.waitFor(() -> answer.get() != null, 20_000);
        assertEquals("onFailure", answer.get()[0]);
        // Gives any late event time to arrive, so asserting its absence means something.
        HumanityJs.idle(500);
        assertNull(js.event(from, "onDeviceState", -1));
    }

    @Test
    public void identifyAnswersItsCallbackWhenNoSessionStarts() throws Exception {
        js.start(server.url());
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // An empty id answers exactly beanError, unlike precheck, which only checks the prefix. A
        // device id with the server down answers onFailure, so the callback is answered on both
        // failure paths.
        js.module().identify("", args -> answer.set(args));
        HumanityJs.waitFor(() -> answer.get() != null, 20_000);
        assertEquals("beanError", answer.get()[0]);

        server.stop();
        answer.set(null);
        js.module().identify("device-1", args -> answer.set(args));
        HumanityJs.waitFor(() -> answer.get() != null, 20_000);
        assertEquals("onFailure", answer.get()[0]);
    }

    @Test
    public void aNewReactContextGetsAModuleOfItsOwn() throws Exception {
        js.launch(server.url());
        // A fresh context must get a module different from the running one. Asking again with the
        // same context returns the same module, and peekInstance returns that latest one.
        ReactApplicationContext reloaded = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        BririNiaModule module = BririNiaModule.getInstance(reloaded);
        assertNotSame(js.module(), module);
        assertSame(module, BririNiaModule.getInstance(reloaded));
        assertSame(module, BririNiaModule.peekInstance());
    }

    @Test
    public void aCameraStartWaitsForTheSurfaceAndPauseThenResumeReopens() throws Exception {
        js.launch(server.url());
        List<String> results = new CopyOnWriteArrayList<>();
        // startDirectCamera must neither resolve nor open a camera before the camera view's
        // surface exists; the 100 ms idle gives it a chance to do so too early.
        js.module().startDirectCamera(true, promise(results));
        HumanityJs.idle(100);
        assertTrue(results.isEmpty());
        assertNull(js.cameraProxy().getCameraId());

        // Rendering the view supplies the surface; the pending start then opens camera 1 and
        // resolves.
        js.renderCameraView();
        HumanityJs.idle(100);
        assertEquals(List.of("resolved"), results);
        assertEquals("1", js.cameraProxy().getCameraId());

        // The reader is taken before pausing so the same object can be checked after pauseCamera
        // has released the camera.
        ImageReader reader = (ImageReader) TestProcess.get(js.cameraProxy(), "imageReader");
        js.module().pauseCamera(promise(results));
        assertNull(js.cameraProxy().getCameraId());
        assertNull("a closed reader has no image", reader.acquireLatestImage());
        // Pause and resume take effect without waiting: the camera id is cleared and restored at
        // once, and each of the three calls resolves exactly once.
        js.module().resumeCamera(promise(results));
        assertEquals("1", js.cameraProxy().getCameraId());
        assertEquals(List.of("resolved", "resolved", "resolved"), results);
    }

    @Test
    public void aYuvFrameReachesTheSdkUprightWhateverItsLayout() throws Exception {
        // The tilted pose makes every frame yield a palm state that carries its bitmap, so seen
        // collects exactly what the SDK received.
        List<Bitmap> seen = startWithTiltedHand();
        // Four distinct quadrant colours make any rotation or mirroring of the frame visible.
        Bitmap picture = quadrants(Color.rgb(200, 80, 80), Color.rgb(80, 200, 80), Color.rgb(80, 80, 200), Color.GRAY);
        // The same picture is sent in planar and semi-planar layouts, with 0 and with 48 as the
        // last frame argument.
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(picture, FrontCamera.Layout.PLANAR, 0));
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(picture, FrontCamera.Layout.SEMI_PLANAR, 0));
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(picture, FrontCamera.Layout.PLANAR, 48));
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(picture, FrontCamera.Layout.SEMI_PLANAR, 48));
        // All four must decode to identical 720x1280 bitmaps, so neither the layout nor that
        // argument may change the output.
        assertEquals(4, seen.size());
        int[] first = pixels(seen.get(0));
        for (Bitmap bitmap : seen) {
            assertEquals(720, bitmap.getWidth());
            assertEquals(1280, bitmap.getHeight());
            assertArrayEquals(first, pixels(bitmap));
        }
        // Channels are compared within 3 because the YUV round trip loses precision; top-left
        // staying top-left shows the frame arrives upright and unmirrored.
        assertClose(Color.rgb(200, 80, 80), seen.get(0).getPixel(100, 100));
        assertClose(Color.rgb(80, 200, 80), seen.get(0).getPixel(600, 100));
        assertClose(Color.rgb(80, 80, 200), seen.get(0).getPixel(100, 1200));
        assertClose(Color.GRAY, seen.get(0).getPixel(600, 1200));

        // A raw bitmap is passed on unchanged: the fifth recorded frame is the very same object.
        Bitmap raw = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        js.module().nativeRawStartCamera(raw);
        assertTrue(seen.get(4) == raw);
    }

    @Test
    public void onlyFramesWhosePalmRegionIsExposedWellReachTheSdk() throws Exception {
        List<Bitmap> seen = startWithTiltedHand();
        // The first frame has a dark centre in a lit frame and is held back; the second has a lit
        // centre in a dark frame and passes. Exposure is therefore judged on the central square,
        // not on the whole frame.
        int dark = Color.rgb(20, 20, 20);
        int lit = Color.rgb(125, 125, 125);
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(centred(dark, lit), FrontCamera.Layout.PLANAR, 0));
        assertTrue(seen.isEmpty());
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(centred(lit, dark), FrontCamera.Layout.PLANAR, 0));
        assertEquals(1, seen.size());
    }

    @Test
    public void theSdkPalmCentreIsMeteredWhereThePalmLiesOnTheSensor() throws Exception {
        js.start(server.url());
        PalmICallback callback = (PalmICallback) TestProcess.get(js.module().getPalmManager$humanity_android(), "callBackX");
        // The lit 200-pixel square painted below spans x 100..299 and y 200..399 and is centred on
        // (200, 300), the first two position values given to PalmInfo. The rest of the frame is
        // gray 20.
        PalmInfo palm = new PalmInfo(1013, "Palm too far", 200, 300, 100);
        palm.setLuma(120);
        callback.palmState(1013, "Palm too far", null, palm);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(20, 20, 20));
        for (int y = 200; y < 400; y++) {
            for (int x = 100; x < 300; x++) {
                picture.setPixel(x, y, Color.rgb(125, 125, 125));
            }
        }
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(picture, FrontCamera.Layout.PLANAR, 0));
        // curr_luma must come out near 125, the lit square's gray, rather than the dark frame's
        // average. This shows metering used the region the SDK reported.
        assertEquals(125, (int) (Integer) TestProcess.get(js.cameraProxy(), "curr_luma"), 1);
    }

    @Test
    public void aTooDarkPalmMovesTheCameraTargetLuma() throws Exception {
        js.start(server.url());
        // Rows from 730 down are painted gray 15, so with the palm pose placed the gate reports
        // 1018.
        Bitmap picture = HumanityJs.picture("A");
        for (int y = 730; y < 1280; y++) {
            for (int x = 0; x < 720; x++) {
                picture.setPixel(x, y, Color.rgb(15, 15, 15));
            }
        }
        Hands.placeHand(Person.pose("palm"), "Right", 0.95f);
        FrontCamera.deliver(js.frameListener(), FrontCamera.frame(picture, FrontCamera.Layout.PLANAR, 0));
        assertEquals(1018, js.event(0, "onPalmState", -1).getInt("code"));
        // 140 is the upper limit calibrationTargetLuma allows, as Camera2ProxyTest shows.
        assertEquals(140, js.cameraProxy().getTargetLuma());
    }

    /** The camera runs, and the SDK's palm states go to a recorder; the hand shown is too tilted, a state that carries the frame. */
    private List<Bitmap> startWithTiltedHand() throws Exception {
        js.start(server.url());
        RecordingCallback recorder = new RecordingCallback();
        js.module().getPalmManager$humanity_android().setCallBackX(recorder);
        float[][] pose = Person.pose("palm");
        // Raising landmark 5's z to 0.15 is the tilt that PalmGateTest shows produces state 1021.
        pose[5][2] = 0.15f;
        Hands.placeHand(pose, "Right", 0.95f);
        // The recorder's own list is returned, so frames delivered later appear in it.
        return recorder.frames;
    }

    /**
     * Fills a 720x1280 bitmap split at x 360 and y 640; for example, pixel (600, 100) gets
     * topRight and (100, 1200) gets bottomLeft.
     */
    private static Bitmap quadrants(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 1280; y++) {
            for (int x = 0; x < 720; x++) {
                bitmap.setPixel(x, y, y < 640 ? (x < 360 ? topLeft : topRight) : (x < 360 ? bottomLeft : bottomRight));
            }
        }
        return bitmap;
    }

    /** inner in a 300-pixel square at the centre, outer elsewhere. */
    private static Bitmap centred(int inner, int outer) {
        // The square spans x 210..509 and y 490..789, centred on (360, 640) in the 720x1280 frame.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(outer);
        for (int y = 490; y < 790; y++) {
            for (int x = 210; x < 510; x++) {
                bitmap.setPixel(x, y, inner);
            }
        }
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        // A row-major ARGB copy that lets two bitmaps be compared pixel for pixel.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static void assertClose(int expected, int actual) {
        // Passes when each of R, G and B differs by at most 3; alpha is ignored, and on failure
        // the message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
    }

    private static Promise promise(List<String> results) {
        // Records each settlement as a string, with the code on reject, so tests can assert both
        // the order and the count.
        return new Promise() {
            @Override
            public void resolve(Object value) {
                results.add("resolved");
            }

            @Override
            public void reject(String code, Throwable throwable) {
                results.add("rejected " + code);
            }
        };
    }
}
