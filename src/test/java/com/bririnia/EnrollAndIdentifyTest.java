/*
 * End-to-end tests in which HumanityJs runs named steps such as enroll:A or identify:B against a
 * fresh VerificationServer. The assertions read the JS event log and the image names the server
 * received. Before each later step the test notes the event count, so lookups see only the events
 * that step produced.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableMap;
import com.talletro.TestProcess;
import com.talletro.example.HumanityJs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import verificationserver.VerificationServer;

/** Enroll and identify end to end: JS call, camera frames, gestures, captures, server. */
@RunWith(RobolectricTestRunner.class)
public class EnrollAndIdentifyTest {
    private VerificationServer server;
    private HumanityJs js;

    @Before
    public void start() throws Exception {
        TestProcess.reset();
        server = new VerificationServer().start();
        js = new HumanityJs("device-1").start(server.url());
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void enrollRegistersThePalmOnceAndUploadsItsImages() throws Exception {
        // A first enrollment of hand A registers palm-1, uploads both right and left images, and
        // emits a gesture state for every step from 0 to 9.
        assertEquals("complete", js.step("enroll:A")[0]);
        WritableMap registered = js.event(0, "onRegisterPalm", -1);
        assertEquals("palm-1", registered.getString("palmId"));
        assertTrue(server.images.contains("imageRight") && server.images.contains("imageLeft"));
        for (int step = 0; step <= 9; step++) {
            assertNotNull("gesture step " + step, gestureStep(step));
        }

        // Enrolling the same hand again must not register it: state 10051 is reported, a test
        // result is emitted, and no onRegisterPalm follows.
        int from = js.events().size();
        js.step("enroll:A");
        assertEquals(10051, js.event(from, "onPalmState", -1).getInt("code"));
        assertTrue(js.events().subList(from, js.events().size()).stream().anyMatch(e -> e.name.equals("onTestResult")));
        assertNull(js.event(from, "onRegisterPalm", -1));
    }

    @Test
    public void identifyFindsTheEnrolledPalmAndNoOther() throws Exception {
        js.step("enroll:A");
        int from = js.events().size();
        // Only A is enrolled, so identifying A returns palm-1.
        js.step("identify:A");
        assertEquals("palm-1", js.event(from, "onIdentifyResult", -1).getString("palmId"));

        from = js.events().size();
        // Identifying B yields state 10061 and no identify result.
        js.step("identify:B");
        assertEquals(10061, js.event(from, "onPalmState", -1).getInt("code"));
        assertNull(js.event(from, "onIdentifyResult", -1));
    }

    /**
     * Returns the first gesture-state event whose i equals step, or null if there is none.
     */
    private Object gestureStep(int step) {
        return js.events().stream().filter(e -> e.name.equals("onGestureState")
                && ((WritableMap) e.params).getInt("i") == step).findFirst().orElse(null);
    }
}
