/*
 * JUnit 4 test that feeds one 21-point landmark list to recognizeGesture and prints the three
 * returned strings. setUp gives each test a fresh empty list, and points are added in the order
 * recognizeGesture slices them. There are no assertions, so the test fails only if the call
 * throws.
 */
package com.miverix.sdk.gesture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GestureRecognitionTest {
    private List<Point> landmarks;

    @Before
    public void setUp() {
        // A fresh list per test keeps points from one test out of another.
        landmarks = new ArrayList<>();
    }

    @Test
    public void recognizeGesture_UnknownGesture_ReturnsUnknown() {
        // Point 0's y (about 0.826) exceeds point 9's (about 0.541), so the first hand-angle check
        // passes and the finger tests can run.
        landmarks.add(new Point(0.5113524, 0.82572657, 6.433326e-07));
        landmarks.add(new Point(0.38834274, 0.7551788, -0.045690395));
        landmarks.add(new Point(0.31933576, 0.65986764, -0.05888185));
        landmarks.add(new Point(0.29158103, 0.57797074, -0.06990832));
        landmarks.add(new Point(0.2579049, 0.51240796, -0.07927136));
        landmarks.add(new Point(0.43155223, 0.5409897, -0.0016821326));
        landmarks.add(new Point(0.41627064, 0.4361107, -0.027513927));
        landmarks.add(new Point(0.408635, 0.37602162, -0.057648953));
        landmarks.add(new Point(0.40563375, 0.32009724, -0.08245849));
        landmarks.add(new Point(0.51351416, 0.5410075, -0.007969173));
        landmarks.add(new Point(0.51130563, 0.4258014, -0.027641766));
        landmarks.add(new Point(0.50870526, 0.35514557, -0.0554677));
        landmarks.add(new Point(0.5045069, 0.29655668, -0.078193285));
        landmarks.add(new Point(0.58691, 0.56477255, -0.024613649));
        landmarks.add(new Point(0.60233396, 0.4583898, -0.050289452));
        landmarks.add(new Point(0.60769373, 0.39211887, -0.073270716));
        landmarks.add(new Point(0.6086435, 0.3318203, -0.0919088));
        landmarks.add(new Point(0.6577853, 0.6055961, -0.047213238));
        landmarks.add(new Point(0.6896795, 0.5271834, -0.07432847));
        landmarks.add(new Point(0.7034545, 0.47533825, -0.08786845));
        landmarks.add(new Point(0.71448684, 0.42232475, -0.0984292));

        String[] result = GestureRecognition.recognizeGesture(landmarks);

        for (String s : result) {
            System.out.println(s);
        }

    }

}
