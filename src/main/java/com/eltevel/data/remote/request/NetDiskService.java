/*
 * Declares the net-disk calls, each sent to a URL the caller passes in and decoded straight into
 * its own result type rather than ApiResult. Most take a token query parameter. Primitive
 * arguments such as fid, pageIndex or overWrite are always sent, for example overWrite=false.
 * formUpload's multipart body and the RequestBody passed to commitUpload and createShare are sent
 * as the caller built them.
 */
package com.eltevel.data.remote.request;

import com.eltevel.data.remote.vos.forNetDisk.DirectoryResult;
import com.eltevel.data.remote.vos.forNetDisk.FormUploadResult;
import com.eltevel.data.remote.vos.forNetDisk.NetDiskResult;
import com.eltevel.data.remote.vos.forNetDisk.RequestUploadResult;
import com.eltevel.data.remote.vos.forNetDisk.ShareResult;
import com.eltevel.data.remote.vos.forNetDisk.TokenResult;
import com.eltevel.data.remote.vos.forNetDisk.WebDocResult;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface NetDiskService {

    // 获得用户的临时凭证
    @GET
    Observable<TokenResult> getUserToken(@Url String url, @Query("openId") String openId);

    // 获得文件的列表
    @GET
    Observable<DirectoryResult> getFileList(@Url String url, @Query("token") String token,
                                            @Query("fid") long fid, @Query("pageIndex") int pageIndex,
                                            @Query("pageSize") int pageSize);

    // 请求上传文件
    @POST
    Observable<RequestUploadResult> requestUpload(@Url String url, @Query("token") String token,
                                                  @Query("parent") long parent, @Query("name") String name,
                                                  @Query("size") long size, @Query("overWrite") boolean overWrite);

    // 服务器上传文件
    @POST
    Observable<FormUploadResult> formUpload(@Url String url, @Query("fileUploadId") String fileUploadId, @Body MultipartBody body);

    // 提交上传
    @POST
    Observable<NetDiskResult> commitUpload(@Url String url, @Body RequestBody json);

    // 保存副本
    @GET
    Observable<NetDiskResult> shareSave(@Url String url, @Query("token") String token,
                                        @Query("shareId") String shareId, @Query("overWrite") boolean overWrite,
                                        @Query("srcFid") long srcFid, @Query("destGid") long destGid,
                                        @Query("destParent") long destParent);

    // 获得Web Office 地址
    @GET
    Observable<WebDocResult> getWebDocUrl(@Url String url, @Query("token") String token, @Query("fid") long fid);

    // 创建分享链接
    @POST
    Observable<ShareResult> createShare(@Url String url, @Body RequestBody json);
}
