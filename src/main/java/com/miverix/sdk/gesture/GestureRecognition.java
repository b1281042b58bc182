/*
 * Classifies a 21-point hand pose into a side ("left" or "right") and a gesture name, or "unknow"
 * for both plus a note string. recognizeGesture first rejects poses whose point layout fails four
 * angle checks, then derives one distance scale, dThreshold. It then asks getZStatus whether each
 * of the midPoints, namePoints, pinkyPoints and indexPoints groups is straight, bent or neither.
 * Those flags, together with thumb distances and angles, choose oneopen, nofinger, thumb or
 * fiveopen. Per-finger results are gathered into the note and debug values are printed to standard
 * output; no state is kept between calls.
 */
package com.miverix.sdk.gesture;

import java.util.ArrayList;
import java.util.List;

public class GestureRecognition {

    /**
     返回值：(是否伸直, 是否弯曲, 说明)
     */
    public static Object[] getZStatus(List<Point> singlePoints, double dThreshold, List<Point> palmPoints,
                                      int midIndex, boolean isHook) {
        // Takes four consecutive points of one finger and returns {straight, bent, note}. Both
        // flags start true; only the tests below can clear straight, and only the two rejections
        // in the bent branch can clear bent, so at most one flag ends true. midIndex picks the
        // palmPoints entry for the last distance test, and isHook adds the tip-closeness test.
        Object[] result = new Object[] { true, true };
        // dABC, dBCD and dADC are the lengths of segments 0-1, 1-2 and 2-3, and dTip is the chord
        // from point 0 to point 3.
        double dABC, dADC, dBCD, dTip, dJoints;

        dABC = GestureRecognitionUtils.calculateDistance( singlePoints.get(1), singlePoints.get(0));
        dBCD = GestureRecognitionUtils.calculateDistance( singlePoints.get(1), singlePoints.get(2));
        dADC = GestureRecognitionUtils.calculateDistance( singlePoints.get(3), singlePoints.get(2));
        dJoints = dABC + dBCD;

        dTip = GestureRecognitionUtils.calculateDistance( singlePoints.get(3), singlePoints.get(0));
        double angel = 0.0;

        System.out.println("比: " + (dTip / (dJoints + dADC)));
        // The chord divided by the path length is 1.0 when the four points lie in order on one
        // line. For example, segments 3, 2 and 1.5 with a 6.3 chord give 6.3 / 6.5 ≈ 0.97, which
        // passes; a ratio below 0.95 is not straight.
        if (!(dTip / (dJoints + dADC) < 0.95)) {
            // The finger must bend by no more than 20 degrees at point 1 (angle between points 3
            // and 0), then again at point 2 (angle between points 3 and 1).
            angel = GestureRecognitionUtils.calculateAngle( singlePoints.get(3), singlePoints.get(1), singlePoints.get(0));
            System.out.println("直1: " + angel);
            if (angel < 160.0) {
                result[0] = false;
            } else {
                angel = GestureRecognitionUtils.calculateAngle( singlePoints.get(3), singlePoints.get(2), singlePoints.get(1));
                System.out.println("直2: " + angel);

                if (angel < 160.0) {
                    result[0] = false;
                } else if (dBCD < 0.45 * dABC) {
                    result[0] = false; // 往内卷
                } else if (dADC < 0.3 * dABC) {
                    result[0] = false; // 往内卷
                } else if (dADC + dBCD < dABC * 0.8) {
                    result[0] = false; // 往内卷
                }
            }
        } else {
            result[0] = false;
        }

        // For hook fingers, a chord shorter than twice dThreshold cancels straightness even after
        // every test above passed.
        if (isHook && (boolean) result[0]) {
            if (dTip < dThreshold * 2) {
                result[0] = false; // 末端过于靠近，有卷的可能
            }
        }

        // A straight finger is never reported as bent; otherwise bent stays true unless one of the
        // two rejections below clears it.
        if ((boolean) result[0]) {
            result[1] = false;
        } else {
            // 弯曲
            double angel0 = GestureRecognitionUtils.calculateAngle( singlePoints.get(1), singlePoints.get(0), palmPoints.get(0));
            double angel1 = GestureRecognitionUtils.calculateAngle( singlePoints.get(1), singlePoints.get(0), palmPoints.get(1));
            double angel2 = GestureRecognitionUtils.calculateAngle2D( singlePoints.get(1), singlePoints.get(0), palmPoints.get(0));
            System.out.println("弯 角: " + angel0 + ", " + angel1 + ", " + angel2 + ", " + (angel0 + angel1 + angel2));

            // The three angles at point 0 run from point 1 to palm points 0 and 1, the last one
            // measured in the xy plane only. A sum above 510 degrees (an average over 170) clears
            // bent. A sum below 200 with points 2 and 3 within dThreshold in xy returns early with
            // bent still true.
            if ((angel0 + angel1 + angel2) > 510) {
                result[1] = false;
                return new Object[] {result[0], result[1], "指角度不够弯" };
            } else if ((angel1 + angel0 + angel2) < 200
                    && GestureRecognitionUtils.calculateDistance2D(singlePoints.get(2),
                    singlePoints.get(3)) < dThreshold) {
                return new Object[] {result[0], result[1], "指末距离近"};
            } else {
                // These are the xy counterparts of the lengths; dADC is overwritten with its xy
                // value here.
                double dTip2D = GestureRecognitionUtils.calculateDistance2D(singlePoints.get(3), singlePoints.get(0));
                dADC = GestureRecognitionUtils.calculateDistance2D(singlePoints.get(3), singlePoints.get(2));
                double dMid2D = GestureRecognitionUtils.calculateDistance2D(singlePoints.get(1), singlePoints.get(2));
                double dist = GestureRecognitionUtils.calculateDistance2D(singlePoints.get(1), singlePoints.get(0));

                System.out.println("弯 距离比: " + (dTip / dBCD) + ", " + (dTip / dJoints));

                // Bent is kept if the 3D chord is shorter than the 3D 1-2 segment, or else if the
                // xy chord is shorter than the xy 1-2 segment. For example, dTip 0.04 against dBCD
                // 0.05 gives 0.8 and returns at once.
                if ((dTip / dBCD) < 1.0) {
                    return new Object[] { result[0], result[1], "指尖距离足够近" };
                } else {
                    System.out.println("弯 距离比: " + (dTip2D / dMid2D) + ", " + (dTip2D / (dMid2D + dist)));
                    if (dTip2D / dMid2D < 1) {
                        return new Object[] { result[0], result[1], "指尖2d距离足够近" };
                    }
                    // Bent is rejected when point 2 lies farther from palmPoints[midIndex] than
                    // point 0 does, by more than dThreshold.
                    if (GestureRecognitionUtils.calculateDistance( singlePoints.get(2), palmPoints.get(midIndex)) > GestureRecognitionUtils.calculateDistance(singlePoints.get(0), palmPoints.get(midIndex)) + dThreshold) {
                        result[1] = false;
                        return new Object[] { result[0], result[1], "指尖距离手肘太远" };
                    }
                }
            }
        }

        // Reached with {true, false} for a straight finger, or with {false, true} when no bent
        // test fired.
        return new Object[] { result[0], result[1], "" };
    }

    /**
     * hands needs at least 21 points, or subList(17, 21) throws IndexOutOfBoundsException. The
     * result is {side, gesture, note}, and side and gesture are both "unknow" when nothing
     * matches.
     */
    public static String[] recognizeGesture(List<Point> hands) {

        List<Point> targetPoints;
        double yDistance = 0.0, dThreshold = 0.0;
        // Rows hold getZStatus results for index (0), middle (1), name (2) and pinky (3). Row 0
        // keeps its placeholder until the index finger is evaluated.
        Object[][] biStatus = new Object[][] { { true, true }, { true, true }, { true, true },
                { true, true } };

        // Point 0 stands alone, and points 1–20 split into five groups of four, each a subList
        // view backed by hands.
        List<Point> thumbPoints = hands.subList(1, 5);
        List<Point> indexPoints = hands.subList(5, 9);
        List<Point> midPoints = hands.subList(9, 13);
        List<Point> namePoints = hands.subList(13, 17);
        List<Point> pinkyPoints = hands.subList(17, 21);

        StringBuilder notesInfo = new StringBuilder();
        String ret = "unknow", hand = "unknow";

        // Point 0 must have a strictly larger y than point 9, the first midPoints entry; otherwise
        // the pose is rejected before any finger is tested.
        if (hands.get(0).y <= hands.get(9).y) {
            return new String[] { ret, hand, "手角度不对" };
        }

        // 中指
        notesInfo.append("中指：");
        System.out.println("dd: " + GestureRecognitionUtils.calculateDistance(namePoints.get(0), midPoints.get(0)));
        // dThreshold is the larger of the namePoints-to-midPoints base gap and 0.9 times the last
        // indexPoints segment, and a tie keeps the gap. For example, 0.08 and 0.9 × 0.05 = 0.045
        // give 0.08. Every closeness test below scales with it.
        yDistance = GestureRecognitionUtils.calculateDistance(namePoints.get(0), midPoints.get(0));
        dThreshold = GestureRecognitionUtils.calculateDistance(indexPoints.get(3), indexPoints.get(2)) * 0.9;
        if (!(dThreshold > yDistance)) {
            dThreshold = yDistance;
        }

        // The xy angle at point 0 between the pinky base and the index base must stay within 20 to
        // 100 degrees.
        double angel = GestureRecognitionUtils.calculateAngle2D(pinkyPoints.get(0), hands.get(0), indexPoints.get(0));
        System.out.println("手角度: " + angel);
        if (angel < 20 || angel > 100) {
            return new String[] { ret, hand, "手角度不对" };
        }
        // A point one unit along +y from the index base makes the next angle measure the
        // index-to-pinky base line against the y axis in 3D.
        targetPoints = new ArrayList<>();
        targetPoints.add(new Point(indexPoints.get(0).x, indexPoints.get(0).y + 1, indexPoints.get(0).z));
        targetPoints.add(indexPoints.get(0));
        targetPoints.add(pinkyPoints.get(0));

        angel = GestureRecognitionUtils.calculateAngle( targetPoints.get(0), targetPoints.get(1),  targetPoints.get(2));
        // Because && binds tighter than ||, this accepts [60, 120], ≤ 30 or ≥ 150, and rejects
        // only the open bands 30–60 and 120–150.
        if (!(angel >= 60 && angel <= 120 || angel <= 30 || angel >= 150)) {
            return new String[] { ret, hand, "手角度不对" };
        }
        // Same construction with a unit step along −z: the base line must lie between 45 and 135
        // degrees from that axis.
        targetPoints = new ArrayList<>();
        targetPoints.add(new Point(indexPoints.get(0).x, indexPoints.get(0).y, indexPoints.get(0).z - 1));
        targetPoints.add(indexPoints.get(0));
        targetPoints.add( pinkyPoints.get(0));

        angel = GestureRecognitionUtils.calculateAngle( targetPoints.get(0), targetPoints.get(1),  targetPoints.get(2));
        if (angel < 45 || angel > 135) {
            return new String[] { ret, hand, "手角度不对" };
        }

        System.out.println("中指");
        // Middle, name and pinky all take their last distance test from hands[0]; only pinky skips
        // the hook test.
        biStatus[1] = getZStatus( midPoints,  dThreshold, hands, 0, true);
        // A finger that is neither straight nor bent adds no flag, only getZStatus's note text.
        if ((boolean) biStatus[1][0]) {
            notesInfo.append("直_");
        } else if ((boolean) biStatus[1][1]) {
            notesInfo.append("曲_");
        }
        notesInfo.append("" + biStatus[1][2]);

        System.out.println("无名指");
        biStatus[2] = getZStatus( namePoints,  dThreshold, hands, 0, true);
        notesInfo.append("\n无名指：");
        if ((boolean) biStatus[2][0]) {
            notesInfo.append("直_");
        } else if ((boolean) biStatus[2][1]) {
            notesInfo.append("曲_");
        }
        notesInfo.append("" + biStatus[2][2]);

        System.out.println("小拇指");
        biStatus[3] = getZStatus( pinkyPoints,  dThreshold, hands, 0, false);
        notesInfo.append("\n小拇指：");
        if ((boolean) biStatus[3][0]) {
            notesInfo.append("直_");
        } else if ((boolean) biStatus[3][1]) {
            notesInfo.append("曲_");
        }
        notesInfo.append("" + biStatus[3][2]);

        // The two flags cannot both hold, because getZStatus never returns both flags true. With
        // neither, the pose ends as unknown before the index finger is checked.
        boolean isBend = ((boolean) biStatus[1][1] && (boolean) biStatus[2][1] && (boolean) biStatus[3][1]);
        boolean isStraight = ((boolean) biStatus[1][0] && (boolean) biStatus[2][0] && (boolean) biStatus[3][0]);
        if (!isBend && !isStraight) {
            return new String[] { ret, hand, "" + notesInfo };
        } else {
            System.out.println("食指");
            // midIndex 1 makes the index finger's final distance test measure from hands[1], the
            // first thumb point.
            biStatus[0] = getZStatus( indexPoints,  dThreshold, hands, 1, true);
            notesInfo.append("\n食指：");
            if ((boolean) biStatus[0][0]) {
                notesInfo.append("直_");
            } else if ((boolean) biStatus[0][1]) {
                notesInfo.append("曲_");
            }
            notesInfo.append("" + biStatus[0][2]);
            System.out.println(biStatus);

            boolean indexInMidStr = isStraight && (boolean) biStatus[0][0]; // 有直指加直中，无名小指
            boolean indexInMidBend = isBend && (boolean) biStatus[0][1]; // 弯指加曲中指，无名小指
            // Passes only when the other three are bent (whatever the index state) or all four are
            // straight.
            if (!isBend && !indexInMidStr) {
                return new String[] { ret, hand, notesInfo.toString() };
            }
            if (!(boolean) biStatus[0][0] && !(boolean) biStatus[0][1]) { // 不存在食指
                return new String[] { ret, hand, notesInfo.toString() };
            }

            // 其余手指弯曲时，大拇指收拢则判为 oneopen 或 nofinger
            double angel1 = GestureRecognitionUtils.calculateDistance(thumbPoints.get(2), indexPoints.get(1));
            // angel1 is a distance, from thumbPoints[2] to indexPoints[1]. After the two returns
            // above the index finger is straight or bent, so this condition reduces to isBend.
            if (isBend && (indexInMidBend || (boolean) biStatus[0][0])) {
                // 大拇指和小指距离
                double angel2 = GestureRecognitionUtils.calculateDistance(thumbPoints.get(3), pinkyPoints.get(2));
                double angel3 = GestureRecognitionUtils.calculateDistance(thumbPoints.get(2), pinkyPoints.get(2));
                System.out.println("大拇指 距离1: " + (angel2 < angel3) + ", " + angel2 + ", " + angel3);

                // The thumb counts as folded when its tip is nearer the pinky's third point than
                // thumbPoints[2] is, or when it comes within dThreshold of the index or middle
                // points. A straight index then gives oneopen, and a bent one gives nofinger.
                if (angel2 < angel3 || angel1 < dThreshold
                        || GestureRecognitionUtils.calculateDistance(thumbPoints.get(3),
                        indexPoints.get(2)) < dThreshold
                        || GestureRecognitionUtils.calculateDistance( thumbPoints.get(3),
                        midPoints.get(1)) < dThreshold) {
                    if ((boolean) biStatus[0][0]) {
                        // An index base with smaller x than the pinky base yields "right".
                        if ((indexPoints.get(0).x < pinkyPoints.get(0).x)) {
                            return new String[] { "right", "oneopen", notesInfo.toString() };
                        } else {
                            return new String[] { "left", "oneopen", notesInfo.toString() };
                        }
                    } else {
                        if ((indexPoints.get(0).x < pinkyPoints.get(0).x)) {
                            return new String[] { "right", "nofinger", notesInfo.toString() };
                        } else {
                            return new String[] { "left", "nofinger", notesInfo.toString() };
                        }
                    }
                }
            }

            // thumbAngel1 is the angle at thumbPoints[2], and thumbAngel2 the angle at
            // thumbPoints[1] between thumb points 0 and 3. angel2 and angel3 are redeclared below
            // against the pinky base, not its third point.
            double thumbAngel1 = GestureRecognitionUtils.calculateAngle( thumbPoints.get(3), thumbPoints.get(2),  thumbPoints.get(1));
            System.out.println("大拇指角度1: " + thumbAngel1);
            double thumbAngel2 = GestureRecognitionUtils.calculateAngle( thumbPoints.get(0), thumbPoints.get(1),  thumbPoints.get(3));
            System.out.println("大拇指角度2: " + thumbAngel2 + ", " + (thumbAngel1 + thumbAngel2));

            // 大拇指和小指距离
            double angel2 = GestureRecognitionUtils.calculateDistance( thumbPoints.get(3), pinkyPoints.get(0));
            double angel3 = GestureRecognitionUtils.calculateDistance( thumbPoints.get(2), pinkyPoints.get(0));
            System.out.println("大拇指 距离1: " + (angel2 > angel3) + ", " + angel2 + ", " + angel3);
            System.out.println("大拇指 距离2: " + angel1);

            // Only the first failing thumb condition is noted. The gate below uses 85 and 100
            // degrees, so thumbAngel1 = 83, for example, adds no note yet still blocks every
            // gesture.
            if (thumbAngel1 <= 80) {
                notesInfo.append("\n大拇指尖太弯");
            } else if (thumbAngel2 <= 90) {
                notesInfo.append("\n大拇指太弯");
            } else if (angel2 <= angel3) {
                notesInfo.append("\n大拇指尖离手掌近");
            } else if (angel1 <= dThreshold) {
                notesInfo.append("\n大拇指尖离食指近");
            }

            // 最后剩下还有有直指加直中，无名，弯指加曲中指，无名的时间
            if ((indexInMidBend || indexInMidStr) && thumbAngel1 > 85 && thumbAngel2 > 100 && angel2 > angel3
                    && angel1 > dThreshold) {
                // Reached only when the thumb passes all four gates: all-straight fingers go to
                // the fiveopen tests, and all-bent fingers go to the thumb test.
                if (indexInMidStr) {
                    // 五指张开：相邻手指方向有夹角、指尖互不靠近、手指互不交叉
                    double angel5 = GestureRecognitionUtils.calculateLinesAngle(indexPoints.get(0), indexPoints.get(1),
                            midPoints.get(0), midPoints.get(1));
                    // d41 is a 3D distance. d42, d51, d52 and d53 are xy distances from a
                    // fingertip to the line through a neighbour's first two points.
                    double d41 = GestureRecognitionUtils.calculateDistance(thumbPoints.get(2), indexPoints.get(0));
                    double d42 = GestureRecognitionUtils.distancePointToLine(indexPoints.get(3), midPoints.get(0),
                            midPoints.get(1));
                    boolean d45 = GestureRecognitionUtils.doSegmentsIntersect(midPoints.get(0), midPoints.get(3),
                            indexPoints.get(0), indexPoints.get(3));

                    double angel6 = GestureRecognitionUtils.calculateLinesAngle(namePoints.get(0), namePoints.get(1),
                            midPoints.get(0), midPoints.get(1));

                    double angel7 = GestureRecognitionUtils.calculateLinesAngle(namePoints.get(0), namePoints.get(1),
                            pinkyPoints.get(0), pinkyPoints.get(1));

                    double d51 = GestureRecognitionUtils.distancePointToLine(namePoints.get(3), midPoints.get(0),
                            midPoints.get(1));
                    double d52 = GestureRecognitionUtils.distancePointToLine(pinkyPoints.get(3), namePoints.get(0),
                            namePoints.get(1));
                    double d53 = GestureRecognitionUtils.distancePointToLine(pinkyPoints.get(3), midPoints.get(0),
                            midPoints.get(1));
                    boolean d54 = GestureRecognitionUtils.doSegmentsIntersect(midPoints.get(0), midPoints.get(3),
                            namePoints.get(0), namePoints.get(3));
                    boolean d55 = GestureRecognitionUtils.doSegmentsIntersect(pinkyPoints.get(0), pinkyPoints.get(3),
                            namePoints.get(0), namePoints.get(3));
                    System.out.println("四指角度: " + angel5 + ", " + angel6 + ", " + angel7);
                    // fiveopen needs adjacent directions more than 3, 3 and 2 degrees apart, every
                    // clearance above 0.6 × dThreshold (0.048 when dThreshold is 0.08), and no
                    // base-to-tip segments crossing in xy.
                    if (angel5 > 3 && angel6 > 3 && angel7 > 2 && d41 > dThreshold * 0.6 && d42 > dThreshold * 0.6
                            && d51 > dThreshold * 0.6 && d52 > dThreshold * 0.6 && d53 > dThreshold * 0.6
                            && d45 != true && d54 != true && d55 != true) {
                        if ((indexPoints.get(0).x < pinkyPoints.get(0).x)) {
                            return new String[] { "right", "fiveopen", "" };
                        } else {
                            return new String[] { "left", "fiveopen", "" };
                        }
                    } else {
                        return new String[] { ret, hand, "" + notesInfo };
                    }
                } else {
                    // 大拇指与食指的距离
                    if (angel1 > dThreshold * 1.5) {
                        // thumb needs a thumb-to-index gap above 1.5 × dThreshold, and it takes
                        // its side from point 0's x against the pinky base.
                        if ((hands.get(0).x < pinkyPoints.get(0).x)) {
                            return new String[] { "right", "thumb", "" + notesInfo };
                        } else {
                            return new String[] { "left", "thumb", "" + notesInfo };
                        }
                    } else {
                        notesInfo.append("\n大拇指尖离食指近");
                        return new String[] { ret, hand, "" + notesInfo };
                    }

                }
            } else {
                return new String[] { ret, hand, "" + notesInfo };
            }
        }
    }

}
