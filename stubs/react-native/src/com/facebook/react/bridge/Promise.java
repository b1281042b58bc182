/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);
}
