/*
 * Swaps System.out for a buffer, runs HelloWorld.main and expects exactly one greeting line; the
 * finally block restores the stream even if main throws.
 */
package com.miverix.sdk.gesture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class HelloWorldTest {
    @Test
    public void mainGreetsTheWorld() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            HelloWorld.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello, World!" + System.lineSeparator(), printed.toString());
    }
}
