/*
 * Runs palm enrollment and identification on top of the PalmAgent singleton and reports progress
 * through a PalmICallback. initZTPalm stores the context and server uri, registers this object as
 * PalmAgent's callback, and asks the server whether images should be uploaded. startEnroll and
 * startIdentify then reset the shared session state, arm a once-a-second timeout task, and request
 * gesture step 0. PalmAgent answers through registPalmInfo or identifyResult once per hand: hand 0
 * is stored and step 5 is requested, and the other hand pauses the timer and posts to a
 * main-thread Handler that gzips both features, saves both bitmaps and sends the server request.
 * setCallBackX and initZTPalm must run first, because callBackX and activityX are used without
 * null checks almost everywhere.
 */
package com.miverix.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.mediapipe.solutions.hands.HandsResult;
import com.miverix.bean.FetchUploadDataBean;
import com.miverix.bean.HeartBean;
import com.miverix.bean.PalmInfo;
import com.miverix.bean.PrecheckBean;
import com.miverix.bean.PrecheckDataBean;
import com.miverix.bean.RegistBean;
import com.miverix.http.RetrofitManager;
import com.miverix.palm.Camera2Proxy;
import com.miverix.palm.PalmAgent;
import com.miverix.palm.PalmCheck;
import com.miverix.utils.BitmapUtils;
import com.miverix.utils.FileUtils;
import com.miverix.utils.Utils;
import com.miverix.view.PalmView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PalmManager implements PalmCheck.HandsResultInterface, PalmAgent.ZTPalmCallBack {
    private static final String TAG = PalmManager.class.getSimpleName();
    /**
     * Request code passed to requestPermissions in checkPermision; the grant result comes back to
     * the activity's onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    private String[] PERMISSIONS_REQ = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,    // STORAGE
            Manifest.permission.CAMERA};           // CAMERA
    private final int REQUEST_CODE_PERMISSION = 2;


    private PalmICallback callBackX;
    public Context activityX;
    /**
     * Server base URL from initZTPalm; each request builds a fresh RetrofitManager from it.
     */
    private String uri;
    private PalmAgent.ZTPalmCallBack ztPalmCallBack1 = null;

    private int sum = 0;
    private final int MESSAGE_UPDATE_VIEW = 1;
    private final int MESSAGE_REGIST_VIEW = 2;
    private final int MESSAGE_IDETYFY_VIEW = 3;
    /**
     * Gzipped and sent to the server together with palmStrLeft; hand 0 results are stored here,
     * and any other hand value is stored in the Left fields.
     */
    private String palmStrRight;
    private String palmStrLeft;
    private Bitmap bmpRight;
    private Bitmap bmpLeft;
    private Bitmap plamBmp;
    private String plamString;
    /**
     * Set by startEnroll or startIdentify and read later by the timeout task, the register and
     * identify requests, and the image upload, so a new session overwrites it mid-flow.
     */
    private String sessionId;
    private String deviceId;
    /**
     * Stays false until the server answers initZTPalm's check with code 0 and data 1; if the
     * answer arrives late or fails, uploads are skipped.
     */
    private Boolean isUpload = false;
    /**
     * Gesture step currently being verified; the timeout task reports this value with state 2 when
     * time runs out.
     */
    private int index;
    private double check;
    private Bitmap plamBmp1;
    private String plamString1;
    private double check1;
    private String AToken;
    /**
     * Counts identification retries after a negative match; startIdentify resets it to 0.
     */
    private int failSum = 0;
    private String plamString2;
    private Bitmap plamBmp2;
    private double check2;
    private int uId;
    /**
     * Match result from the latest identifyResult, read by the identify branch of gHandler.
     */
    private Boolean findRes;


    int frames = 0;
    int noPalmTimes = 0;
    int envTimes = 0;
    float compareHold = 0.5f;
    /**
     * Bitmap of the second hand, copied into plamBmp by zhangLeave and sent with the 1002 progress
     * state.
     */
    private Bitmap registBmp;

    public PalmManager() {
    }

    public void checkPermision(Activity activity) {
        // If any one of the three permissions is missing, all three are requested together, so the
        // user may be asked again for ones already granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_READ_PHONE_STATE);
        }
    }

    /**
     * The return values are not used here; precheckDevice and the upload requests later read
     * SecurityUtils static fields such as gaid, androidId, product and systemVersionName.
     */
    public void getDeviceState(Context activity) {
        SecurityUtils.getAndroidId(activity);
        SecurityUtils.getApiLevel();
        SecurityUtils.getSystemVersionName();
        SecurityUtils.getScreen(activity);
        SecurityUtils.isRooted();
        SecurityUtils.isVpn(activity);
        SecurityUtils.getGAID(activity);
        SecurityUtils.getDetailedDeviceInfo();
    }

    /**
     * Must run before startCamera, startEnroll and startIdentify, since they use activityX and
     * uri. The upload check runs asynchronously, so this method returns before isUpload is known.
     */
    public void initZTPalm(Context context, String uri, int brightLower, int brightUpper, int sharpness, int sharpnessEx, float cleanMin, boolean upload) {
        activityX = context;
        this.uri = uri;
        PalmAgent.getInstant(context).initPalmLib();
        PalmAgent.getInstant(context).setZtPalmCallBack1(this);
        // The bounds passed to PalmAgent here are fixed literals; the brightness, sharpness and
        // cleanMin arguments of this method do not reach this call.
        PalmAgent.getInstant(context).setFileds(80, 200, 14, 18
                , 7);
        getDeviceState(context);
        RetrofitManager retrofitManager = new RetrofitManager(uri);
        retrofitManager.beginCheckIsUploadRequest(new Callback<FetchUploadDataBean>() {
            @Override
            public void onResponse(Call<FetchUploadDataBean> call, Response<FetchUploadDataBean> response) {
                if (response.isSuccessful()) {
                    if (response.body().getCode() == 0) {
                        // Only a successful HTTP reply with code 0 changes isUpload; onFailure
                        // leaves it unchanged.
                        isUpload = response.body().getData() == 1;
                    }
                }
            }

            @Override
            public void onFailure(Call<FetchUploadDataBean> call, Throwable t) {

            }
        });
    }

    /**
     * Reports 1025 at once, then maps the server answer to deviceState: code 0 gives 1 if rooted,
     * else 2 if a VPN is on, else 0, so a rooted device with a VPN reports 1. A nonzero server
     * code gives 4, and an HTTP error or network failure gives 5.
     */
    public void precheckDevice(String sessionId, String deviceId) {
        PrecheckBean precheckBean = new PrecheckBean();
        precheckBean.setSessionId(sessionId);
        precheckBean.setDeviceId(deviceId);
        // Hyphens are stripped from the advertising id before sending; the same form is used in
        // every request in this class.
        precheckBean.setGaid(SecurityUtils.gaid.replace("-", ""));
        precheckBean.setAndroidId(SecurityUtils.androidId);
        precheckBean.setModel(SecurityUtils.product);
        precheckBean.setOsVersion(SecurityUtils.systemVersionName);
        callBackX.palmState(1025, "Start pre checking the device", plamBmp, new PalmInfo(1025, "Start pre checking the device", 0, 0));
        RetrofitManager retrofitManager = new RetrofitManager(uri);
        retrofitManager.beginPrecheckRequest(precheckBean, new Callback<PrecheckDataBean>() {
            @Override
            public void onResponse(Call<PrecheckDataBean> call, Response<PrecheckDataBean> response) {
                if (response.isSuccessful()) {
                    if (response.body().getCode() == 0) {
                        if (SecurityUtils.isRoot) {
                            callBackX.deviceState(1);
                        } else if (SecurityUtils.isVpn) {
                            callBackX.deviceState(2);
                        } else {
                            callBackX.deviceState(0);
                        }
                    } else {
                        callBackX.deviceState(4);
                    }
                } else {
                    callBackX.deviceState(5);
                }
            }

            @Override
            public void onFailure(Call<PrecheckDataBean> call, Throwable t) {
                callBackX.deviceState(5);
            }
        });
    }

    public void setCallBackX(PalmICallback callBackX) {
        this.callBackX = callBackX;
    }

    /**
     * Takes the ISO from the camera proxy and refuses to start if the proxy reports it did not
     * initialise; any PalmAgent exception is logged and rethrown unchecked.
     */
    public void startCamera(Camera2Proxy camera2Proxy, Bitmap buffer) {
        if (camera2Proxy.camera2proxyOk == false) {
            Log.i("palmManager.startCamera", "camera2Proxy not init success");
            throw new RuntimeException("palmManager.startCamera camera2Proxy not init success");
        }
        if (activityX == null) {
            Log.i("palmManager.startCamera", "initZTPalm context is null");
            throw new RuntimeException("palmManager.startCamera initZTPalm context is null");
        }
        try {
            PalmAgent.getInstant(activityX).setIso(camera2Proxy.getNowISO());
            PalmAgent.getInstant(activityX).startCameraX(buffer);
        } catch (Exception e) {
            Log.i("palmManager.startCamera", "PalmAgent " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Variant for callers that supply the ISO directly; only iso and buffer are passed on to
     * PalmAgent.
     */
    public void startCamera(int width, int height, int iso, Bitmap buffer) {
        if (activityX == null) {
            Log.i("palmManager.startCamera", "initZTPalm context is null");
            throw new RuntimeException("palmManager.startCamera initZTPalm context is null");
        }
        try {
            PalmAgent.getInstant(activityX).setIso(iso);
            PalmAgent.getInstant(activityX).startCameraX(buffer);
        } catch (Exception e) {
            Log.i("palmManager.startCamera", "PalmAgent " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only logs the feature vector as comma-separated floats; substring drops the trailing comma,
     * so an empty feature array would give an end index of -1 and throw
     * StringIndexOutOfBoundsException.
     */
    public void getFeatureFromROI(Bitmap buffer, PalmView palmView) {
        float[] feature = PalmAgent.getInstant(activityX).getFeatureFromROI(buffer);
        StringBuilder sb = new StringBuilder();
        for (float i : feature) {
            sb.append(Float.toString(i)).append(",");
        }
        Log.i("getFeatureFromROI", "feature :" + sb.substring(0, sb.length() - 1));
    }


    private TimerTask mTimerTask;
    /**
     * Written by the calling thread and the gesture callbacks and read by the Timer thread, hence
     * volatile.
     */
    private volatile int gestureTimeOut;
    private volatile int gestureTimeLimit;
    /**
     * Bound to the main looper, so the register and identify network requests start on the main
     * thread, whatever thread PalmAgent calls back on.
     */
    private Handler gHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MESSAGE_REGIST_VIEW) {
                Log.i(TAG, "gyf:index = " + sum);
                // msg.obj holds the second hand's feature string from registPalmInfo.
                zhangLeave(msg.obj.toString());
            }
            if (msg.what == MESSAGE_IDETYFY_VIEW) {
                // A positive local match sends both hands' saved images and gzipped features to
                // the server for identification; a negative one retries recognition locally.
                if (findRes) {
                    try {
                        BitmapUtils.saveUploadBitmap("UploadRegistRight.jpg", bmpRight, activityX);
                        BitmapUtils.saveUploadBitmap("UploadRegistLeft.jpg", bmpLeft, activityX);
                        callBackX.palmState(1002, "Palm Quality Server Processing", plamBmp, new PalmInfo(1002, "Palm Quality Server Processing", 0, 0));
                        String imgUrlRight = activityX.getFilesDir() + "/upload/UploadRegistRight.jpg";
                        String imgUrlLeft = activityX.getFilesDir() + "/upload/UploadRegistLeft.jpg";
                        RetrofitManager retrofitManager = new RetrofitManager(uri);
                        // isUpload is passed along so the server knows whether image upload is
                        // enabled; the SDK version is the same literal that zhangLeave sends.
                        retrofitManager.beginIdentyRequest2(isUpload, "", sessionId, imgUrlRight, imgUrlLeft, SecurityUtils.androidId, SecurityUtils.gaid.replace("-", ""), SecurityUtils.product, SecurityUtils.systemVersionName, Utils.gzip(palmStrRight), Utils.gzip(palmStrLeft), "2.3.5", new retrofit2.Callback<HeartBean>() {
                            @Override
                            public void onResponse(Call<HeartBean> call, Response<HeartBean> response) {
                                if (response.isSuccessful()) {
                                    if (response.body().getCode() == 0) {
                                        String vcode = response.body().getData().getVcode();
                                        String palmid = response.body().getData().getPalmid();
                                        callBackX.identifyResult(vcode, palmid);
                                    } else if (response.body().getCode() == 2006) {
                                        callBackX.palmState(10061, "Palm does not exist", null, new PalmInfo(10061, "Palm does not exist", 0, 0));
                                    } else if (response.body().getCode() == 2001) {
                                        callBackX.palmState(10062, "session expired", null, new PalmInfo(10062, "session expired", 0, 0));
                                    } else {
                                        callBackX.palmState(1006, response.body().getMsg(), null, new PalmInfo(1006, response.body().getMsg(), 0, 0));
                                    }
                                } else {
                                    callBackX.palmState(1006, response.message(), null, new PalmInfo(1006, response.message(), 0, 0));
                                }
                            }

                            @Override
                            public void onFailure(Call<HeartBean> call, Throwable t) {
                                callBackX.palmState(10064, "Abnormal network connection", null, new PalmInfo(10064, "Abnormal network connection", 0, 0));
                            }
                        });

                    } catch (IOException e) {
                        // IOException can come from saving the bitmaps or gzipping the features;
                        // the state is reported before the rethrow stops the handler.
                        callBackX.palmState(10065, "Network connection timeout", null, new PalmInfo(10065, "Network connection timeout", 0, 0));
                        throw new RuntimeException(e);
                    }
                } else {
                    // Allows three retries: failSum goes 0 to 1, 1 to 2, 2 to 3, each retry runs
                    // recognize after 2 s, and the fourth negative result reports Verification
                    // failed.
                    if (failSum < 3) {
                        ++failSum;
                        // Created inside handleMessage, so this Handler uses the main looper as
                        // well.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PalmAgent.getInstant(activityX).recognize();
                            }
                        }, 2000);
                    } else {
                        callBackX.palmState(1002, "Verification failed", null, new PalmInfo(1002, "Verification failed", 0, 0));
                    }
                }
            }
        }
    };
    private Timer mTimer = new Timer();
    private int SECOND = 1;
    /**
     * Starts true so the timer task does nothing until startEnroll or startIdentify clears it;
     * registPalmInfo, identifyResult and a timeout set it again.
     */
    private volatile boolean isPaused = true;
    /**
     * 0 for enrollment and 1 for identification; passed to PalmAgent with every gesture request.
     */
    private int handType = 0;

    /**
     * Ticks once a second while not paused. The task is built only once per instance; later calls
     * reset the counter and set the timeOut that the task reads. For example, startEnroll(..., 30)
     * followed by startIdentify times out after 15 ticks.
     */
    private void startTime(int timeOut) {
        gestureTimeOut = 0;
        gestureTimeLimit = timeOut;
        //task为空时才创建并执行
        if (null == mTimerTask) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so the gestureState and error callbacks
                    // below reach the caller off the main thread.
                    if (!isPaused) {
                        gestureTimeOut++;
                        // When the task is newly created the first tick runs at once, so a limit
                        // of 15 fires on the 16th tick, about 15 s later; gestureState and
                        // startGesterrVerify reset the counter, so each gesture step gets a full
                        // window.
                        if (gestureTimeOut > gestureTimeLimit) {
                            gestureTimeOut = 0;
                            isPaused = true;
                            callBackX.gestureState(index, 2);
                            PrecheckBean precheckBean = new PrecheckBean();
                            precheckBean.setSessionId(sessionId);
                            precheckBean.setDeviceId(deviceId);
                            precheckBean.setGaid(SecurityUtils.gaid.replace("-", ""));
                            precheckBean.setAndroidId(SecurityUtils.androidId);
                            precheckBean.setModel(SecurityUtils.product);
                            precheckBean.setOsVersion(SecurityUtils.systemVersionName);
                            RetrofitManager retrofitManager = new RetrofitManager(uri);
                            // Reports the timeout to the server with the same device fields as the
                            // precheck; the reply is ignored.
                            retrofitManager.beginErrorRequest(precheckBean, new Callback<PrecheckDataBean>() {
                                @Override
                                public void onResponse(Call<PrecheckDataBean> call, Response<PrecheckDataBean> response) {

                                }

                                @Override
                                public void onFailure(Call<PrecheckDataBean> call, Throwable t) {

                                }
                            });
                        }
                    }
                }
            };
            mTimer.schedule(mTimerTask, 0, 1000 * SECOND);
        }
    }

    public void awake(PalmView palmView) {
    }

    public void sleep() {
    }

    /**
     * Clears sum and handType and unpauses the timer before requesting gesture step 0, so the
     * timeout window starts with the first gesture.
     */
    public void startEnroll(String sessionId, String deviceId, int timeOut) {
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        sum = 0;
        handType = 0;
        isPaused = false;
        startTime(timeOut);
        startGesterrVerify(0);
    }

    /**
     * Returns the host app's versionName, or an empty string if package lookup fails; needs
     * activityX from initZTPalm.
     */
    public String shared() {
        String versionName = "";
        try {
            PackageInfo packageInfo = activityX.getPackageManager().getPackageInfo(activityX.getPackageName(), 0);
            versionName = packageInfo.versionName;
            Log.d("VersionInfo", "Version Name: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // 处理异常，例如包名不存在的情况
            Log.e("VersionInfo", "Failed to get package info", e);
        }
        return versionName;
    }

    /**
     * Identification uses handType 1 and a 15-tick timeout.
     */
    public void startIdentify(String sessionId) {
        this.sessionId = sessionId;
        failSum = 0;
        handType = 1;
        isPaused = false;
        startTime(15);
        startGesterrVerify(0);
    }

    /**
     * Resets the timeout counter and records the step so a later timeout reports the right
     * gesture; state 1 tells the caller this step has started.
     */
    private void startGesterrVerify(int st) {
        gestureTimeOut = 0;
        index = st;
        callBackX.gestureState(st, 1);
        PalmAgent.getInstant(activityX).gestureVerfy(st, handType);
    }


    public void destroy() {
        // A cancelled Timer accepts no new tasks, so timeouts do not run again on this instance
        // after this call.
        mTimer.cancel();
    }

    /**
     * 每帧Bitmap回调，转发到主线程Handler
     */
    @Override
    public void CaptureBitmap(Bitmap bitmap, int type) {
        // Hands the frame to the main-thread gHandler instead of touching the UI on the calling
        // thread.
        Message msg = new Message();
        msg.what = MESSAGE_UPDATE_VIEW;
        msg.obj = bitmap;
        gHandler.sendMessage(msg);
    }

    @Override
    public void PalmStateFunc(int state, String msg, Bitmap buf, PalmInfo palmInfo) {
        Log.i("palmstatetag", "StatusCallBack code: " + String.format("%d", state) + " msg:" + msg);

        // Counts consecutive 1001 states; any other state resets the count to 0.
        if (state == 1001) {
            ++noPalmTimes;
        } else {
            noPalmTimes = 0;
        }

        // Counts consecutive 1024 states in the same way.
        if (state == 1024) {
            ++envTimes;
        } else {
            envTimes = 0;
        }

        if (state == 1001) {
            // Forwarded only from the fourth consecutive 1001, so short gaps in detection do not
            // reach the caller.
            if (noPalmTimes > 3) {
                //没有检测到手掌
                callBackX.palmState(1001, "No palm detected", buf, palmInfo);
            }
        } else if (state == 1007) {
            //检测到左手
            callBackX.palmState(1007, "Detected left hand", buf, palmInfo);
        } else if (state == 1008) {
            callBackX.palmState(1008, msg, buf, palmInfo);
        } else if (state == 1009) {
            callBackX.palmState(1009, msg, buf, palmInfo);
        } else if (state == 1010) {
            callBackX.palmState(1010, msg, buf, palmInfo);
        } else if (state == 1011) {
            callBackX.palmState(1011, msg, buf, palmInfo);
        } else if (state == 1012) {
            callBackX.palmState(1012, msg, buf, palmInfo);
        } else if (state == 1013) {
            callBackX.palmState(1013, msg, buf, palmInfo);
        } else if (state == 1014) {
            callBackX.palmState(1014, msg, buf, palmInfo);
        } else if (state == 1016) {
            //Invalid palm orientation
            callBackX.palmState(1016, "Invalid palm orientation", buf, palmInfo);
        } else if (state == 1017) {
            //手掌反面无效
            callBackX.palmState(1017, "The back of the palm is invalid", buf, palmInfo);
        } else if (state == 1018) {
            callBackX.palmState(1018, msg, buf, palmInfo);
        } else if (state == 1019) {
            callBackX.palmState(1019, msg, buf, palmInfo);
        } else if (state == 1020) {
            //请张开手掌
            callBackX.palmState(1020, "Please open your palm", buf, palmInfo);
        } else if (state == 1021) {
            callBackX.palmState(1021, msg, buf, palmInfo);
        } else if (state == 1022) {
            callBackX.palmState(1022, msg, buf, palmInfo);
        } else if (state == 1023) {
            callBackX.palmState(1023, msg, buf, palmInfo);
        } else if (state == 1024) {
            // Forwarded only from the eleventh consecutive 1024 onward.
            if (envTimes > 10) {
                callBackX.palmState(1024, "Environmental impact is relatively high, it is recommended to replace the environment", buf, palmInfo);
            }
        } else if (state == 10053) {
            callBackX.palmState(10053, "Left hand cannot register", buf, palmInfo);
        } else if (state == 10063) {
            callBackX.palmState(10063, "Left hand cannot be verified", buf, palmInfo);
        } else if (state == 2004) {
            // States not listed here, such as 1015 or 1002, are not forwarded by this method.
            callBackX.palmState(2004, msg, buf, palmInfo);
        }
    }

    @Override
    public void registPalmInfo(String palmStr, Bitmap bmp, int hand) {
        // Hand 0 comes first: after it is stored, gesture step 5 is requested for the other hand,
        // and only that hand's result starts the server registration.
        if (hand == 0) {
            palmStrRight = palmStr;
            bmpRight = bmp;
            startGesterrVerify(5);
        } else {
            palmStrLeft = palmStr;
            bmpLeft = bmp;
            //停止识别
            isPaused = true;
            callBackX.palmState(1015, "Palm collection successful", null, new PalmInfo(1015, "Palm collection successful", 0, 0));
            Log.i("palmstatetag", "StatusCallBack code: 1015 msg: Palm collection successful");
            Message msg = new Message();
            msg.what = MESSAGE_REGIST_VIEW;
            msg.obj = palmStr;
            registBmp = bmp;
            gHandler.sendMessage(msg);
        }
    }

    /**
     * Uploads the images that zhangLeave saved, tagged with the vcode of the failed registration,
     * which may be null; the reply is ignored and nothing is sent unless isUpload is true.
     */
    private void registFailUplad(String vcode) {
        if (!isUpload) return;
        // 读取本地bmp
        String imgUrlRight = this.activityX.getFilesDir() + "/upload/UploadRegistRight.jpg";
        String imgUrlLeft = this.activityX.getFilesDir() + "/upload/UploadRegistLeft.jpg";
        try {
            RetrofitManager retrofitManager = new RetrofitManager(this.uri);
            retrofitManager.uploadBmp(vcode, this.deviceId, this.sessionId, imgUrlRight, imgUrlLeft, "", "",
                    "", "", "", "", "", "", new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                        }
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void identifyResult(int uid, Boolean res, double compareHold, String palmStr, Bitmap bmp, int hand) {
        uId = uid;
        findRes = res;
        Message msg = new Message();
        if (hand == 0) {
            palmStrRight = palmStr;
            bmpRight = bmp;
            startGesterrVerify(5);
        } else {
            palmStrLeft = palmStr;
            bmpLeft = bmp;
            //停止识别
            isPaused = true;
            msg.what = MESSAGE_IDETYFY_VIEW;
            msg.obj = palmStr;
            registBmp = bmp;
            Bundle bundle = new Bundle();
            // The bitmap also travels in the message's Bundle under "bmp"; the handler itself
            // reads the bmpRight and bmpLeft fields.
            bundle.putParcelable("bmp", bmp);
            msg.setData(bundle);
            gHandler.sendMessage(msg);
        }


    }

    @Override
    public void capturePalmData(String palmStr) {

    }

    @Override
    public void gestureState(int gestureIndex, int state) {
        index = gestureIndex;
        gestureTimeOut = 0;
        callBackX.gestureState(gestureIndex, state);
    }


    @Override
    public void cameraConnect() {

    }

    @Override
    public void cameraDisconnect() {

    }

    @Override
    public void cancleSuccess(Boolean res) {

    }

    /**
     * Runs 100 ms later on the main looper; it saves both bitmaps under the files dir in upload/,
     * reports 1002, then registers both gzipped features with the session and device fields.
     */
    private void zhangLeave(String buffer) {
        plamString = buffer;
        plamBmp = registBmp;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    RegistBean registBean = new RegistBean();

                    registBean.setSessionId(sessionId);
                    registBean.setSdkVer("2.3.5");
                    registBean.setDeviceId(deviceId);
                    registBean.setGaid(SecurityUtils.gaid.replace("-", ""));
                    registBean.setAndroidId(SecurityUtils.androidId);
                    registBean.setModel(SecurityUtils.product);

                    registBean.setOsVersion(SecurityUtils.systemVersionName);

                    registBean.setFeatureRight(Utils.gzip(palmStrRight));
                    registBean.setFeatureLeft(Utils.gzip(palmStrLeft));

                    BitmapUtils.saveUploadBitmap("UploadRegistRight.jpg", bmpRight, activityX);
                    BitmapUtils.saveUploadBitmap("UploadRegistLeft.jpg", bmpLeft, activityX);
                    callBackX.palmState(1002, "Palm Quality Server Processing", plamBmp, new PalmInfo(1002, "Palm Quality Server Processing", 0, 0));
                    RetrofitManager retrofitManager = new RetrofitManager(uri);
                    retrofitManager.beginRegistRequest(registBean, new Callback<HeartBean>() {
                        @Override
                        public void onResponse(Call<HeartBean> call, Response<HeartBean> response) {
                            // HTTP errors give 1005 with the transport message and skip the image
                            // upload; server codes 2005, 2001 and others give 10051, 10052 and
                            // 1005, and each of them triggers registFailUplad.
                            if (response.isSuccessful()) {
                                // A failed registration may come without data, and so without a vcode.
                                String failVcode = response.body().getData() == null ? null : response.body().getData().getVcode();
                                if (response.body().getCode() == 0) {
                                    String vcode = response.body().getData().getVcode();
                                    String palmid = response.body().getData().getPalmid();
                                    callBackX.registPalm(vcode, palmid);
                                    // 检查已保存的上传用jpg是否存在
                                    String targetPathRight = activityX.getFilesDir() + "/upload/UploadRegistRight.jpg";
                                    String targetPathLeft = activityX.getFilesDir() + "/upload/UploadRegistLeft.jpg";
                                    // The upload after a successful registration needs both saved
                                    // jpg files; if either is missing, nothing is uploaded.
                                    if (!FileUtils.fileIsExist(targetPathRight)
                                            || !FileUtils.fileIsExist(targetPathLeft)) {
                                        Log.d("Save Bitmap", "TargetPath isn't exist");
                                        return;
                                    }
                                    if (!isUpload) return;
                                    // 读取本地bmp
                                    try {
                                        RetrofitManager retrofitManager = new RetrofitManager(uri);
                                        retrofitManager.uploadBmp(response.body().getData().getVcode(), deviceId, sessionId, targetPathRight, targetPathLeft, "", "",
                                                "", "", "", "", "", "", new Callback<String>() {
                                                    @Override
                                                    public void onResponse(Call<String> call, Response<String> response) {
                                                    }

                                                    @Override
                                                    public void onFailure(Call<String> call, Throwable t) {
                                                    }
                                                });
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                } else if (response.body().getCode() == 2005) {
                                    registFailUplad(failVcode);
                                    callBackX.palmState(10051, "Palm  exist", null, new PalmInfo(10051, "Palm  exist", 0, 0));
                                    // On 2005 the server may list the matching palms, which are
                                    // passed to testResult only when data and palms are both
                                    // present.
                                    if (response.body().getData() != null) {
                                        if (response.body().getData().getPalms() != null) {
                                            callBackX.testResult(response.body().getData().getPalms());
                                        }
                                    }


                                } else if (response.body().getCode() == 2001) {
                                    registFailUplad(failVcode);
                                    callBackX.palmState(10052, "session expired", null, new PalmInfo(10052, "session expired", 0, 0));
                                } else {
                                    registFailUplad(failVcode);
                                    callBackX.palmState(1005, response.body().getMsg(), null, new PalmInfo(1005, response.body().getMsg(), 0, 0));
                                }
                            } else {
                                callBackX.palmState(1005, response.message(), null, new PalmInfo(1005, response.message(), 0, 0));
                            }
                        }

                        @Override
                        public void onFailure(Call<HeartBean> call, Throwable t) {
                            callBackX.palmState(10054, "Abnormal network connection", null, new PalmInfo(10054, "Abnormal network connection", 0, 0));
                        }
                    });
                } catch (IOException e) {
                    // Reached when saving a bitmap or gzipping fails, before any request is sent;
                    // the state is reported before the rethrow.
                    callBackX.palmState(10055, "Network connection timeout", null, new PalmInfo(10055, "Network connection timeout", 0, 0));
                    throw new RuntimeException(e);
                }
            }
        }, 100);
    }

    /**
     * Asks PalmAgent to run registration again after 100 ms on the looper of the calling thread.
     */
    private void zhangAgain() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PalmAgent.getInstant(activityX).regist();
            }
        }, 100);
    }


    @Override
    public void handsResultSuccess(HandsResult handsResult) {

    }

    @Override
    public void handsResultFailed() {

    }
}
