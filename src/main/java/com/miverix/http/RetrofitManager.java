/*
 * Wraps the Retrofit service in one method per server call. Each method builds its body, enqueues
 * the call and returns at once, and the answer or failure later reaches the given callback, which
 * Retrofit runs on the main thread on Android. The two multipart calls share fields, which turns
 * name and value pairs into text parts, and images, which turns two JPEG file paths into file
 * parts.
 */
package com.miverix.http;

import com.miverix.bean.EnrollBean;
import com.miverix.bean.FetchUploadDataBean;
import com.miverix.bean.HeartBean;
import com.miverix.bean.PrecheckBean;
import com.miverix.bean.PrecheckDataBean;
import com.miverix.bean.RegistBean;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * One asynchronous call per method; each answer goes to the caller's callback.
 */
public class RetrofitManager {

    private static final MediaType TEXT = MediaType.parse("text/plain");
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    private final PalmApiService service;

    /**
     * Retrofit requires a base URL that ends in a slash and throws otherwise. Converter factories
     * are tried in order, so the scalars converter handles the String answer of uploadBmp and Gson
     * handles the beans.
     */
    public RetrofitManager(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(PalmApiService.class);
    }

    /**
     * Each begin method only enqueues, and returns before any answer arrives.
     */
    public void beginGetSessionRequest(EnrollBean enrollBean, Callback<HeartBean> callback) {
        service.getSession(enrollBean).enqueue(callback);
    }

    public void beginCheckIsUploadRequest(Callback<FetchUploadDataBean> callback) {
        service.checkIsUpload().enqueue(callback);
    }

    public void beginPrecheckRequest(PrecheckBean precheckBean, Callback<PrecheckDataBean> callback) {
        service.precheck(precheckBean).enqueue(callback);
    }

    public void beginRegistRequest(RegistBean registBean, Callback<HeartBean> callback) {
        service.regist(registBean).enqueue(callback);
    }

    public void beginErrorRequest(PrecheckBean precheckBean, Callback<PrecheckDataBean> callback) {
        service.error(precheckBean).enqueue(callback);
    }

    /**
     * The two images go with the request only when isUpload is true.
     */
    public void beginIdentyRequest2(Boolean isUpload, String deviceId, String sessionId, String imgRight, String imgLeft,
                                    String androidId, String gaid, String model, String osVersion,
                                    String featureRight, String featureLeft, String sdkVer, Callback<HeartBean> callback) {
        // Sends nine text parts in this order. A null value, such as a missing gaid, goes out as
        // an empty part, so the server always sees every name.
        Map<String, RequestBody> fields = fields("deviceId", deviceId, "sessionId", sessionId, "androidId", androidId,
                "gaid", gaid, "model", model, "osVersion", osVersion, "featureRight", featureRight,
                "featureLeft", featureLeft, "sdkVer", sdkVer);
        // isUpload is unboxed here, so null fails. When it is false the image paths are never
        // read, and only text parts go out.
        List<MultipartBody.Part> images = isUpload ? images(imgRight, imgLeft) : new ArrayList<>();
        service.identify(fields, images).enqueue(callback);
    }

    public void uploadBmp(String vcode, String deviceId, String sessionId, String imgRight, String imgLeft,
                          String androidId, String gaid, String model, String osVersion, String sdkVer,
                          String featureRight, String featureLeft, String remark, Callback<String> callback) {
        Map<String, RequestBody> fields = fields("vcode", vcode, "deviceId", deviceId, "sessionId", sessionId,
                "androidId", androidId, "gaid", gaid, "model", model, "osVersion", osVersion, "sdkVer", sdkVer,
                "featureRight", featureRight, "featureLeft", featureLeft, "remark", remark);
        // Images are always attached here, so both paths must name readable files.
        service.uploadBmp(fields, images(imgRight, imgLeft)).enqueue(callback);
    }

    /** Text parts from name, value pairs. */
    private static Map<String, RequestBody> fields(String... namesAndValues) {
        Map<String, RequestBody> fields = new LinkedHashMap<>();
        // Reads the arguments in pairs: index 0 is a name, 1 its value, 2 the next name and so on.
        // fields("a", null, "b", "x") gives part a as empty and part b as x. An odd count fails at
        // namesAndValues[i + 1].
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1];
            fields.put(namesAndValues[i], RequestBody.create(value == null ? "" : value, TEXT));
        }
        return fields;
    }

    private static List<MultipartBody.Part> images(String imgRight, String imgLeft) {
        List<MultipartBody.Part> images = new ArrayList<>();
        File right = new File(imgRight);
        File left = new File(imgLeft);
        // The parts are named imageRight and imageLeft, and each file name is the last path
        // segment, so /cache/r.jpg is sent as r.jpg. OkHttp reads the file when it writes the
        // request, so the file must still exist then.
        images.add(MultipartBody.Part.createFormData("imageRight", right.getName(), RequestBody.create(right, JPEG)));
        images.add(MultipartBody.Part.createFormData("imageLeft", left.getName(), RequestBody.create(left, JPEG)));
        return images;
    }
}
