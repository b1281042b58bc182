/*
 * Drives the app the way its JS side would. launch builds MainActivity under Robolectric and takes
 * the BririNia module and its Camera2Proxy from the React host. start makes the JS's setup calls
 * and captures the camera's frame listener, and step plays one precheck, enroll or identify. All
 * events are read from the React context's event list, and each step first notes that list's size
 * so it only looks at events its own call caused. Progress comes from idle and waitFor, which run
 * the main looper's queued work and give other threads short real-time sleeps.
 */
package com.talletro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bririnia.BririNiaModule;
import com.bririnia.PalmCameraView;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.miverix.palm.Camera2Proxy;
import com.talletro.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The part of the JS app "Humanity" (not in this project), the front camera and the person in
 * front of it: calls the BririNia module as the JS would and prints every event and result.
 */
public class HumanityJs {
    /**
     * onPalmState codes that, in finished, end a step's frame loop.
     */
    private static final List<Integer> RESULT_CODES = Arrays.asList(1005, 1006, 10051, 10052, 10054, 10055, 10061, 10062, 10064, 10065);

    private final String device;
    /**
     * These fields are set by launch, except frameListener, which start sets; the methods that use
     * them fail before then.
     */
    private Activity activity;
    private ReactHost host;
    private ReactContext reactContext;
    private BririNiaModule bririNia;
    private Camera2Proxy cameraProxy;
    private ImageReader.OnImageAvailableListener frameListener;

    public HumanityJs(String device) {
        this.device = device;
    }

    /** Starts MainActivity, then what the JS does first: events, initZTPalm, the camera view and startDirectCamera. */
    public HumanityJs start(String serverUrl) throws Exception {
        launch(serverUrl);
        bririNia.setEventEmitterCallBackX();
        bririNia.initZTPalm(serverUrl, 80, 200, 14, 18, 7, true);
        renderCameraView();
        bririNia.startDirectCamera(true, promise("startDirectCamera"));
        // Runs the work queued by startDirectCamera before the proxy's listener field is read.
        idle(200);
        frameListener = FrontCamera.listenerOf(cameraProxy);
        return this;
    }

    /** MainActivity started with the module pointed at the server, and the front camera registered. */
    public HumanityJs launch(String serverUrl) throws Exception {
        // Set before the activity is built, so it is already present while setup() creates the
        // application and its React host.
        System.setProperty("bririnia.server.url", serverUrl);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        System.out.println("[app] splash dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        host = ((ReactApplication) activity.getApplication()).getReactHost();
        reactContext = host.getCurrentReactContext();
        bririNia = (BririNiaModule) reactContext.getNativeModule("BririNia");
        // Registered only now, with the activity as context, but still before start calls
        // startDirectCamera.
        FrontCamera.register(activity);
        java.lang.reflect.Field field = BririNiaModule.class.getDeclaredField("camera2Proxy");
        field.setAccessible(true);
        cameraProxy = (Camera2Proxy) field.get(bririNia);
        return this;
    }

    /** Renders PalmCameraView through its manager, and plays the compositor: its surface arrives. */
    public void renderCameraView() {
        // Finds the manager named PalmCameraView; get() throws NoSuchElementException if no
        // package supplies one.
        ViewManager<?, ?> manager = host.getViewManagers().stream()
                .filter(m -> m.getName().equals("PalmCameraView")).findFirst().get();
        View view = manager.createView(new ThemedReactContext((ReactApplicationContext) reactContext, activity));
        activity.setContentView(view);
        // The created view must be a ViewGroup whose first child is the PalmCameraView.
        PalmCameraView cameraView = (PalmCameraView) ((ViewGroup) view).getChildAt(0);
        // Hands the texture listener a 720x1280 portrait surface directly.
        cameraView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    }

    public BririNiaModule module() {
        return bririNia;
    }

    public Camera2Proxy cameraProxy() {
        return cameraProxy;
    }

    public ImageReader.OnImageAvailableListener frameListener() {
        return frameListener;
    }

    public List<ReactContext.JSEvent> events() {
        return reactContext.getJSEvents();
    }

    /**
     * One step: precheck, enroll:IMAGE, identify:IMAGE, enroll:none or identify:none. Frames of
     * the image reach the camera's listener until the step's result event (a bounded number).
     * Returns what the module's callback was given.
     */
    public Object[] step(String step) throws Exception {
        System.out.println("[JS] ---- " + step + " ----");
        // enroll:A splits into enroll and A. Any first part other than precheck or enroll goes to
        // identify.
        String[] parts = step.split(":");
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Keeps the last arguments the callback receives, and these are what step returns.
        Callback callback = args -> {
            System.out.println("[JS] " + parts[0] + " callback " + Arrays.toString(args));
            answer.set(args);
        };
        // Events before this index belong to earlier steps, so event and finished ignore them.
        int from = reactContext.getJSEvents().size();
        if (parts[0].equals("precheck")) {
            bririNia.precheck(device, callback);
            // Precheck ends once the callback has answered and either onDeviceState has arrived or
            // the first argument is not complete. After 10 seconds it ends anyway and may return
            // null.
            waitFor(() -> answer.get() != null && event(from, "onDeviceState", -1) != null
                    || answer.get() != null && !"complete".equals(answer.get()[0]), 10_000);
            return answer.get();
        }
        if (parts[0].equals("enroll")) {
            bririNia.enroll(device, callback);
        } else {
            bririNia.identify(device, callback);
        }
        waitFor(() -> answer.get() != null, 10_000);
        // Frames are sent only after a complete answer; otherwise the answer, or null, is
        // returned.
        if (answer.get() == null || answer.get().length > 0 && !"complete".equals(answer.get()[0])) {
            return answer.get();
        }
        // With identify:none or a bare enroll, frames of picture A still go out, but no hand is
        // shown.
        boolean handShown = parts.length > 1 && !parts[1].equals("none");
        Image frame = frame(handShown ? parts[1] : "A");
        long end = System.currentTimeMillis() + 40_000;
        int frames = 0;
        // Ends on a result event, after 800 frames, or after 40 seconds of real time.
        while (!finished(from) && frames < 800 && System.currentTimeMillis() < end) {
            // The newest onGestureState with i1 == 1 names the requested gesture step in i; i = 7
            // makes the person show step 7.
            WritableMap prompt = event(from, "onGestureState", 1);
            if (handShown && prompt != null) {
                Person.showStep(prompt.getInt("i"));
            } else {
                Person.leave();
            }
            FrontCamera.deliver(frameListener, frame);
            frames++;
            idle(50);
        }
        Person.leave();
        // The condition is never true, so this idles about 1.5 seconds for trailing events and
        // callbacks before the answer is read.
        waitFor(() -> false, 1500);
        System.out.println("[JS] " + step + " done after " + frames + " frames");
        return answer.get();
    }

    public void stop() throws Exception {
        bririNia.pauseCamera(promise("pauseCamera"));
        bririNia.resumeCamera(promise("resumeCamera"));
        idle(200);
    }

    public static Image frame(String name) throws Exception {
        return FrontCamera.frame(picture(name), FrontCamera.Layout.SEMI_PLANAR, 0);
    }

    /** A palm picture (examples/data/palm-NAME.png) as the camera sees it upright, 720x1280. */
    public static Bitmap picture(String name) throws Exception {
        try (InputStream in = HumanityJs.class.getResourceAsStream("/palm-" + name + ".png")) {
            Bitmap small = BitmapFactory.decodeStream(in);
            // Scaled without filtering to 720 wide by 1280 tall, the size FrontCamera.frame reads.
            return Bitmap.createScaledBitmap(small, FrontCamera.HEIGHT, FrontCamera.WIDTH, false);
        }
    }

    /** The latest event of that name since index from (with params.i1 == state when state >= 0). */
    public WritableMap event(int from, String name, int state) {
        List<ReactContext.JSEvent> events = reactContext.getJSEvents();
        // Walks from the newest event back to from, so the latest match wins; a state below 0
        // skips the i1 check.
        for (int i = events.size() - 1; i >= from; i--) {
            ReactContext.JSEvent e = events.get(i);
            if (e.name.equals(name) && (state < 0 || ((WritableMap) e.params).getInt("i1") == state)) {
                return (WritableMap) e.params;
            }
        }
        return null;
    }

    private boolean finished(int from) {
        List<ReactContext.JSEvent> events = reactContext.getJSEvents();
        for (int i = from; i < events.size(); i++) {
            ReactContext.JSEvent e = events.get(i);
            if (e.name.equals("onRegisterPalm") || e.name.equals("onIdentifyResult")
                    || e.name.equals("onPalmState") && (RESULT_CODES.contains(((WritableMap) e.params).getInt("code"))
                    || "Verification failed".equals(((WritableMap) e.params).getString("msg")))
                    || e.name.equals("onGestureState") && ((WritableMap) e.params).getInt("i1") == 2) {
                return true;
            }
        }
        return false;
    }

    public static Promise promise(String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("[JS] " + name + " resolved " + value);
            }

            @Override
            public void reject(String code, Throwable throwable) {
                System.out.println("[JS] " + name + " rejected " + code + " " + throwable);
            }
        };
    }

    public static void idle(long millis) throws InterruptedException {
        // Advances the main looper clock by millis and runs what falls due. It then sleeps up to
        // 20 ms of real time so other threads can post, and runs what they posted; idle(0) only
        // runs work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(Math.min(millis, 20));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls in 10 ms idle steps. On timeout it just returns, so callers must check the
        // condition again.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
    }
}
