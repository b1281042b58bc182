/*
 * Checks camera frames using hand landmarks. Once it sees a steady, well-placed, open and clear
 * palm, it turns that palm into a feature string from two PyTorch modules, for registration or
 * recognition. Frames enter through startCameraX, which passes them to the shared PalmCheck unless
 * processLocked is set. PalmCheck answers through handsResultSuccess, which filters by nowStatus
 * and handedness score before dealPalm runs the checks. The mode in nowStatus is set by regist,
 * recognize, gestureVerfy, sleep and cancleProcess; gestureVerfy first steps the user through
 * three shuffled hand gestures before switching to registration or recognition. Callers get the
 * singleton from getInstant, set the callback and the thresholds (setFileds), and call initPalmLib
 * before frames arrive; results and rejections go out through ZTPalmCallBack.
 */
package com.miverix.palm;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.mediapipe.formats.proto.LandmarkProto;
import com.google.mediapipe.solutions.hands.HandsResult;
import com.miverix.bean.PalmInfo;
import com.miverix.bean.XRBean;
import com.miverix.sdk.gesture.GestureRecognition;
import com.miverix.sdk.gesture.Point;
import com.miverix.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A single shared agent that receives hand-landmark results from PalmCheck and keeps all
 * per-session state (mode, lock, stability and gesture progress) in instance fields.
 */
public class PalmAgent  implements PalmCheck.HandsResultInterface  {

    private final static String TAG = "ZTPalmAgent";
    /**
     * Created on the first getInstant call and returned on every later call, so the Context passed
     * later is ignored.
     */
    private static PalmAgent ztPalmAgent;
    /**
     * Assigned in initPalmLib; startCameraX dereferences it, so initPalmLib must run before any
     * frame is pushed.
     */
    public static PalmCheck palmCheck;

    private Bitmap currentBitmap;

    /**
     * Passed to CaptureBitmap when a result has no hand; it is assigned only in drawBigCircle and
     * stays null until that has run.
     */
    private Bitmap renderBitmap;

    private final String ACTION_USB_PERMISSION = ACTION_USB_PERMISSION_BASE + hashCode();

    private static final String ACTION_USB_PERMISSION_BASE = "com.serenegiant.USB_PERMISSION.";

    double resultRes[];
    ArrayList<PalmDataModel> identifyPalmData;
    double dataBase[];
    double featureList[];
    private LinkedBlockingQueue<PalmCheckModel> checkModels;

    private String fileDirPath;
    private PalmDataManager ztPalmDataManager;
    private Context mActivity = null;
    private boolean isInit = false;
    private boolean isRegist = false;
    private boolean isIdentify = false;
    private boolean needIdentify = false;
    private Boolean cancleFlag = false;
    private boolean isCameraOpened = false;

    private ZTPalmCallBack ztPalmCallBack1 = null;
    private StateInterface ztStateInterface = null;
    private PalmDebugView debugView;

    private final Bitmap blackBitmap = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);

    /**
     * Reference palm circle, in pixels, taken from the last frame that broke stability; dealPalm
     * measures each new frame against it to count steady frames.
     */
    float lastCx = 0;
    float lastCy = 0;
    float lastCr = 0;

    /**
     * Ring fingertip (I) and middle fingertip (K) coordinates of the reference frame, kept in
     * normalized 0..1 units, so their 0.03 tolerance is absolute rather than a share of the frame.
     */
    float lastIy = 0;

    float lastIx =0;

    float lastKy = 0;

    float lastKx = 0;

    /**
     * Counts consecutive frames within tolerance of the reference; on the third one it exceeds 2
     * and isLocked turns true, and any moving frame resets both.
     */
    int lockTimes = 0;

    boolean isLocked = false;

    /**
     * Quality thresholds stored by setFileds; until it is called they are 0, so every brightness,
     * sharpness and noise bound is zero.
     */
    int brightlower;
    int brightupper;
    int sharpness;
    int sharpnessEx;
    float cleanMin;


    /**
     * Grows by 2 on each brightness, noise or sharpness rejection; after 16 such rejections it
     * reaches 32, and the next frame dealPalm handles triggers code 1024. regist, recognize and
     * gestureVerfy reset it.
     */
    private int unclear = 0;
    private int skip = 0;

    /**
     * Used as the message code in dealCallback; the shown code leaves it at -1.
     */
    int index = -1;
    /**
     * Runs on the main thread and forwards a feature string posted by dealCallback to
     * identifyResult with type 0, taking the bitmap from the "bmp" bundle entry; ztPalmCallBack1
     * must already be set.
     */
    Handler dealHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ztPalmCallBack1.identifyResult(0, true, 0, (String) msg.obj, msg.getData().getParcelable("bmp"), 0);
        }
    };
    /**
     * Bound to a dedicated HandlerThread started once in getInstant and given the first Context.
     */
    private static DealHandler myHandler;
    private Bitmap idetfyBmp = null;

    float pshold = 0.48F;
    float compare_hold = 0.5F;
    int wakehand = 0;

    int xrIndex = 0;
    final int RC_STORAGE_PERM = 101;
    final String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Reused buffer of normalized landmarks for GestureRecognition; it is cleared and refilled on
     * each gesture-mode frame.
     */
    private List<Point> landmarks = new ArrayList<>();

    XRBean xr1 = new XRBean();
    XRBean xr2 = new XRBean();
    XRBean xr3 = new XRBean();

    private int save_count = 0;

    /**
     * Current gesture step. Steps 0-3 are left-hand gestures and 5-8 right-hand gestures, while 4
     * and 9 mark a finished left or right sequence. The recognition and registration branches also
     * read it: 4 gives result type 0 and keeps the mode, any other value gives type 1 and sleeps.
     */
    private int gestureIndex = 0;
    /**
     * After a completed gesture sequence, 0 starts registration and any other value starts
     * recognition.
     */
    private int handtype = 0;
    private int leftGestureSuccessSum = 0;
    private int rightGestureSuccessSum = 0;
    int frames = 0;

    /**
     * Filled by gestureVerfy with 1,2,3 and 6,7,8 and shuffled; entry n is the step that follows
     * the nth successful gesture on that side.
     */
    List<Integer> numbersleft = new ArrayList<>();
    List<Integer> numbersright = new ArrayList<>();

    /**
     * Private so that instances come only from getInstant.
     */
    private PalmAgent(Context activity) {
        mActivity = activity;
    }

    public void setZtPalmCallBack1(ZTPalmCallBack ztPalmCallBack){
        ztPalmCallBack1 = ztPalmCallBack;
    }

    /**
     * On first use, builds the agent plus a started HandlerThread and its DealHandler; later calls
     * just return the stored agent.
     */
    public static PalmAgent getInstant(Context activity) {
        if (ztPalmAgent == null) {
            Log.i("PalmAgent.getInstant", "PalmAgent is null");
            ztPalmAgent = new PalmAgent(activity);
            System.out.println("activity-->" + Thread.currentThread().getId());
            HandlerThread handlerThread = new HandlerThread("handler_thread");
            handlerThread.start(); // handlerThread线程启动
            myHandler = new DealHandler(handlerThread.getLooper());
            myHandler.setContext(activity);
        }
        return ztPalmAgent;
    }

    /**
     * Stores the quality bounds used in dealPalm; call it before frames reach the brightness and
     * sharpness checks.
     */
    public void setFileds(int brightlower, int brightupper, int sharpness, int sharpnessEx, float cleanMin){
        this.brightlower = brightlower;
        this.brightupper = brightupper;
        this.sharpness = sharpness;
        this.sharpnessEx = sharpnessEx;
        this.cleanMin = cleanMin;
    }

    /**
     * Routes PalmCheck results to this agent, copies both model assets into internal storage,
     * creates the register and identify image folders under external storage, and loads both
     * modules. The results of getDatPath and of the path variable are not used here. If
     * assetFilePath returns null, new File(null) throws NullPointerException and the modules are
     * not loaded.
     */
    public void initPalmLib() {
        palmCheck = PalmCheck.getInstant(mActivity);
        palmCheck.handsResultInterface = this;
        getDatPath();

//        获取存储路径
        File storageDir = Environment.getExternalStorageDirectory();
        String path = storageDir.getAbsolutePath();

//        获取模型文件路径
        String modulePath = new File(assetFilePath(mActivity, "featuremanager_v32_84_cpu.ptl")).getAbsolutePath();
        String moduleEXPath = new File(assetFilePath(mActivity, "featuremanager_v32ex_84_cpu.ptl")).getAbsolutePath();

//        创建图像保存路径
        String savePathReg = storageDir.getAbsolutePath() + File.separator + "ztpalm/register/";
        String savePathIde = storageDir.getAbsolutePath() + File.separator + "ztpalm/idenfity/";

        File saveDirReg = new File(savePathReg);
        if (!saveDirReg.exists()) {
            saveDirReg.mkdirs();
        }
        File saveDirIde = new File(savePathIde);
        if (!saveDirIde.exists()) {
            saveDirIde.mkdirs();
        }
        module = org.pytorch.Module.load(modulePath);
        moduleEX = org.pytorch.Module.load(moduleEXPath);
    }

    /**
     * Frames that arrive while a previous one is still in dealPalm are dropped rather than queued,
     * so only the newest accepted frame is ever analysed.
     */
    public void startCameraX(Bitmap bitmap) {
        if (!processLocked) {//没处理完直接丢掉这一桢数据
            palmCheck.processBitmap(bitmap);
        }
    }



    /**
     * Copies the input and draws a 3-pixel blue circle outline centred in it, with a radius of a
     * third of the width; for a 720x720 frame that is centre (360, 360) and radius 240. The copy
     * is kept in renderBitmap.
     */
    private Canvas drawBigCircle(Bitmap inputBitmap) {
        // 获取图像的宽度和高度
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        // 创建一个新的Bitmap，用于绘制
        if (renderBitmap != null && renderBitmap.isRecycled()) {
            renderBitmap.recycle();
        }
        renderBitmap = Bitmap.createBitmap(inputBitmap);

        // 使用Canvas在新的Bitmap上绘制掌心大圆
        Canvas canvas = new Canvas(renderBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#0000FF")); // 设置圆的颜色为蓝色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // 绘制掌心大圆
        int circleX = width / 2; // 圆心X坐标
        int circleY = height / 2; // 圆心Y坐标
        int circleRadius = width / 3; // 圆的半径
        canvas.drawCircle(circleX, circleY, circleRadius, paint);
        return canvas;
    }

    /**
     * Only builds the path under the external storage root; it neither checks nor creates the
     * file.
     */
    private String getDatPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "predictor.dat";
    }


    /**
     * Copies an asset into the app files folder once and returns its absolute path. A non-empty
     * existing copy is reused without re-reading the asset; otherwise the asset is streamed in 4
     * KB chunks. On IOException the error is logged and null is returned.
     */
    public String assetFilePath(Context context, String assetName) {
        File file = new File(context.getFilesDir(), assetName);
        if (file.exists() && file.length() > 0) {
            return file.getAbsolutePath();
        }

        try (InputStream is = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[4 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Error process asset " + assetName + " to file path");
        }
        return null;
    }

    /**
     * Base feature model, used for the first part of each feature and by both getFeatureFrom
     * methods.
     */
    org.pytorch.Module module;

    /**
     * Second feature model; its output is appended after the base feature in dealPalm.
     */
    org.pytorch.Module moduleEX;

    /**
     * Only a 1024-value feature is posted to the main thread. In every case processLocked is
     * released, so the next frame can be taken.
     */
    public void dealCallback(float[] dd, Bitmap identifyBitmap) {
        Log.i("handler","tmktime: dealPalm 2.2");
        // Any other length is dropped silently, apart from releasing the lock below.
        if (dd != null && dd.length == 1024) {
            String msg = ConvertPixelTool.convertFeatureToStr(dd);//已经是回传字符串
            Log.i("palmstatetag", "StatusCallBack" + " code: " + 999 + " msg: " + "手掌查找成功");
            Message msg_listFind = Message.obtain();
            Bundle bun = new Bundle();
            bun.putParcelable("bmp", identifyBitmap);
            // Carries index as the code; the main-thread handler reads only obj and the "bmp"
            // bundle entry.
            msg_listFind.what = index;
            msg_listFind.obj = msg;
            msg_listFind.setData(bun);
            idetfyBmp = identifyBitmap;
            dealHandler.sendMessage(msg_listFind);
            // Switching to sleep makes handsResultSuccess ignore further frames until a mode
            // method is called again.
            nowStatus = Status_sleep;
        }
        processLocked = false;
        Log.i("handler","tmktime: dealPalm 2 end");
    }

    int isoNow;

    /**
     * Copied into every PalmInfo that dealPalm builds for reporting.
     */
    public void setIso(int iso) {
        isoNow = iso;

    }

    /**
     * Runs one frame through a fixed order of checks. In gesture mode it only advances the gesture
     * steps. Otherwise it checks orientation, front or back of the palm, distance, centring, tilt,
     * finger openness, brightness, steadiness, noise and two sharpness measures, then extracts
     * features in registration or recognition mode. Each rejection reports a code through
     * PalmStateFunc and releases processLocked before returning.
     */
    private void dealPalm(HandsResult handsResult) {
        Log.i(TAG,"tmktime: dealPalm 1");
        PalmInfo palmInfo = new PalmInfo();
        palmInfo.setIso(isoNow);
        // Once too many quality rejections have built up, code 1024 is reported, the lock is left
        // set and the mode is put to sleep. The check below then returns at once, and later frames
        // are dropped until regist, recognize or gestureVerfy clear the lock.
        if (unclear > 30) {
            String msg = "Environmental impact is relatively high, it is recommended to replace the environment";
            palmInfo.setErrorCode(1024);
            palmInfo.setErrorMessage(msg);
            ztPalmCallBack1.PalmStateFunc(1024, msg, null,palmInfo);
            processLocked = true;
            nowStatus = Status_sleep;
        }
        // The lock is taken before any work, so frames that reach startCameraX meanwhile are
        // dropped.
        if (processLocked) {//确保只处理一桢
            Log.i(TAG,"tmktime: dealPalm 1 processLocked");
            return;
        } else {
            processLocked = true;
        }
        // w and h scale the normalized landmarks into pixel coordinates of this frame.
        Bitmap compress_bm = handsResult.inputBitmap();
        int w = compress_bm.getWidth();
        int h = compress_bm.getHeight();
        // Only the first detected hand is used; indices follow the 21-point MediaPipe Hands layout
        // (0 wrist, 5 index MCP, 17 pinky MCP, and so on).
        List<LandmarkProto.NormalizedLandmark> landmarkList = handsResult.multiHandLandmarks().get(0).getLandmarkList();
        LandmarkProto.NormalizedLandmark wrist = landmarkList.get(0);
        LandmarkProto.NormalizedLandmark indexMcp = landmarkList.get(5);
        LandmarkProto.NormalizedLandmark pinkyMcp = landmarkList.get(17);

        LandmarkProto.NormalizedLandmark thumbMcp = landmarkList.get(2);
        LandmarkProto.NormalizedLandmark thumbIp = landmarkList.get(3);

        LandmarkProto.NormalizedLandmark indexDip = landmarkList.get(7);
        LandmarkProto.NormalizedLandmark middleDip = landmarkList.get(11);
        LandmarkProto.NormalizedLandmark ringDip = landmarkList.get(15);

        LandmarkProto.NormalizedLandmark ringTip = landmarkList.get(16);
        LandmarkProto.NormalizedLandmark ringMcp = landmarkList.get(13);
        LandmarkProto.NormalizedLandmark middleTip = landmarkList.get(12);
        LandmarkProto.NormalizedLandmark middleMcp = landmarkList.get(9);

        LandmarkProto.NormalizedLandmark indexTip = landmarkList.get(8);
        LandmarkProto.NormalizedLandmark indexMcp2 = landmarkList.get(5);

        LandmarkProto.NormalizedLandmark thumbTip = landmarkList.get(4);
        LandmarkProto.NormalizedLandmark indexMcp3 = landmarkList.get(5);
        LandmarkProto.NormalizedLandmark thumbIp2 = landmarkList.get(3);
        LandmarkProto.NormalizedLandmark pinkyPip = landmarkList.get(18);

        // Handedness label of the same first hand, compared with "Right" in the front or back
        // check.
        String hands = handsResult.multiHandedness().get(0).getLabel();
        // The palm circle centre is the pixel centroid of wrist, index MCP and pinky MCP, and the
        // radius is 0.85 times the distance from that centre to index MCP. Example on 720x720 with
        // wrist (0.5,0.9), index MCP (0.35,0.35) and pinky MCP (0.65,0.4): centre (360,396), index
        // MCP (252,252), distance 180, so the radius is 153.
        float cx = w * (wrist.getX() + indexMcp.getX() + pinkyMcp.getX()) / 3;
        float cy = h * (wrist.getY() + indexMcp.getY() + pinkyMcp.getY()) / 3;
        float cr = 0.85f * (float) Math.sqrt(((cx - w * indexMcp.getX()) * (cx - w * indexMcp.getX()) + (cy - h * indexMcp.getY()) * (cy - h * indexMcp.getY())));

        palmInfo.setCx(cx);
        palmInfo.setCy(cy);
        palmInfo.setCr(cr);

        // Depth cues from the two MCP joints: their mean depth (cx_y) and 1.8 times their depth
        // difference (cx_x), both folded into cx_z below.
        float cx_y = (indexMcp.getZ() + pinkyMcp.getZ()) / 2;
        float cx_x = 1.8f * (indexMcp.getZ()-pinkyMcp.getZ());
        // A frame counts as steady only if all seven values lie within 0.03 of the reference.
        // Radius and centre are measured as fractions of frame width or height, and fingertips in
        // normalized units. A failing frame becomes the new reference.
        if (Math.abs(cr - lastCr) / w < 0.03 && Math.abs(cx - lastCx) / w < 0.03 && Math.abs(cy - lastCy) / h < 0.03 && Math.abs(ringTip.getY() - lastIy) < 0.03 && Math.abs(middleTip.getY() - lastKy) < 0.03 && Math.abs(ringTip.getX() - lastIx) < 0.03 && Math.abs(middleTip.getX() - lastKx) < 0.03) {
            lockTimes++;
            if (lockTimes > 2) {
                isLocked = true;
            }
        } else {
            lockTimes = 0;
            isLocked = false;
            lastCr = cr;
            lastCx = cx;
            lastCy = cy;
            lastIy = ringTip.getY();
            lastIx = ringTip.getX();
            lastKy = middleTip.getY();
            lastKx = middleTip.getX();
        }


        // Any single term reaching 0.12 is enough to reject the frame as tilted; for example, an
        // index MCP depth of 0.12 gives 0.8*0.12+0.03 = 0.126.
        float cx_z = Math.max(Math.max(Math.max(Math.abs(indexMcp.getZ() * 0.8f + 0.03f), Math.abs(pinkyMcp.getZ() * 0.7f + 0.04f)), Math.abs(cx_x * 0.8f)), Math.abs(0.8f * cx_y + 0.03f));//判断z方向是否正确。首先xy轴如果不对，会导致z轴总是返回超大值。
        Log.i(TAG, "tmkdealPalm b.getZ()" + indexMcp.getZ() + "c.getZ()" + pinkyMcp.getZ() + "cz_x" + cx_x + "cz_y" + cx_y);
        // Radius as a share of frame width, used for the distance bounds and the horizontal
        // margin; the example radius 153 on width 720 gives 0.2125.
        float cr_precent = cr / w;
        Log.i(TAG, "tmkdealPalm cr = : " + cr_precent);

        // Pixel positions of the joints whose distances feed the finger-openness check.
        com.miverix.utils.Point p1 = new com.miverix.utils.Point(pinkyMcp.getX() * w, pinkyMcp.getY() * h);
        com.miverix.utils.Point p2 = new com.miverix.utils.Point(thumbIp.getX() * w, thumbIp.getY() * h);
        com.miverix.utils.Point p3 = new com.miverix.utils.Point(indexDip.getX() * w, indexDip.getY() * h);
        com.miverix.utils.Point p4 = new com.miverix.utils.Point(middleDip.getX() * w, middleDip.getY() * h);
        com.miverix.utils.Point p5 = new com.miverix.utils.Point(ringDip.getX() * w, ringDip.getY() * h);
        com.miverix.utils.Point p6 = new com.miverix.utils.Point(ringTip.getX() * w, ringTip.getY() * h);
        com.miverix.utils.Point p7 = new com.miverix.utils.Point(ringMcp.getX() * w, ringMcp.getY() * h);
        com.miverix.utils.Point p8 = new com.miverix.utils.Point(middleTip.getX() * w, middleTip.getY() * h);
        com.miverix.utils.Point p9 = new com.miverix.utils.Point(middleMcp.getX() * w, middleMcp.getY() * h);

        com.miverix.utils.Point p10 = new com.miverix.utils.Point(indexTip.getX() * w, indexTip.getY() * h);
        com.miverix.utils.Point p11 = new com.miverix.utils.Point(indexMcp2.getX() * w, indexMcp2.getY() * h);

        com.miverix.utils.Point p12 = new com.miverix.utils.Point(thumbTip.getX() * w, thumbTip.getY() * h);
        com.miverix.utils.Point p13 = new com.miverix.utils.Point(indexMcp3.getX() * w, indexMcp3.getY() * h);
        com.miverix.utils.Point p14 = new com.miverix.utils.Point(thumbIp2.getX() * w, thumbIp2.getY() * h);

        com.miverix.utils.Point p15 = new com.miverix.utils.Point(pinkyPip.getX() * w, pinkyPip.getY() * h);


        p1.distanceTo(p2);
        p1.distanceTo(p3);
        // Distances: g is pinky MCP to middle DIP and h is pinky MCP to ring DIP (both only
        // logged); i, k and m are ring, middle and index finger length from tip to MCP; o is thumb
        // tip to index MCP, q is thumb IP to index MCP, and s is pinky PIP to index MCP.
        float cr_g = p1.distanceTo(p4);
        float cr_h = p1.distanceTo(p5);
        float cr_i = p6.distanceTo(p7);
        float cr_k = p8.distanceTo(p9);
        float cr_m = p10.distanceTo(p11);

        float cr_o = p12.distanceTo(p13);
        float cr_q = p14.distanceTo(p13);

        float cr_s = p15.distanceTo(p11);

        // Compares summed PIP depths (6, 10, 14) with 1.4 times summed MCP depths (5, 9, 13); for
        // example, z1 = -0.05 and z2 = 0.02 give dz = -0.078, which passes the -0.11 floor in the
        // openness check.
        float z1 = landmarkList.get(6).getZ() + landmarkList.get(10).getZ() + landmarkList.get(14).getZ();
        float z2 = landmarkList.get(5).getZ() + landmarkList.get(9).getZ() + landmarkList.get(13).getZ();
        float dz = z1 - 1.4f * z2;
        Log.i(TAG, "HandMedipipe isQuan cr= : " + cr + "sr=" + cr_s/cr+"qr="+cr_q/cr+"or="+cr_o/cr);
        Log.i(TAG, "HandMedipipe isQuan dz= : " + dz);
        Log.i(TAG, "HandMedipipe isQuan ir= : " + cr_i/cr+"kr="+cr_k/cr+"mr="+cr_m/cr + "gr=" + cr_g / cr + "hr=" + cr_h / cr);

        // Gesture mode skips every palm check and always releases the lock and returns, so no
        // feature is produced until the sequence switches the mode.
        if(nowStatus==Status_gesture){
            Log.i(TAG, "GestureResult Begin ");
            // Normalized, not pixel, coordinates are passed to the recognizer.
            landmarks.clear();
            for (int i = 0; i < landmarkList.size(); i++) {
                double x = landmarkList.get(i).getX();
                double y = landmarkList.get(i).getY();
                double z = landmarkList.get(i).getZ();
                landmarks.add(new Point(x, y, z));
            }
            String[] gesturesResult = GestureRecognition.recognizeGesture(landmarks);
            for (String gesture : gesturesResult) {
                Log.i(TAG, "GestureResult = " + gesture);
            }
            // Element 0 is read as the side ("left" or "right") and element 1 as the gesture, so
            // shorter results are ignored.
            if (gesturesResult.length > 1) {
                // Steps 0 and 5 expect "fiveopen", 1 and 6 "nofinger", 2 and 7 "thumb", and 3 and
                // 8 "oneopen". Because adjacent blocks expect different names, a frame advances at
                // most one step. Example with gestureVerfy(0, 0) and numbersleft shuffled to
                // [3,1,2]: fiveopen moves to 3, oneopen to 1 and nofinger to 2; thumb then finds
                // three successes, so the step becomes 4 and regist() runs.
                if (gestureIndex == 0 && gesturesResult[0].equals("left") && gesturesResult[1].equals("fiveopen")) {
                    if (leftGestureSuccessSum < 3) {
                        gestureIndex = numbersleft.get(leftGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        leftGestureSuccessSum++;
                    } else {
                        gestureIndex = 4;
                        ztPalmCallBack1.gestureState(4, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }
                if (gestureIndex == 1 && gesturesResult[0].equals("left") && gesturesResult[1].equals("nofinger")) {
                    if (leftGestureSuccessSum < 3) {
                        gestureIndex = numbersleft.get(leftGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        leftGestureSuccessSum++;
                    } else {
                        gestureIndex = 4;
                        ztPalmCallBack1.gestureState(4, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }
                if (gestureIndex == 2 && gesturesResult[0].equals("left") && gesturesResult[1].equals("thumb")) {
                    if (leftGestureSuccessSum < 3) {
                        gestureIndex = numbersleft.get(leftGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        leftGestureSuccessSum++;
                    } else {
                        gestureIndex = 4;
                        ztPalmCallBack1.gestureState(4, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }
                if (gestureIndex == 3 && gesturesResult[0].equals("left") && gesturesResult[1].equals("oneopen")) {
                    if (leftGestureSuccessSum < 3) {
                        gestureIndex = numbersleft.get(leftGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        leftGestureSuccessSum++;
                    } else {
                        gestureIndex = 4;
                        ztPalmCallBack1.gestureState(4, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }

                // Mirror of the left-hand blocks for steps 5-8, drawing the next step from
                // numbersright and ending at step 9.
                if (gestureIndex == 5 && gesturesResult[0].equals("right") && gesturesResult[1].equals("fiveopen")) {
                    if (rightGestureSuccessSum < 3) {
                        gestureIndex = numbersright.get(rightGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        rightGestureSuccessSum++;
                    } else {
                        gestureIndex = 9;
                        ztPalmCallBack1.gestureState(9, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }
                if (gestureIndex == 6 && gesturesResult[0].equals("right") && gesturesResult[1].equals("nofinger")) {
                    if (rightGestureSuccessSum < 3) {
                        gestureIndex = numbersright.get(rightGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        rightGestureSuccessSum++;
                    } else {
                        gestureIndex = 9;
                        ztPalmCallBack1.gestureState(9, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }
                if (gestureIndex == 7 && gesturesResult[0].equals("right") && gesturesResult[1].equals("thumb")) {
                    if (rightGestureSuccessSum < 3) {
                        gestureIndex = numbersright.get(rightGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        rightGestureSuccessSum++;
                    } else {
                        gestureIndex = 9;
                        ztPalmCallBack1.gestureState(9, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }
                if (gestureIndex == 8 && gesturesResult[0].equals("right") && gesturesResult[1].equals("oneopen")) {
                    if (rightGestureSuccessSum < 3) {
                        gestureIndex = numbersright.get(rightGestureSuccessSum);
                        ztPalmCallBack1.gestureState(gestureIndex, 1);
                        rightGestureSuccessSum++;
                    } else {
                        gestureIndex = 9;
                        ztPalmCallBack1.gestureState(9, 1);
                        if (handtype == 0) {
                            regist();
                        } else {
                            recognize();
                        }
                    }
                }
            }
            processLocked = false;
            return;
        }

        // Image y grows downward, so a wrist below the MCP midpoint means the fingers point up;
        // other frames get code 1016.
        if (wrist.getY() > (indexMcp.getY() + pinkyMcp.getY()) / 2) {
            Log.i(TAG, "HandMedipipe = : " + "当前手掌方向正确");
            // For label "Right", the index MCP must lie left of the pinky MCP; for other labels it
            // must lie right of it. Equal x values go to the second branch.
            if (indexMcp.getX() > pinkyMcp.getX()) {
                if("Right".equals(hands)){
                    Log.i(TAG, "HandMedipipe = : " + "当前手掌背面");
                    String msg = "The back of the palm is invalid";
                    palmInfo.setErrorCode(1017);
                    palmInfo.setErrorMessage(msg);
                    ztPalmCallBack1.PalmStateFunc(1017, msg, null,palmInfo);
                    processLocked = false;
                    return;
                }
                Log.i(TAG, "HandMedipipe = : " + "当前手掌正面");
            } else {
                if("Right".equals(hands)){
                    Log.i(TAG, "HandMedipipe = : " + "当前手掌正面");

                }else{
                    String msg = "The back of the palm is invalid";
                    palmInfo.setErrorCode(1017);
                    palmInfo.setErrorMessage(msg);
                    ztPalmCallBack1.PalmStateFunc(1017, msg, null,palmInfo);
                    Log.i(TAG, "HandMedipipe = : " + "当前手掌背面");
                    processLocked = false;
                    return;
                }

            }
            // The radius must be at least 140 pixels and at least 0.18 of the width. On 720-wide
            // frames 0.18 is 129.6 pixels, so the 140 limit decides; on 1280-wide frames 0.18 is
            // 230.4 pixels and decides instead.
            if (cr < 140) {
                String msg = "Palm too far";
                palmInfo.setErrorCode(1013);
                palmInfo.setErrorMessage(msg);
                ztPalmCallBack1.PalmStateFunc(1013, msg, null,palmInfo);
                processLocked = false;
                return;
            }
            if (cr_precent < 0.18) {
                String msg = "Palm too far";
                palmInfo.setErrorCode(1013);
                palmInfo.setErrorMessage(msg);
                ztPalmCallBack1.PalmStateFunc(1013, msg, null,palmInfo);
                processLocked = false;
                return;
            }

            // Above half the width the palm is reported as too close with code 1014.
            if (cr_precent > 0.5) {
                String msg = "Palm too close";
                palmInfo.setErrorCode(1014);
                palmInfo.setErrorMessage(msg);
                ztPalmCallBack1.PalmStateFunc(1014, msg, null,palmInfo);
                processLocked = false;
                return;
            }
            // Offset of the centre from mid-width as a share of the width. The allowed margin,
            // 0.48 minus the radius share, shrinks as the palm grows: with share 0.2125 the margin
            // is 0.2675, so a centre at x=180 of 720 (offset 0.25) passes and x=150 (0.2917) is
            // rejected.
            double xx = 0.50 - cx / w;


            if (Math.abs(xx) > (0.48 - cr_precent)) {
                String msg;
                // A positive offset means the centre is in the left half of the image; that is
                // reported as code 1009, and the right half as 1010.
                if (xx > 0) {
                    msg = "Palm too right";
                    palmInfo.setErrorCode(1009);
                    palmInfo.setErrorMessage(msg);
                    ztPalmCallBack1.PalmStateFunc(1009, msg, null,palmInfo);
                } else {
                    msg = "Palm too left";
                    palmInfo.setErrorCode(1010);
                    palmInfo.setErrorMessage(msg);
                    ztPalmCallBack1.PalmStateFunc(1010, msg, null,palmInfo);
                }
                processLocked = false;
                return;
            }


            // Same rule vertically, with the radius measured against the height; a centre in the
            // upper half gives code 1011, and the lower half gives 1012.
            double yy = 0.50 - cy / h;
            if (Math.abs(yy) > (0.48 - cr / h)) {
                String msg;
                if (yy > 0) {
                    msg = "Palm too up";
                    palmInfo.setErrorCode(1011);
                    palmInfo.setErrorMessage(msg);
                    ztPalmCallBack1.PalmStateFunc(1011, msg, null,palmInfo);
                } else {
                    msg = "Palm too low";
                    palmInfo.setErrorCode(1012);
                    palmInfo.setErrorMessage(msg);
                    ztPalmCallBack1.PalmStateFunc(1012, msg, null,palmInfo);
                }
                processLocked = false;
                return;
            }
            // Tilt rejections carry the frame, so the callback receives both the image and the
            // PalmInfo.
            if (cx_z >= 0.12) {
                String msg = "Palm too tilt";
                palmInfo.setErrorCode(1021);
                palmInfo.setErrorMessage(msg);
                palmInfo.setHasImage(1);
                palmInfo.setImage(compress_bm);
                ztPalmCallBack1.PalmStateFunc(1021, msg, compress_bm,palmInfo);
                processLocked = false;
                return;
            }
            // 收拢检测
            if (cr_s > 1.4 * cr && cr_q > 0.5 * cr && dz > -0.11 && cr_o > 0.6 * cr && cr_i > 1.2 * cr && cr_k > 1.5 * cr && cr_m > 1.2 * cr) {
                // Brightness of the region placed by the index and pinky MCPs, which must lie
                // within the bounds from setFileds.
                double luma = BitmapUtils.precheckBitmapData(mActivity,compress_bm, indexMcp, pinkyMcp, w, h);
                palmInfo.setLuma(luma);
                if (luma < brightlower) {
                    String msg = "Too dark";
                    unclear = unclear + 2;
                    palmInfo.setErrorCode(1018);
                    palmInfo.setErrorMessage(msg);
                    palmInfo.setHasImage(1);
                    palmInfo.setImage(compress_bm);
                    ztPalmCallBack1.PalmStateFunc(1018, msg, compress_bm,palmInfo);
                    processLocked = false;
                    return;
                }
                if (luma > brightupper) {
                    String msg = "Too brightness";
                    unclear = unclear + 2;
                    palmInfo.setErrorCode(1023);
                    palmInfo.setErrorMessage(msg);
                    palmInfo.setHasImage(1);
                    palmInfo.setImage(compress_bm);
                    ztPalmCallBack1.PalmStateFunc(1023, msg, compress_bm,palmInfo);
                    processLocked = false;
                    return;
                }
                // Frames that are not yet steady end here silently, with no callback and no change
                // to unclear, so light problems are still reported while the hand moves.
                if (!isLocked) {
                    processLocked = false;
                    return;
                }
                double noise = BitmapUtils.precheckBitmapNoiseData(mActivity,compress_bm, indexMcp, pinkyMcp, w, h);
                double sharpnessTemp = BitmapUtils.precheckBitmapSharpnessData(mActivity,compress_bm, indexMcp, pinkyMcp, w, h);

                palmInfo.setNoise(noise);
                palmInfo.setSharpness(sharpnessTemp);

                Log.i(TAG, "tmkdealPalmS precheckROISharpness = : " + sharpnessTemp);
                Log.i(TAG, "tmkdealPalmS precheckROINoise = : " + noise);
                // A measured noise value below cleanMin is rejected with code 1019.
                if (noise < cleanMin) {
                    String msg = "Noise exception";
                    unclear = unclear + 2;
                    palmInfo.setErrorCode(1019);
                    palmInfo.setErrorMessage(msg);
                    palmInfo.setHasImage(1);
                    palmInfo.setImage(compress_bm);
                    ztPalmCallBack1.PalmStateFunc(1019, msg, compress_bm,palmInfo);
                    processLocked = false;
                    return;
                }
                // The sharpness limit drops by 0.4 for each unit of noise above cleanMin. For
                // example, with sharpness 100 and cleanMin 10, noise 35 lowers the limit to 90,
                // while noise 10 leaves it at 100.
                double sharpnessAd = sharpness - Math.max(0, (noise - cleanMin) * 0.4);
                if (sharpnessTemp < sharpnessAd) {
                    String msg = "Abnormal clarity";
                    unclear = unclear + 2;
                    palmInfo.setErrorCode(1019);
                    palmInfo.setErrorMessage(msg);
                    palmInfo.setHasImage(1);
                    palmInfo.setImage(compress_bm);
                    ztPalmCallBack1.PalmStateFunc(1019, msg, compress_bm,palmInfo);
                    processLocked = false;
                    return;
                }

                // A second sharpness measure for the EX region, compared with sharpnessEx;
                // failures also report code 1019.
                double sharpEX = BitmapUtils.precheckBitmapEXSharpnessData(mActivity,compress_bm, indexMcp, pinkyMcp, w, h);
                Log.i(TAG, "tmkdealPalmS precheckROIEXSharpness = : " + String.format("%.2f", sharpEX));
                palmInfo.setSharpEX(sharpEX);
                if (sharpEX < sharpnessEx) {
                    String msg = "EX clarity abnormality";
                    unclear = unclear + 2;
                    palmInfo.setErrorCode(1019);
                    palmInfo.setErrorMessage(msg);
                    palmInfo.setHasImage(1);
                    palmInfo.setImage(compress_bm);
                    ztPalmCallBack1.PalmStateFunc(1019, msg, compress_bm,palmInfo);
                    processLocked = false;
                    return;
                }

                // Crops the base and EX regions, runs each through its module and joins the
                // outputs as [base, EX]. After step 4 the result is sent with type 0 and the mode
                // stays, so later steady frames keep producing results; otherwise it is sent with
                // type 1 and the mode sleeps.
                if (nowStatus == Status_recognize && isLocked) {
                    Log.i(TAG, "tmkdealPalmS: Status_recognize 2 start");
                    Bitmap bmp = BitmapUtils.getROI(mActivity,compress_bm, indexMcp, pinkyMcp, w, h);
                    Bitmap bmpEX = BitmapUtils.getROIEX(mActivity,compress_bm,indexMcp,pinkyMcp,w,h);
                    float[] feature = BitmapUtils.getFeature(mActivity,module,bmp);
                    float[] feature_ex = BitmapUtils.getFeatureEX(mActivity,moduleEX,bmpEX);


                    float[] features= new float[feature.length+feature_ex.length];
                    System.arraycopy(feature, 0, features, 0, feature.length);
                    System.arraycopy(feature_ex, 0, features, feature.length, feature_ex.length);

                    String msg = ConvertPixelTool.convertFeatureToStr(features);
                    if (gestureIndex == 4) {
                        ztPalmCallBack1.identifyResult(0, true, 0, msg, compress_bm, 0);
                    } else {
                        ztPalmCallBack1.identifyResult(0, true, 0, msg, compress_bm, 1);
                        nowStatus = Status_sleep;
                    }
                }
                if (nowStatus == Status_regist && isLocked) {
                    Log.i(TAG, "tmkdealPalmS: Status_regist 2 start");
                    Bitmap bmp = BitmapUtils.getROI(mActivity,compress_bm, indexMcp, pinkyMcp, w, h);
                    Bitmap bmpEX = BitmapUtils.getROIEX(mActivity,compress_bm,indexMcp,pinkyMcp,w,h);
                    float[] feature = BitmapUtils.getFeature(mActivity,module,bmp);
                    float[] feature_ex = BitmapUtils.getFeatureEX(mActivity,moduleEX,bmpEX);

                    // The array is sized as twice the base feature length and holds the base
                    // feature followed by the EX feature; only a total of 1024 values, such as 512
                    // plus 512, is reported.
                    float[] features= new float[feature.length+feature.length];
                    System.arraycopy(feature, 0, features, 0, feature.length);
                    System.arraycopy(feature_ex, 0, features, feature.length, feature_ex.length);

                    if (features.length == 1024) {
                        Log.i(TAG,"tmk:开始采集！");
                        String msg = ConvertPixelTool.convertFeatureToStr(features);
                        // Step 4 keeps the registration mode and sends type 0; other steps send
                        // type 1 and put the mode to sleep.
                        if (gestureIndex == 4) {
                            ztPalmCallBack1.registPalmInfo(msg, compress_bm, 0);
                        } else {
                            ztPalmCallBack1.registPalmInfo(msg, compress_bm, 1);
                            nowStatus = Status_sleep;
                        }
                        Log.i(TAG,"tmk:采集成功！");
                    }
                    processLocked = false;
                    Log.i(TAG,"tmktime: dealPalm 4");
                }
                processLocked = false;
                return;
            }
            // Reached when any finger-openness ratio fails; the frame is attached for display.
            String msg = "Please open your palm";
            palmInfo.setErrorCode(1020);
            palmInfo.setErrorMessage(msg);
            palmInfo.setHasImage(1);
            palmInfo.setImage(compress_bm);
            ztPalmCallBack1.PalmStateFunc(1020, msg, compress_bm,palmInfo);
            processLocked = false;
            return;
        } else {
            String msg = "Invalid palm orientation";
            palmInfo.setErrorCode(1016);
            palmInfo.setErrorMessage(msg);
            ztPalmCallBack1.PalmStateFunc(1016, msg, null,palmInfo);
            Log.i(TAG, "HandMedipipe = : " + "当前手掌方向错误");
            processLocked = false;
            return;
        }
    }


    @Override
    public void handsResultSuccess(HandsResult handsResult) {
        if(nowStatus == Status_sleep)
            return;
        if(handsResult!=null && handsResult.multiHandWorldLandmarks().size() != 0){
            // 处理检测到的手部关键点数据
            float isHand  = handsResult.multiHandedness().get(0).getScore();
            Log.i(TAG,"tmktime: MediapipeCallback4 isHand"+isHand);
            if (isHand<0.9) {
                return;
            }
            dealPalm(handsResult);
        }else{
            Log.i(TAG,"tmktime: MediapipeCallback2 landmark fail");
            //识别失败
            if(handsResult != null) {
                // No hand was found: code 1001 is reported and renderBitmap is sent as a capture
                // of type 0. A null result produces no callback.
                ztPalmCallBack1.PalmStateFunc(1001, "No palm detected", null,new PalmInfo(1001,"No palm detected",0,0,0));
                ztPalmCallBack1.CaptureBitmap(renderBitmap,0);
            }
        }

    }

    @Override
    public void handsResultFailed(){
    }

    /**
     * Runs only the base module on a bitmap the caller has already cropped; initPalmLib must have
     * loaded it.
     */
    public float[] getFeatureFromROI(Bitmap roi){
        return BitmapUtils.getFeature(mActivity,module,roi);
    }

    public float[] getFeatureFromPalm(Bitmap Palm){
        return BitmapUtils.getFeature(mActivity,module,Palm);
    }


    /**
     * Clears the lock and the quality counter so the next accepted frame goes through the
     * registration path; stability counters are kept, so a steady hand can qualify at once.
     */
    public void regist(){
        xrIndex = 0;
        unclear = 0;
        processLocked = false;
        nowStatus = Status_regist;
    }

    public void recognize(){
        xrIndex = 0;
        unclear = 0;
        processLocked = false;
        nowStatus = Status_recognize;
    }

    /**
     * Sets up a three-gesture check before registration (handtype 0) or recognition (any other
     * value). Only starting values 0-3 or 5-8 can match a step, and 0 or 5 expect an open hand
     * first. Both step lists and success counts are rebuilt on each call.
     */
    public void gestureVerfy(int gestureIndices, int handtype) {
        xrIndex = 0;
        unclear = 0;
        gestureIndex = gestureIndices;
        numbersleft.clear();
        numbersright.clear();
        numbersleft.add(1);
        numbersleft.add(2);
        numbersleft.add(3);
        numbersright.add(6);
        numbersright.add(7);
        numbersright.add(8);
        Collections.shuffle(numbersleft);
        Collections.shuffle(numbersright);
        leftGestureSuccessSum = 0;
        rightGestureSuccessSum = 0;
        processLocked = false;
        this.handtype = handtype;
        nowStatus = Status_gesture;
    }

    /**
     * Stops handsResultSuccess from processing frames but leaves processLocked as it is; regist,
     * recognize or gestureVerfy clear it.
     */
    public void sleep(){
        xrIndex = 0;
        nowStatus = Status_sleep;
    }

    /**
     * Frames keep passing through dealPalm's checks in this mode, but no feature is produced.
     */
    public void cancleProcess(){
        nowStatus = Status_cancel;
    }

    /**
     * Starts in Status_cancel. Several paths set it to Status_sleep.
     */
    int nowStatus = Status_cancel;
    /**
     * Mode values compared with nowStatus; cancel (9) lies outside the 0-3 range of the other
     * modes.
     */
    static final int Status_sleep = 0;
    static final int Status_regist = 1;
    static final int Status_recognize = 2;

    static final int Status_gesture = 3;

    static final int Status_cancel = 9;

    /**
     * One-frame gate. dealPalm sets it before working and clears it on every return after that,
     * except the 1024 overload path. dealCallback and the mode methods clear it as well.
     */
    private boolean processLocked = false;

    /**
     * Receives every result. PalmStateFunc carries codes 1001 (no palm), 1009-1014 (placement and
     * distance), 1016 (orientation), 1017 (back of palm), 1018 and 1023 (light), 1019 (noise or
     * sharpness), 1020 (closed hand), 1021 (tilt) and 1024 (too many quality failures). A type of
     * 0 or 1 tells whether the result ends a gesture sequence.
     */
    public  interface ZTPalmCallBack{
        void registPalmInfo(String palmStr,Bitmap bitmap, int type);
        void identifyResult(int code, Boolean result, double resultRes, String palmStr, Bitmap bitmap, int type);
        void CaptureBitmap(Bitmap bitmap,int type);
        void PalmStateFunc(int stateCode, String stateMsg,Bitmap bitmap,PalmInfo palmInfo);
        void gestureState(int gestureIndex, int state);

        void capturePalmData(String data);

        void cameraConnect();

        void cameraDisconnect();

        void cancleSuccess(Boolean flag);

    }

    static int[] trans;

    private volatile boolean sleepCamera = false;


    public synchronized boolean isSleepCamera() {
        return sleepCamera;
    }

    public synchronized void setSleepCamera(boolean sleep) {

    }


}
