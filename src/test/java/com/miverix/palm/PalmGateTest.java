/*
 * Drives PalmManager.startCamera with 720x1280 frames while Hands.placeHand supplies the detected
 * landmarks, and checks the last state the recorder saw for each frame. An anonymous subclass
 * copies every state into agentStates before calling super, so states that PalmManager keeps from
 * the callback are still visible. Each pose starts from Person's palm landmarks and is changed by
 * scale, shift or a direct edit so that a single check fails. The result none means the frame
 * produced no recorded state, which is how a passing frame looks.
 */
package com.miverix.palm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.mediapipe.solutions.hands.Hands;
import com.miverix.bean.PalmInfo;
import com.miverix.sdk.PalmManager;
import com.talletro.RecordingCallback;
import com.talletro.TestProcess;
import com.talletro.example.HumanityJs;
import com.talletro.example.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** PalmAgent's gate on frames that reach the SDK through PalmManager.startCamera. */
@RunWith(RobolectricTestRunner.class)
public class PalmGateTest {
    /**
     * Collects lines such as "palmState 1013 Palm too far" from the callback set in start.
     */
    private final RecordingCallback recorder = new RecordingCallback();
    /** Every state PalmAgent reports, before PalmManager filters them. */
    private final List<Integer> agentStates = new CopyOnWriteArrayList<>();
    private PalmManager palmManager;
    private Bitmap palm;

    @Before
    public void start() throws Exception {
        TestProcess.reset();
        palmManager = new PalmManager() {
            @Override
            public void PalmStateFunc(int state, String msg, Bitmap bitmap, PalmInfo palmInfo) {
                agentStates.add(state);
                super.PalmStateFunc(state, msg, bitmap, palmInfo);
            }
        };
        palmManager.initZTPalm(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/", 80, 200, 14, 18, 7, true);
        palmManager.setCallBackX(recorder);
        // Picture A is the frame whose lighting passes, as the last case of the first test shows.
        palm = HumanityJs.picture("A");
    }

    /** The palm pose of the hand whose index base is left of its pinky base, changed by change. */
    private static float[][] palmPose(Consumer<float[][]> change) throws Exception {
        float[][] pose = Person.pose("palm");
        change.accept(pose);
        return pose;
    }

    /**
     * Scales x and y about (0.5, 0.62) and leaves z alone; with factor 0.7, x 0.6 becomes 0.57.
     * 0.7 shrinks the hand to too far, and 2.2 grows it to too close.
     */
    private static Consumer<float[][]> scale(float factor) {
        return pose -> {
            for (float[] p : pose) {
                p[0] = 0.5f + (p[0] - 0.5f) * factor;
                p[1] = 0.62f + (p[1] - 0.62f) * factor;
            }
        };
    }

    /**
     * Moves every landmark by dx and dy in normalized units; as the tests show, shift(-0.3, 0) is
     * reported as too right and shift(0.3, 0) as too left.
     */
    private static Consumer<float[][]> shift(float dx, float dy) {
        return pose -> {
            for (float[] p : pose) {
                p[0] += dx;
                p[1] += dy;
            }
        };
    }

    /**
     * Clears the recorder before the frame so only this call's states count; returns the last
     * line, or none if nothing was reported.
     */
    private String state(float[][] pose, String label, Bitmap frame) {
        Hands.placeHand(pose, label, 0.95f);
        recorder.lines.clear();
        palmManager.startCamera(720, 1280, 100, frame);
        return recorder.lines.isEmpty() ? "none" : recorder.lines.get(recorder.lines.size() - 1);
    }

    @Test
    public void thePalmMustFaceTheCameraOpenUprightAndInTheFrame() throws Exception {
        assertEquals("palmState 1013 Palm too far", state(palmPose(scale(0.7f)), "Right", palm));
        assertEquals("palmState 1014 Palm too close", state(palmPose(scale(2.2f)), "Right", palm));
        assertEquals("palmState 1009 Palm too right", state(palmPose(shift(-0.3f, 0)), "Right", palm));
        assertEquals("palmState 1010 Palm too left", state(palmPose(shift(0.3f, 0)), "Right", palm));
        assertEquals("palmState 1011 Palm too up", state(palmPose(shift(0, -0.5f)), "Right", palm));
        assertEquals("palmState 1012 Palm too low", state(palmPose(shift(0, 0.25f)), "Right", palm));
        // Raising landmark 5's z to 0.15 trips the tilt check.
        assertEquals("palmState 1021 Palm too tilt", state(palmPose(p -> p[5][2] = 0.15f), "Right", palm));
        // Labelling the unchanged pose Left, or labelling the mirrored pose Right, is read as the
        // back of the palm.
        assertEquals("palmState 1017 The back of the palm is invalid", state(palmPose(p -> { }), "Left", palm));
        assertEquals("palmState 1017 The back of the palm is invalid", state(Person.mirrored(Person.pose("palm")), "Right", palm));
        // Reflecting y about 0.62 (1.24 minus y) turns the hand upside down.
        assertEquals("palmState 1016 Invalid palm orientation", state(palmPose(p -> {
            for (float[] point : p) {
                point[1] = 1.24f - point[1];
            }
        }), "Right", palm));
        // Copying landmark 10 onto 12 folds the middle finger, so the palm does not count as open.
        assertEquals("palmState 1020 Please open your palm", state(palmPose(p -> {
            p[12] = p[10].clone();
        }), "Right", palm));
        // The unchanged pose labelled Right passes every check.
        assertEquals("none", state(palmPose(p -> { }), "Right", palm));
    }

    @Test
    public void thePalmRegionMustBeNeitherDarkNorBright() throws Exception {
        // Flat gray 40 fails as too dark and flat gray 230 as too bright.
        assertEquals("palmState 1018 Too dark", state(palmPose(p -> { }), "Right", flat(40)));
        assertEquals("palmState 1023 Too brightness", state(palmPose(p -> { }), "Right", flat(230)));
    }

    @Test
    public void aSteadyPalmMustShowTextureAndSharpness() throws Exception {
        // Flat 125 passes three frames in a row, and the fourth is then rejected for noise, so the
        // texture check fires only after a run of steady frames.
        for (int i = 0; i < 3; i++) {
            assertEquals("none", state(palmPose(p -> { }), "Right", flat(125)));
        }
        assertEquals("palmState 1019 Noise exception", state(palmPose(p -> { }), "Right", flat(125)));
        // A vertical ramp from 40 down to 209 at the bottom row has gradient but no fine detail,
        // and it is reported as abnormal clarity.
        Bitmap ramp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 720; x++) {
            for (int y = 0; y < 1280; y++) {
                int v = 40 + y * 170 / 1280;
                ramp.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        assertEquals("palmState 1019 Abnormal clarity", state(palmPose(p -> { }), "Right", ramp));
    }

    @Test
    public void repeatedQualityFailuresLockTheGateUntilANewStepStarts() throws Exception {
        // Sixteen too-dark frames in a row lock the gate. The next three frames reach the recorder
        // with nothing, and the agent reports a single 1024 that PalmManager does not pass on.
        for (int i = 0; i < 16; i++) {
            assertEquals("palmState 1018 Too dark", state(palmPose(p -> { }), "Right", flat(40)));
        }
        agentStates.clear();
        for (int i = 0; i < 3; i++) {
            assertEquals("none", state(palmPose(p -> { }), "Right", flat(40)));
        }
        assertEquals(List.of(1024), agentStates);
        // Starting an enrollment and showing gesture step 0 unlocks the gate, so a good frame then
        // produces a gesture state.
        palmManager.startEnroll("session", "device-1", 1000);
        Person.showStep(0);
        recorder.lines.clear();
        palmManager.startCamera(720, 1280, 100, palm);
        assertTrue(recorder.lines.toString(), recorder.hasPrefix("gestureState"));
    }

    /**
     * A uniform gray frame at the 720x1280 size startCamera is told to expect.
     */
    private static Bitmap flat(int gray) {
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(gray, gray, gray));
        return bitmap;
    }
}
