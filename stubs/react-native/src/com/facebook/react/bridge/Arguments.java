/* Stand-in for React Native (not served here): only what the project and react-native-splash-screen call. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new MapImpl();
    }

    private static class MapImpl implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public void putInt(String key, int value) {
            values.put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public int getInt(String key) {
            // A missing key gives NullPointerException here; React Native throws
            // NoSuchKeyException.
            return (Integer) values.get(key);
        }

        @Override
        public String getString(String key) {
            return (String) values.get(key);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
