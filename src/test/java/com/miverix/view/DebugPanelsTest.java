/*
 * Builds PalmView and PalmDebugView on a Robolectric activity and checks that each has its image
 * and camera views and that refreshLogView appends messages to the logView text.
 */
package com.miverix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.miverix.palm.PalmDebugView;
import com.miverix.palm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugPanelsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void palmViewShowsItsViewsAndAppendsTimestampedLogLines() {
        PalmView view = new PalmView(activity);
        assertNotNull(view.getShowImageView());
        assertNotNull(view.getCameraSurfaceView());
        assertEquals("Switch", ((Button) view.findViewById(R.id.switch_btn)).getText().toString());
        view.refreshLogView("first");
        view.refreshLogView("second");
        String log = ((TextView) view.findViewById(R.id.logView)).getText().toString();
        // Each message goes on a new line after a yyyy-MM-dd HH:mm:ss stamp and ": "; only the
        // first stamp is matched exactly, the second through .*.
        assertTrue(log, log.matches("\\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: first\\n.*: second"));
    }

    @Test
    public void palmDebugViewShowsItsViewsAndAppendsLogLines() {
        PalmDebugView view = new PalmDebugView(activity);
        assertNotNull(view.getShowImageView());
        assertNotNull(view.getCameraSurfaceView());
        view.refreshLogView("state 1013");
        // Only the ending is checked, so PalmDebugView's stamp format is left open.
        assertTrue(((TextView) view.findViewById(R.id.logView)).getText().toString().endsWith(": state 1013"));
    }
}
