/*
 * Nulls the static singletons of the React host, BririNiaModule, PalmAgent and PalmDataManager,
 * plus both palmCheck fields, and takes away any hand placed with Hands.placeHand. set and get
 * reach private fields by reflection and turn reflection failures into AssertionError.
 */
package com.talletro;

import com.bririnia.BririNiaModule;
import com.facebook.react.defaults.DefaultReactHost;
import com.google.mediapipe.solutions.hands.Hands;
import com.miverix.palm.PalmAgent;
import com.miverix.palm.PalmCheck;
import com.miverix.palm.PalmDataManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for all tests, so the singletons the app and the SDK hold
 * would outlive a test; each test starts as a new process would, with them cleared.
 */
public final class TestProcess {
    private TestProcess() {
    }

    public static void reset() {
        set(DefaultReactHost.class, null, "reactHost", null);
        set(BririNiaModule.class, null, "INSTANCE", null);
        set(PalmAgent.class, null, "ztPalmAgent", null);
        set(PalmDataManager.class, null, "palmDataManager", null);
        PalmCheck.palmCheck = null;
        PalmAgent.palmCheck = null;
        // Null landmarks remove the hand, so frames report no hand until a test places one.
        Hands.placeHand(null, null, 0);
    }

    /**
     * A null target sets a static field; only fields declared on type itself are found.
     */
    public static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Object target, String name) {
        // Starts at the runtime class and climbs, so the nearest declaration wins and a superclass
        // field is still found; if no class declares it, the search ends in AssertionError.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
