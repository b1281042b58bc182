/*
 * Exercises PalmManager's guards and the helpers around it under Robolectric: the permission
 * request, the refusals of startCamera and startEnroll, PalmAgent features of palm crops, NV21
 * decoding and crop saving in BitmapUtils, and SecurityUtils device facts. Each test first clears
 * process-wide singletons with TestProcess.reset.
 */
package com.miverix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miverix.palm.Camera2Proxy;
import com.miverix.palm.PalmAgent;
import com.miverix.utils.BitmapUtils;
import com.talletro.TestProcess;
import com.talletro.example.HumanityJs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        TestProcess.reset();
    }

    @Test
    public void missingPhoneOrLocationPermissionsAreAllRequested() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With nothing granted, all three permissions go out in one request, in this order; once
        // the app holds them, no request is made.
        new PalmManager().checkPermision(activity);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        Activity granted = Robolectric.setupActivity(Activity.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        new PalmManager().checkPermision(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void framesNeedAnInitialisedSdkAndAStartedCamera() {
        PalmManager palmManager = new PalmManager();
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // startCamera before initZTPalm throws; after init, a Camera2Proxy that was never opened
        // is refused with the exact message checked below.
        assertThrows(RuntimeException.class, () -> palmManager.startCamera(720, 1280, 100, frame));
        palmManager.initZTPalm(app, "http://127.0.0.1:9/", 80, 200, 14, 18, 7, true);
        Camera2Proxy proxy = new Camera2Proxy(Robolectric.setupActivity(Activity.class));
        RuntimeException e = assertThrows(RuntimeException.class, () -> palmManager.startCamera(proxy, frame));
        assertEquals("palmManager.startCamera camera2Proxy not init success", e.getMessage());
        assertEquals("1.0", palmManager.shared());
    }

    @Test
    public void aDestroyedManagerCanTimeNoMoreGestures() {
        PalmManager palmManager = new PalmManager();
        palmManager.initZTPalm(app, "http://127.0.0.1:9/", 80, 200, 14, 18, 7, true);
        palmManager.destroy();
        assertThrows(IllegalStateException.class, () -> palmManager.startEnroll("session", "device-1", 30));
    }

    @Test
    public void theFeatureOfAPalmCropHas512ValuesAndTellsPalmsApart() throws Exception {
        PalmManager palmManager = new PalmManager();
        palmManager.initZTPalm(app, "http://127.0.0.1:9/", 80, 200, 14, 18, 7, true);
        // Both crops are 128x128, taken at (200, 600) of two pictures. A feature must have 512
        // values, must equal exactly (delta 0) the feature of a copy of the same crop, and must
        // have a dot product under 0.5 with the other palm's feature.
        Bitmap cropA = Bitmap.createBitmap(HumanityJs.picture("A"), 200, 600, 128, 128);
        Bitmap cropB = Bitmap.createBitmap(HumanityJs.picture("B"), 200, 600, 128, 128);
        float[] a = PalmAgent.getInstant(app).getFeatureFromROI(cropA);
        float[] b = PalmAgent.getInstant(app).getFeatureFromROI(cropB);
        assertEquals(512, a.length);
        assertArrayEquals(a, PalmAgent.getInstant(app).getFeatureFromROI(cropA.copy(Bitmap.Config.ARGB_8888, false)), 0);
        double dot = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
        }
        // The dot value is the failure message, so a failing run shows how close the palms came.
        assertTrue(String.valueOf(dot), dot < 0.5);
        // Checks only that the manager's own getFeatureFromROI completes with a null second
        // argument.
        palmManager.getFeatureFromROI(cropA, null);
    }

    @Test
    public void nv21LumaIsVideoRangeAndPixelsAreOpaque() {
        // A 2x2 NV21 image is 4 luma bytes and 2 chroma bytes, 6 in all; chroma 128 carries no
        // colour.
        byte[] nv21 = new byte[2 * 2 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        nv21[0] = 16;
        nv21[1] = 126;
        Bitmap bitmap = BitmapUtils.nv21ToBitmap(nv21, 2, 2);
        // Video range: luma 16 must give opaque black, and luma 126 must give grey 128, consistent
        // with (126 - 16) * 255 / 219 ≈ 128.08.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(128, 128, 128), bitmap.getPixel(1, 0));
    }

    @Test
    public void aCropIsSavedIntoTheUploadFolderEvenBeforeItExists() {
        File upload = new File(app.getFilesDir(), "upload");
        // The upload folder under filesDir is absent at first, so saveCropBitmap must create it
        // before writing a non-empty file.
        assertFalse(upload.exists());
        BitmapUtils.saveCropBitmap("crop.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), app);
        assertTrue(new File(upload, "crop.png").length() > 0);
    }

    @Test
    public void deviceFactsKeepTheirFallbackIdAndSeeAVpn() {
        String gaid = SecurityUtils.getGAIDDefault(app);
        // getGAIDDefault must give the same id on every call, shaped as lowercase letters,
        // underscore, digits, underscore and four digits.
        assertEquals(gaid, SecurityUtils.getGAIDDefault(app));
        assertTrue(gaid, gaid.matches("[a-z]*_\\d+_\\d{4}"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertFalse(SecurityUtils.isVpn(app));
        // Marking the active network as TYPE_VPN is what turns isVpn from false to true.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(SecurityUtils.isVpn(app));
    }
}
