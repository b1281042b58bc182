/*
 * Turns each PalmICallback call into a line, such as palmState 1001 No palm detected. Tests match
 * these lines as whole strings with has, or by their start with hasPrefix.
 */
package com.talletro;

import android.graphics.Bitmap;

import com.miverix.bean.DataPalmBean;
import com.miverix.bean.PalmInfo;
import com.miverix.sdk.PalmICallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's side of the SDK in a test: one line per callback, and the frames palm states carry. */
public class RecordingCallback implements PalmICallback {
    /**
     * Copy-on-write so that tests can read and clear the lists while callbacks append from other
     * threads, without ConcurrentModificationException.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final List<Bitmap> frames = new CopyOnWriteArrayList<>();

    public boolean has(String line) {
        return lines.contains(line);
    }

    public boolean hasPrefix(String prefix) {
        return lines.stream().anyMatch(line -> line.startsWith(prefix));
    }

    @Override
    public void registPalm(String code, String info) {
        // code is not recorded, only info.
        lines.add("registPalm " + info);
    }

    @Override
    public void testResult(ArrayList<DataPalmBean> data) {
        // Only the entry count is kept, for example testResult 1 after one palm is stored.
        lines.add("testResult " + data.size());
    }

    @Override
    public void identifyResult(String code, String bResult) {
        lines.add("identifyResult " + bResult);
    }

    @Override
    public void palmState(int posHand, String handleState, Bitmap bitmap, PalmInfo info) {
        // info is not recorded, and a null bitmap adds no frame.
        lines.add("palmState " + posHand + " " + handleState);
        if (bitmap != null) {
            frames.add(bitmap);
        }
    }

    @Override
    public void gestureState(int code, int info) {
        lines.add("gestureState " + code + " " + info);
    }

    @Override
    public void initSuccess() {
        lines.add("initSuccess");
    }

    @Override
    public void initFail() {
        lines.add("initFail");
    }

    @Override
    public void deviceState(int state) {
        lines.add("deviceState " + state);
    }
}
