/*
 * Gathers device identifiers and environment facts for the SDK, and every getter stores its result
 * in a matching public static field as well as returning it, so other code can read the field
 * later. Each getter reads one source: telephony and settings services, Build constants, display
 * metrics, the connectivity service or the /system directory. The telephony getters need
 * READ_PHONE_STATE and give null without it. The GAID path has two stages: getGAID first assigns a
 * fallback ID kept in SharedPreferences, then a worker thread asks the advertising ID service and
 * posts the answer to a main-looper handler, so gaid can change some time after getGAID returns.
 */
package com.miverix.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.Random;

/**
 * 设备指纹收集工具类
 * <p>
 * 采集的设备信息:
 * - IMEI (国际移动设备识别码)
 * - Android ID
 * - MEID (移动设备识别码)
 * - ICCID (集成电路卡识别码)
 * - API Level (Android API 级别)
 * - 系统版本
 * - 屏幕分辨率
 * - Root 状态
 * - VPN 连接状态
 * - GAID (Google 广告标识符)
 * - 设备产品信息
 */
public class SecurityUtils {
    /**
     * Stays null until getScreen runs; the other String fields start as null or empty until their
     * getter has been called.
     */
    public static String  screen; // 屏幕
    public static String  locationMsg = ""; // 定位信息
    public static String  countryName = ""; // 国家名称
    public static String  cityName = ""; // 城市名称
    public static String  product = "";
    public static String  gaid = ""; // Google广告ID
    public static String  imei; // IMEI
    public static String  meid; // MEID，非CDMA手机时为：非CDMA手机
    public static String  iccid; // 国际集成电路卡识别码
    public static String  androidId; // 安卓设备的唯一ID
    public static int    apiLevel; // Android API级别
    public static String  systemVersionName; // Android 版本号
    /**
     * Both flags start as true, so code that reads them before isRooted or isVpn(Context) has run
     * sees true.
     */
    public static boolean isRoot = true; // 是否root
    public static boolean isVpn = true; // 是否VPN登录
    /**
     * The only message code the handler acts on; getGAIDRx sends its result with this code, and
     * any other code is ignored.
     */
    private static final int    UPDATE_TEXT = 1; // 更新文本
    private Context       context; // 上下文对象
    /**
     * The fallback writer and reader share this file name and key; changing either one hides the
     * stored fallback, and getGAIDDefault would then create and save a new ID.
     */
    private static final String PREFS_NAME = "PosPalPrefs"; // 保存在SharedPreferences中的文件名
    private static final String KEY_GAID = "GAID"; // Google广告ID的键名
    // 处理消息的变量
    @SuppressLint
            ("HandlerLeak") private static Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // The handler is bound to the main looper, whichever thread first loads this class.
            // The GAID posted from the worker thread is therefore applied on the main thread.
            switch (msg.what) {
                case UPDATE_TEXT:
                    // 全零的GAID视为无效，不覆盖默认值
                    Log.d("Device GAID", (String) msg.obj);
                    // Returning false here leaves gaid holding the fallback that getGAID assigned
                    // before the worker thread started.
                    if (((String) msg.obj).substring(0, 5).equals("00000")) {
                        return false;
                    }
                    // Only the in-memory field is replaced; the fallback in SharedPreferences is
                    // left unchanged, so a later getGAIDDefault still returns the old fallback.
                    gaid = (String) msg.obj;
                    return true;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 获取IMEI号(国际移动设备识别码),无权限时为空
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The reset comes before the permission check, so without the permission the method
            // returns null and not a value left by an earlier call.
            imei = null;
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = tm.getImei();
            }
            if (imei == null) {
                Log.d("Device IMEI", "null");
            } else {
                Log.d("Device IMEI", imei);
            }
        } catch (Exception e) {
            // Errors are only logged; the method still returns the current imei field.
            Log.d("Device IMEI", e.getMessage());
        }
        return imei;
    }

    /**
     * 获取安卓设备的唯一ID
     */
    public static String getAndroidId(Context context) {
        // Unlike the telephony getters, androidId is not reset first, so after an exception the
        // value from an earlier call is returned.
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.d("Device Android Id", e.getMessage());
        }
        if (androidId == null) {
            Log.d("Device Android Id", "null");
        } else {
            Log.d("Device Android Id", androidId);
        }
        return androidId;
    }

    /**
     * 获取MEID,无权限时为空
     */
    public static String getMEID(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Non-CDMA phones get a fixed marker string rather than null, so null here means no
            // permission, a CDMA phone that reports no MEID, or an error thrown after this reset.
            meid = null;
            // 检查权限
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // 判断手机类型是否为CDMA
                if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    // 获取CDMA手机的MEID
                    meid = tm.getMeid();
                } else {
                    // 非CDMA手机
                    meid = "非CDMA手机";
                }
            }
            if (meid == null) {
                Log.d("Device MEID", "null");
            } else {
                Log.d("Device MEID", meid);
            }
        } catch (Exception e) {
            Log.d("Device MEID", e.getMessage());
        }
        return meid;
    }

    /**
     * 获取国际集成电路卡识别码,无权限时为空
     */
    public static String getICCID(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Same reset-then-check pattern as getIMEI; without the permission the result is null.
            iccid = null;
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                iccid = tm.getSimSerialNumber();
            }
            if (iccid == null) {
                Log.d("Device ICCID", "null");
            } else {
                Log.d("Device ICCID", iccid);
            }
        } catch (Exception e) {
            Log.d("Device ICCID", e.getMessage());
        }
        return iccid;
    }

    /**
     * 获取Android API级别
     * <p>
     * 返回设备的Android API级别。
     *
     * @return API级别数字
     */
    public static int getApiLevel() {
        apiLevel = Build.VERSION.SDK_INT;
        Log.d("Device ApiLevel", apiLevel + "");
        return apiLevel;
    }

    /**
     * 获取Android系统版本号
     * <p>
     * 返回当前Android系统版本号字符串。
     *
     * @return 系统版本字符串
     */
    public static String getSystemVersionName() {
        try {
            systemVersionName = Build.VERSION.RELEASE;
            Log.d("Device deviceVersion", systemVersionName);
            return systemVersionName;
        } catch (Exception e) {
            Log.e("SystemVersionNameUtil", "Error getting system version name", e);
            // The field keeps whatever was assigned before the error, while the caller receives
            // null.
            return null;
        }
    }

    /**
     * 获取屏幕分辨率
     */
    public static String getScreen(Context context) {
        // 获取窗口管理器
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 获取屏幕信息
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // There is no try block here, so a failure in the window service reaches the caller. The
        // result is width then height in pixels, for example 1080 and 2400 give "1080x2400".
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screen = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        Log.d("Device Screen", screen);
        return screen;
    }

    /**
     * 检测设备是否已root
     * <p>
     * 通过检查系统目录是否可写来判断设备是否已root。
     * 如果root，系统目录具有写权限。
     *
     * @return 是否已root
     */
    public static boolean isRooted() {
        File system = new File("/system");
        // Whether /system is writable is the only test used; its result replaces the default true
        // in isRoot.
        isRoot = system.canWrite();
        Log.d("Device isRooted", isRoot + "");
        return isRoot;
    }

    /**
     * 判断设备是否连接VPN
     */
    public static boolean isVpn(Context context) {
        // 获取系统的ConnectivityManager实例
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取当前活动的网络信息
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // 检查VPN连接的类型
        if (activeNetworkInfo != null) {
            // Only an active network of type TYPE_VPN counts; any other type, or no active
            // network, sets isVpn to false.
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                // 设备已连接到VPN
                Log.d("Device VPN Status", "Device is connected via VPN");
                isVpn = true;
            } else {
                Log.d("Device VPN Status", "Device is not connected via VPN");
                isVpn = false;
            }
        } else {
            Log.d("Device VPN Status", "No active network connection");
            isVpn = false;
        }
        return isVpn;
    }

    /**
     * Google广告ID采集
     * <p>
     * 先生成默认GAID作为备份（保存到SharedPreferences中），然后尝试获取真实的Google Play服务GAID。
     *
     * @param context 应用程序上下文
     */
    public static void getGAID(Context context) {
        // 默认
        gaid = getGAIDDefault(context);
        // 后台
        getGAIDRx(context);
    }

    /**
     * Returns the stored ID, or on first use builds manufacturer, current millis and a number from
     * 1000 to 9999, for example maker "acme", millis 1000 and nextInt 3821 give "acme_1000_4821".
     * Saving it makes later calls return the same string; if an error is swallowed the result may
     * be empty.
     */
    public static String getGAIDDefault(Context context) {
        String deviceId = loadGAIDData(context);
        try {
            if (deviceId.isEmpty()) {
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                deviceId = manufacturer + "_" + System.currentTimeMillis() + "_" + (1000 + new Random().nextInt(9000));
                saveGAIDData(context, deviceId);
            }
        } catch (Exception e) {
        }
        return deviceId;
    }

    public static void getGAIDRx(Context context) {
        // Each call starts a new thread that nobody waits on; the result reaches gaid only through
        // the handler, and an error leaves the fallback in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This lookup blocks, which is why it runs off the main thread; the context is
                    // held by the thread until it ends.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String gaidTemp = adInfo.getId();
                    // 创建消息对象
                    Message message = handler.obtainMessage(SecurityUtils.UPDATE_TEXT, gaidTemp);
                    // 发送消息到Handler
                    handler.sendMessage(message);
                } catch (Exception e) {
                    // 处理异常
                    Log.d("Device GAID", "Error getting GAID", e);
                }
            }
        }).start();
    }

    private static void saveGAIDData(Context context, String deviceId) {
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_GAID, deviceId);
            // apply writes in the background, and any error in this method is swallowed, so a
            // failed save only means a new ID is generated next time.
            editor.apply();
        } catch (Exception e) {
        }
    }

    private static String loadGAIDData(Context context) {
        String deviceId = "";
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // An empty string stands for "nothing stored", both when the key is missing and when
            // reading fails, and it makes getGAIDDefault generate a new ID.
            deviceId = sharedPrefs.getString(KEY_GAID, "");
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * 获取详细设备信息
     * <p>
     * 通过Build获取设备的品牌和型号信息。
     * 组合品牌和型号作为设备产品标识。
     */
    public static void getDetailedDeviceInfo() {
        try {
            String brand = Build.BRAND;
            String model = Build.MODEL;
            // Brand and model are joined with no separator, for example "Acme" and "X1" give
            // "AcmeX1"; product stays empty until this method runs.
            product = brand + model;
            // 输出产品信息
            Log.d("DetailedDeviceInfo", "MODEL: " + product);
        } catch (Exception e) {
            Log.e("DetailedDeviceInfoUtil", "Error getting detailed device info", e);
        }
    }
}
