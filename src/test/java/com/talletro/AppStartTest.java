/*
 * Launches MainActivity under Robolectric and checks that a splash dialog shows and that the React
 * host built BririNiaModule, a module named SplashScreen and a PalmCameraViewManager.
 */
package com.talletro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bririnia.BririNiaModule;
import com.bririnia.PalmCameraViewManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void freshProcess() {
        TestProcess.reset();
    }

    @Test
    public void startShowsSplashAndHostBuildsModules() {
        Robolectric.buildActivity(MainActivity.class).create();
        // Runs the work queued on the main looper before the checks, so they see what creation
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The host comes from the application, so the cast fails with ClassCastException if the
        // app is not a ReactApplication.
        ReactHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost();
        assertNotNull(host.getCurrentReactContext().getNativeModule(BririNiaModule.class));
        assertNotNull(host.getCurrentReactContext().getNativeModule("SplashScreen"));
        assertTrue(host.getViewManagers().stream().anyMatch(m -> m instanceof PalmCameraViewManager));
    }
}
