/*
 * Declares the server calls for Retrofit, which builds the implementation that RetrofitManager
 * uses. Paths have no leading slash, so they resolve under the path of the base URL. JSON bodies
 * and answers go through Gson, and the upload answer is read as a plain String.
 */
package com.miverix.http;

import com.miverix.bean.EnrollBean;
import com.miverix.bean.FetchUploadDataBean;
import com.miverix.bean.HeartBean;
import com.miverix.bean.PrecheckBean;
import com.miverix.bean.PrecheckDataBean;
import com.miverix.bean.RegistBean;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Endpoints of the verification server, relative to the base URL RetrofitManager is given.
 */
public interface PalmApiService {

    @POST("palm/session")
    Call<HeartBean> getSession(@Body EnrollBean enrollBean);

    @GET("palm/upload/enabled")
    Call<FetchUploadDataBean> checkIsUpload();

    @POST("palm/precheck")
    Call<PrecheckDataBean> precheck(@Body PrecheckBean precheckBean);

    @POST("palm/register")
    Call<HeartBean> regist(@Body RegistBean registBean);

    @POST("palm/error")
    Call<PrecheckDataBean> error(@Body PrecheckBean precheckBean);

    /**
     * Multipart: each map entry becomes a text part named by its key, and each list entry is added
     * as given; an empty list sends only the text fields.
     */
    @Multipart
    @POST("palm/identify")
    Call<HeartBean> identify(@PartMap Map<String, RequestBody> fields, @Part List<MultipartBody.Part> images);

    @Multipart
    @POST("palm/upload")
    Call<String> uploadBmp(@PartMap Map<String, RequestBody> fields, @Part List<MultipartBody.Part> images);
}
