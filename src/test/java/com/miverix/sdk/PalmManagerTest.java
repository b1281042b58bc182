/*
 * Drives PalmManager under Robolectric against a VerificationServer, a MockWebServer with one
 * fixed answer, or an address that refuses connections. Every manager built by manager() reports
 * to the one RecordingCallback. Server answers come asynchronously, so tests poll the recorder
 * with HumanityJs.waitFor. register and identify clear the lines first, while the
 * VerificationServer keeps registered palms for the whole test.
 */
package com.miverix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.miverix.palm.ConvertPixelTool;
import com.talletro.RecordingCallback;
import com.talletro.TestProcess;
import com.talletro.example.HumanityJs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import verificationserver.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class PalmManagerTest {
    /**
     * Any request here fails to connect, which reaches the network-error results (deviceState 5,
     * 10054, 10064) without a server.
     */
    private static final String REFUSED = "http://127.0.0.1:9/";

    private VerificationServer server;
    private MockWebServer otherServer;
    private RecordingCallback recorder;
    private final Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);

    @Before
    public void start() throws Exception {
        // Runs first so that singletons left by an earlier test are cleared before any manager is
        // built.
        TestProcess.reset();
        server = new VerificationServer().start();
        otherServer = new MockWebServer();
        recorder = new RecordingCallback();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        otherServer.shutdown();
    }

    private PalmManager manager(String uri) {
        PalmManager palmManager = new PalmManager();
        palmManager.initZTPalm(RuntimeEnvironment.getApplication(), uri, 80, 200, 14, 18, 7, true);
        palmManager.setCallBackX(recorder);
        return palmManager;
    }

    /** A server that gives every call the same answer. */
    private String otherServerAnswering(String body, int code) throws Exception {
        // The dispatcher is replaced on each call, so a manager pointed at otherServer gets the
        // latest answer. The waitFor in the helpers lets one request finish before the answer
        // changes.
        otherServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(code).setBody(body);
            }
        });
        return otherServer.url("/").toString();
    }

    @Test
    public void noGestureProgressWithinTheTimeoutEndsTheStepAndReportsIt() throws Exception {
        PalmManager palmManager = manager(server.url());
        palmManager.startEnroll(server.openSession(), "device-1", 1);
        HumanityJs.waitFor(() -> recorder.has("gestureState 0 2") && !server.errorReports.isEmpty(), 20_000);
        assertEquals("[gestureState 0 1, gestureState 0 2]", recorder.lines.toString());
        assertEquals(1, server.errorReports.size());
    }

    @Test
    public void noPalmIsReportedFromTheFourthFrameInARowAndTheEnvironmentFromTheEleventh() {
        PalmManager palmManager = manager(REFUSED);
        for (int i = 0; i < 3; i++) {
            palmManager.PalmStateFunc(1001, "No palm detected", null, null);
        }
        // Palm too far breaks the run of 1001s, so the 1001 after it counts from one and nothing
        // has been reported yet.
        palmManager.PalmStateFunc(1013, "Palm too far", null, null);
        palmManager.PalmStateFunc(1001, "No palm detected", null, null);
        assertFalse(recorder.hasPrefix("palmState 1001"));
        // These make four 1001s in a row, and the fourth brings exactly one palmState 1001 line.
        for (int i = 0; i < 3; i++) {
            palmManager.PalmStateFunc(1001, "No palm detected", null, null);
        }
        assertEquals(1, recorder.lines.stream().filter(l -> l.startsWith("palmState 1001")).count());
        // The same rule with a longer run: ten environment states in a row stay silent and the
        // eleventh is reported.
        for (int i = 0; i < 10; i++) {
            palmManager.PalmStateFunc(1024, "env", null, null);
        }
        assertFalse(recorder.hasPrefix("palmState 1024"));
        palmManager.PalmStateFunc(1024, "env", null, null);
        assertTrue(recorder.hasPrefix("palmState 1024"));
    }

    @Test
    public void precheckGivesTheDeviceState() throws Exception {
        PalmManager palmManager = manager(server.url());
        // isRoot and isVpn are static, so each is unset before the next case. Root gives 1, VPN 2
        // and neither 0; an unknown session gives 4, and a 500 answer or a refused connection
        // gives 5.
        SecurityUtils.isRoot = true;
        assertEquals("deviceState 1", precheck(palmManager, server.openSession()));
        SecurityUtils.isRoot = false;
        SecurityUtils.isVpn = true;
        assertEquals("deviceState 2", precheck(palmManager, server.openSession()));
        SecurityUtils.isVpn = false;
        assertEquals("deviceState 0", precheck(palmManager, server.openSession()));
        assertEquals("deviceState 4", precheck(palmManager, "unknown-session"));
        assertEquals("deviceState 5", precheck(manager(otherServerAnswering("", 500)), "s"));
        assertEquals("deviceState 5", precheck(manager(REFUSED), "s"));
    }

    private String precheck(PalmManager palmManager, String sessionId) throws Exception {
        // Clearing first makes index 0 this call's start notice and the last line its deviceState,
        // since waitFor returns once one appears.
        recorder.lines.clear();
        palmManager.precheckDevice(sessionId, "device-1");
        HumanityJs.waitFor(() -> recorder.hasPrefix("deviceState"), 20_000);
        assertEquals("palmState 1025 Start pre checking the device", recorder.lines.get(0));
        return recorder.lines.get(recorder.lines.size() - 1);
    }

    @Test
    public void registrationIsAnsweredByTheServerCode() throws Exception {
        String palmA = features(1);
        register(manager(server.url()), server.openSession(), palmA, "registPalm palm-1");
        register(manager(server.url()), server.openSession(), palmA, "palmState 10051 Palm  exist");
        assertTrue(recorder.has("testResult 1"));
        register(manager(otherServerAnswering("{\"code\":2005,\"msg\":\"exist\"}", 200)), "s", palmA, "palmState 10051 Palm  exist");
        register(manager(server.url()), "unknown-session", features(2), "palmState 10052 session expired");
        String busy = otherServerAnswering("{\"code\":3000,\"msg\":\"busy\",\"data\":{\"vcode\":\"v\"}}", 200);
        register(manager(busy), "s", palmA, "palmState 1005 busy");
        register(manager(REFUSED), "s", palmA, "palmState 10054 Abnormal network connection");
    }

    private void register(PalmManager palmManager, String sessionId, String palm, String expected) throws Exception {
        recorder.lines.clear();
        palmManager.startEnroll(sessionId, "device-1", 1000);
        palmManager.registPalmInfo(palm, frame, 0);
        // The two registPalmInfo calls, with last argument 0 then 1, must report synchronously
        // before the server's answer is awaited.
        assertTrue(recorder.has("gestureState 5 1"));
        palmManager.registPalmInfo(palm, frame, 1);
        assertTrue(recorder.has("palmState 1015 Palm collection successful"));
        HumanityJs.waitFor(() -> recorder.has(expected), 20_000);
        assertTrue(expected + " in " + recorder.lines, recorder.has(expected));
    }

    @Test
    public void identificationIsAnsweredByTheServerCode() throws Exception {
        String palmA = features(1);
        register(manager(server.url()), server.openSession(), palmA, "registPalm palm-1");
        identify(manager(server.url()), server.openSession(), palmA, "identifyResult palm-1");
        identify(manager(server.url()), server.openSession(), features(2), "palmState 10061 Palm does not exist");
        identify(manager(server.url()), "unknown-session", palmA, "palmState 10062 session expired");
        String busy = otherServerAnswering("{\"code\":3000,\"msg\":\"busy\"}", 200);
        identify(manager(busy), "s", palmA, "palmState 1006 busy");
        identify(manager(REFUSED), "s", palmA, "palmState 10064 Abnormal network connection");
    }

    @Test
    public void aFailedIdentificationIsRetriedThreeTimesThenFails() throws Exception {
        PalmManager palmManager = manager(server.url());
        palmManager.startIdentify(server.openSession());
        for (int attempt = 0; attempt < 4; attempt++) {
            assertFalse(recorder.hasPrefix("palmState 1002"));
            palmManager.identifyResult(0, false, 0, features(1), frame, 1);
            HumanityJs.idle(2100);
        }
        assertTrue(recorder.has("palmState 1002 Verification failed"));
    }

    private void identify(PalmManager palmManager, String sessionId, String palm, String expected) throws Exception {
        recorder.lines.clear();
        palmManager.startIdentify(sessionId);
        palmManager.identifyResult(0, true, 0, palm, frame, 0);
        palmManager.identifyResult(0, true, 0, palm, frame, 1);
        HumanityJs.waitFor(() -> recorder.has(expected), 20_000);
        assertTrue(expected + " in " + recorder.lines, recorder.has(expected));
    }

    /** A palm's feature string as the SDK sends it: 1024 floats. */
    private static String features(int seed) {
        // A seeded Random makes the string repeatable: seed 1 is always the same palmA, and seed 2
        // is a palm the server never stored. Values lie in [-0.5, 0.5).
        Random random = new Random(seed);
        float[] values = new float[1024];
        for (int i = 0; i < values.length; i++) {
            values[i] = random.nextFloat() - 0.5f;
        }
        return ConvertPixelTool.convertFeatureToStr(values);
    }
}
