/*
 * Bridges Java to the native palm library by declaring its native entry points and forwarding
 * state, log and match reports to one StateInterface listener. The static block runs once, when
 * the class is first used, logging whether OpenCV loaded and then loading the native library. When
 * no listener is set, the forwarding methods do only their logging, or nothing.
 */
package com.miverix.palm;

import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.OpenCVLoader;

public class PalmInterface {
    private static final String TAG = "ZTPalmInterface";
    static {
        if(!OpenCVLoader.initDebug()){
            Log.d(TAG, "OpenCV not loaded");
        } else {
            Log.d(TAG, "OpenCV loaded!");
        }
        // Runs even when OpenCV failed to load. If the library cannot be found, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be initialized.
        System.loadLibrary("ztpalm-lib");
    }

    private StateInterface stateInterface;

    public StateInterface getStateInterface() {
        return stateInterface;
    }

    public void setStateInterface(StateInterface stateInterface) {
        this.stateInterface = stateInterface;
    }

    public void stateCallBack(int state,String log){
        if(stateInterface != null){
            stateInterface.setStateCallBack(state,log);
        }
    }

    public void printDebugInfo(int state,String sorce){
        if(stateInterface != null){
            stateInterface.printLogCallBack(state,sorce);
        }
    }

    public void identifyCallBack(int index, double maxSim){
        if(stateInterface != null){
            stateInterface.identifyCallBack(index,maxSim);
        }
        // Logged whether or not a listener is set.
        Log.i(TAG, " IdentifyCallBack index : " + index + " MaxSim : " + maxSim);
    }

    public void greaterThreshold(int[] index, double[] greaterSim){
        if(stateInterface != null){
            stateInterface.greaterThreshold(index,greaterSim);
        }
        // Reads both lengths, so both arrays must be non-null even without a listener, or this
        // line throws NullPointerException.
        Log.i(TAG, " GreaterThreshold index size : " + index.length + " greaterSim size : " + greaterSim.length);
    }

    // 初始化函数
    public native void libraryInit();

    /**
     * The native methods below bind to the library loaded in the static block, which has already
     * run by the time any instance exists.
     */
    public native int identifyPalm(String queryPath, String dataPath, float specfic, boolean debug);

    public native int identifyDoublePalm(double[] desc1H, double[] desc2H, float specfic, boolean debug);

    public native void loadAndForwardModel(String PalmImagePath, String similarPalmImagePath);

    public native void setWritePath(String savePath, String imageName);

    public native boolean verifyPalmData(String palmImagePath, String palmImagePath_other, float specfic, boolean debug);

    public native int[] GrabDesFromFile(String palmImagePath);

    public native String GrabDesFromBitmap(Bitmap bmp, boolean debug);

    //ROI图像
    public native String GrabDesFromROIBitmap(Bitmap bmp);

    public native String GrabDesFromBitmapStore(Bitmap bitmap, String imageDir, boolean showDebug);

    public native double[] GrabDesFromBitmapDouble(Bitmap bitmap, double[] keypoint, boolean debug);

    public native double[] GrabDesFromBitmapDoubleForDeug(Bitmap bitmap, boolean debug, String outputPath);

    public native double verifyPalmDataDouble(double[] description1, double[] description2, boolean scale);

    public native int identifyFromBitmapDoubleForDebug(double[] description1, double[] keypoints, float specfic, boolean debug);

    public native void setPalmModelPath(String modelPath, String fea_db_path);

    public native void destoryLibrary();

    public native void switchLed(boolean isOpen);
}
