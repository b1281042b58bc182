/* Stand-in for SoLoader: the real 0.12.1 cannot init under Robolectric, whose app has no native library dir (ApplicationSoSource throws). */
package com.facebook.soloader;

public interface ExternalSoMapping {
    String mapLibName(String input);

    void invokeJniOnload(String libraryName);
}
