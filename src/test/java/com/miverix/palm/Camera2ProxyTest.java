/*
 * Robolectric tests of Camera2Proxy's luma target and manual exposure on an activity with a front
 * camera registered through FrontCamera. The calibration test needs no camera. The other tests
 * open a session with startSession, which polls the proxy's background looper until
 * cameraCaptureSession is set, and then read its private capture state.
 */
package com.miverix.palm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.view.TextureView;

import com.talletro.TestProcess;
import com.talletro.example.FrontCamera;
import com.talletro.example.HumanityJs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Camera2ProxyTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final Camera2Proxy proxy = new Camera2Proxy(activity);

    @Test
    public void calibrationMovesTheTargetByTheLumaGapWithin90And140() {
        // Each call adds currLuma minus the given luma to the target and clamps the result to
        // 90..140. For example, 130-110 puts it at the 140 cap, then 100-120 brings it to 120, and
        // 100-160 would give 60, which clamps to 90. A given luma of 0 is a special case that
        // resets the target to 125 instead.
        proxy.setCurrLuma(130);
        proxy.calibrationTargetLuma(110);
        assertEquals(140, proxy.getTargetLuma());
        proxy.setCurrLuma(100);
        proxy.calibrationTargetLuma(120);
        assertEquals(120, proxy.getTargetLuma());
        proxy.calibrationTargetLuma(160);
        assertEquals(90, proxy.getTargetLuma());
        proxy.calibrationTargetLuma(0);
        assertEquals(125, proxy.getTargetLuma());
    }

    @Test
    public void exposureIsAdjustedOnlyOutsideBothBandsThenWaitsEightFrames() throws Exception {
        startSession();
        // Robolectric's session cannot abort captures; the device's side of it is a mock.
        TestProcess.set(Camera2Proxy.class, proxy, "cameraCaptureSession", mock(CameraCaptureSession.class));

        // 0, 105 and 92 all return true, meaning no adjustment, so the exposure read after them is
        // the settled one.
        assertTrue(proxy.checkAdjustManualExposure(0));
        assertTrue(proxy.checkAdjustManualExposure(105));
        assertTrue(proxy.checkAdjustManualExposure(92));
        String settled = proxy.getAeCurrExp();
        // 60 lies outside both bands, so false is returned and the exposure value changes.
        assertFalse(proxy.checkAdjustManualExposure(60));
        String adjusted = proxy.getAeCurrExp();
        assertNotEquals(settled, adjusted);
        // The next eight calls still return false but leave the exposure alone; the ninth adjusts
        // again, so adjustments are at least eight frames apart.
        for (int frame = 0; frame < 8; frame++) {
            assertFalse(proxy.checkAdjustManualExposure(60));
            assertEquals(adjusted, proxy.getAeCurrExp());
        }
        assertFalse(proxy.checkAdjustManualExposure(60));
        assertNotEquals(adjusted, proxy.getAeCurrExp());
        // Back inside the band, 125 returns true at once.
        assertTrue(proxy.checkAdjustManualExposure(125));
    }

    @Test
    public void onAModelThatNeedsAutoExposureTheRequestLeavesTheControlsOnAuto() throws Exception {
        // The model is set before startSession; for this model the built request keeps
        // CONTROL_MODE_AUTO and AE_MODE_ON.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-A256E");
        startSession();
        CaptureRequest.Builder builder = (CaptureRequest.Builder) TestProcess.get(proxy, "captureRequestBuilder");
        assertEquals(CaptureRequest.CONTROL_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
    }

    private void startSession() throws Exception {
        FrontCamera.register(activity);
        // A surface is supplied before startCamera, since a start waits for one, as the module
        // test shows.
        proxy.setSurfaceTexture(new TextureView(activity), new SurfaceTexture(0));
        proxy.startCamera(true, reader -> { });
        Handler background = (Handler) TestProcess.get(proxy, "backgroundHandler");
        // Each poll idles the background looper so queued camera callbacks run, until the session
        // is set or 5 s pass.
        HumanityJs.waitFor(() -> {
            shadowOf(background.getLooper()).idle();
            return TestProcess.get(proxy, "cameraCaptureSession") != null;
        }, 5000);
    }
}
