/*
 * Declares media upload and download calls that take the whole target URL per call, so ApiClient's
 * base URL applies only to relative urls. Uploads decode straight into ImageResult or VoiceResult
 * without the ApiResult wrapper, and downloadFile returns the raw body.
 */
package com.eltevel.data.remote.request;

import com.eltevel.data.remote.vos.ImageResult;
import com.eltevel.data.remote.vos.VoiceResult;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface MediaService {
    @POST
    Observable<ImageResult> uploadImage(@Url String url, @Body MultipartBody requestBody);

    @POST
    Observable<VoiceResult> uploadVoice(@Url String url, @Body MultipartBody requestBody);

    @GET
    Observable<ResponseBody> downloadFile(@Url String url);
}
