/*
 * Runs the whole flow once: it starts the verification server, starts HumanityJs against the
 * server's URL and plays each step in order. The finally block stops the server even if a step
 * throws.
 */
package com.talletro.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import verificationserver.VerificationServer;

/**
 * The README's start: the app under Robolectric, the verification server stand-in on a loopback
 * port, and the JS app's part played by {@link HumanityJs}. Steps come from -Dhumanity.steps, e.g.
 * "precheck enroll:A identify:B identify:none"; the device id from -Dhumanity.device.
 */
@RunWith(RobolectricTestRunner.class)
public class HumanityExample {
    @Test
    public void run() throws Exception {
        // Steps are split on runs of whitespace; an empty property gives one empty step.
        String[] steps = System.getProperty("humanity.steps", "precheck enroll:A enroll:A identify:A identify:B").trim().split("\\s+");
        VerificationServer server = new VerificationServer().start();
        try {
            HumanityJs js = new HumanityJs(System.getProperty("humanity.device", "device-1")).start(server.url());
            for (String step : steps) {
                js.step(step);
            }
            js.stop();
        } finally {
            server.stop();
        }
    }
}
