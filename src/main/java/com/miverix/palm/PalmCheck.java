/*
 * Runs MediaPipe hand detection on bitmaps and screens images by brightness and sharpness.
 * getInstant builds one shared instance whose init creates the Hands pipeline. processBitmap then
 * feeds frames with rising timestamps, and the listeners installed in setup pass each result or
 * error on to handsResultInterface if it is set. The static precheck methods do not touch the
 * pipeline.
 */
package com.miverix.palm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.mediapipe.solutions.hands.Hands;
import com.google.mediapipe.solutions.hands.HandsOptions;
import com.google.mediapipe.solutions.hands.HandsResult;
import com.miverix.utils.BitmapUtils;

/**
 * Wraps one MediaPipe Hands instance. Results and errors reach the caller only through
 * handsResultInterface.
 */
public class PalmCheck {

    private static final String TAG = "ZTPalmCheck";
    private static final boolean RUN_ON_GPU = true;
    public static PalmCheck palmCheck;
    private Context context;
    private Hands hands;
    private long sendTime = 0;
    public HandsResultInterface handsResultInterface;
    public boolean isLocked = false;

    public PalmCheck(Context context){
        this.context = context;
    }

    /**
     * Only the first call builds and initializes the instance; later calls return it and ignore
     * ctx.
     */
    public static PalmCheck getInstant(Context ctx){
        if(palmCheck == null){
            palmCheck = new PalmCheck(ctx);
            palmCheck.init();
        }
        return palmCheck;
    }

    public void init(){
        setupStaticImageModePipeline(context);
    }

    // Sets up MediaPipe Hands solution.
    private void setupStaticImageModePipeline(Context context) {
        // Initializes a new MediaPipe Hands solution instance.
        hands = new Hands(context, HandsOptions.builder()
                .setStaticImageMode(false)
                .setMaxNumHands(1)
                .setRunOnGpu(RUN_ON_GPU)
                .setModelComplexity(1)
                .setMinDetectionConfidence(0.5f)
                .build());
        // Static image mode is off, so frames are treated as a stream that needs increasing
        // timestamps; at most one hand is tracked.
        hands.setResultListener(
                handsResult -> {
                    if(handsResultInterface != null){
                        handsResultInterface.handsResultSuccess(handsResult);
                    }
                });
        hands.setErrorListener(
                (message, e) -> {
                    Log.e(TAG, "MediaPipe Hands error:" + message);
                    if(handsResultInterface != null){
                        handsResultInterface.handsResultFailed();
                    }
                });
    }

    public static boolean precheckBitmap(Bitmap mBitmap){
        Bitmap cropBitmap = BitmapUtils.cropBitmapCenter(mBitmap,200);
        double tempLum = BitmapUtils.getBitmapLuminance(cropBitmap);
        Log.i(TAG,"luminance="+tempLum);
        double sharp = BitmapUtils.calculateSharpness(cropBitmap,false);
        Log.i(TAG,"sharpness="+sharp);
        // Passes only when luminance is strictly between 100 and 160 and sharpness exceeds 12,
        // both measured on the crop. For example, 130 with 12.5 passes, while a luminance of 100
        // or 160 fails whatever the sharpness.
        if(tempLum>100 && tempLum <160 && sharp>12){
            return true;
        }else{
            return false;
        }
    }

    public static double precheckBitmapData(Bitmap mBitmap){
        Bitmap cropBitmap = BitmapUtils.cropBitmapCenter(mBitmap,200);
        double tempLum = BitmapUtils.getBitmapLuminance(cropBitmap);
        Log.i(TAG,"luminance="+tempLum);
        return tempLum;
    }

    public static double precheckBitmapSharpnessData(Bitmap mBitmap){
        Bitmap cropBitmap = BitmapUtils.cropBitmapCenter(mBitmap,200);
        double sharp = BitmapUtils.calculateSharpness(cropBitmap,false);
        Log.i(TAG,"sharpness="+sharp);
        return sharp;
    }

    public void processBitmap(Bitmap mBitmap){
        if(mBitmap != null) {
            // A null bitmap is skipped and sendTime stays unchanged. After a frame is sent at
            // Integer.MAX_VALUE, the counter resets to 0 and is then incremented, so the next
            // timestamp is 1.
            hands.send(mBitmap, sendTime);
            //reset send time while overflow.
            if (sendTime == Integer.MAX_VALUE) {
                sendTime = 0;
            }
            sendTime += 1;
        }
    }

    public interface HandsResultInterface{
        void handsResultSuccess(HandsResult handsResult);
        void handsResultFailed();
    }
}
