/*
 * Supplies hand landmark poses to Hands.placeHand. pose loads hand-poses.txt once into a shared
 * map and returns copies, and mirrored flips a pose left to right. showStep picks the pose and the
 * hand for a gesture step, and leave places nothing.
 */
package com.talletro.example;

import com.google.mediapipe.solutions.hands.Hands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The person in front of the camera: shows the hand pose a gesture step asks for, from the poses
 * in hand-poses.txt. Steps 0-4 are one hand (the mirror image of the file's), 5-9 the other.
 */
public final class Person {
    /**
     * The pose for gesture step n is STEP_POSES[n % 5], so step 7 shows thumb.
     */
    private static final String[] STEP_POSES = {"fiveopen", "nofinger", "thumb", "oneopen", "palm"};
    /**
     * Filled on first use by pose, which is synchronized so only one thread loads it.
     */
    private static Map<String, float[][]> poses;

    private Person() {
    }

    /** A copy of the named pose. */
    public static synchronized float[][] pose(String name) throws IOException {
        if (poses == null) {
            poses = new LinkedHashMap<>();
            try (InputStream in = Person.class.getResourceAsStream("/hand-poses.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String current = null;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    // A one-word line names a pose, and the lines after it give that pose's points
                    // as x, y and z; lines starting with # and blank lines are skipped.
                    String[] parts = line.trim().split(" ");
                    if (line.startsWith("#") || line.trim().isEmpty()) {
                        continue;
                    }
                    if (parts.length == 1) {
                        current = parts[0];
                        poses.put(current, new float[21][]);
                        index = 0;
                    } else {
                        poses.get(current)[index++] = new float[] {
                                Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2])};
                    }
                }
            }
        }
        // Copies every row, so callers can change the result without touching the map; an unknown
        // name fails with a NullPointerException.
        float[][] pose = new float[21][];
        for (int i = 0; i < pose.length; i++) {
            pose[i] = poses.get(name)[i].clone();
        }
        return pose;
    }

    /** The pose as the other hand shows it. */
    public static float[][] mirrored(float[][] pose) {
        float[][] mirror = new float[pose.length][];
        for (int i = 0; i < pose.length; i++) {
            // x becomes 1 - x, so 0.2 turns into 0.8. y and z stay, and the input is left
            // unchanged.
            mirror[i] = new float[] {1 - pose[i][0], pose[i][1], pose[i][2]};
        }
        return mirror;
    }

    /** Shows what gesture step 0-9 asks for. */
    public static void showStep(int step) throws IOException {
        float[][] pose = pose(STEP_POSES[step % 5]);
        // Steps 0-4 show the mirrored pose as Left, and steps 5-9 show the file's pose as Right.
        if (step < 5) {
            Hands.placeHand(mirrored(pose), "Left", 0.95f);
        } else {
            Hands.placeHand(pose, "Right", 0.95f);
        }
    }

    public static void leave() {
        Hands.placeHand(null, null, 0);
    }
}
