/* Stand-in for SoLoader: the real 0.12.1 cannot init under Robolectric, whose app has no native library dir (ApplicationSoSource throws). */
package com.facebook.soloader;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the application context and the library-name mapping that native loads go through.
 */
public class SoLoader {
    private static Context sApplicationContext;
    private static ExternalSoMapping sExternalSoMapping;

    public static synchronized void init(Context context, ExternalSoMapping externalSoMapping) {
        if (sApplicationContext != null) {
            Log.w("SoLoader", "SoLoader already initialized");
            return;
        }
        // Sets up no library search paths, unlike SoLoader's init.
        sApplicationContext = context.getApplicationContext();
        sExternalSoMapping = externalSoMapping;
    }
}
