/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.bridge;

public interface WritableMap {
    void putInt(String key, int value);

    void putString(String key, String value);

    int getInt(String key);

    String getString(String key);
}
