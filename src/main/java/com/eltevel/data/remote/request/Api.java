/*
 * Wraps every remote call the app makes (account, apps, chat, work groups, collections, matters,
 * net disk and media uploads) as RxJava 1 Observables built on the services that
 * ApiClient.getInstance(context) exposes. Almost every method follows one shape: call a service
 * method, pass the response through a filter that either unwraps the payload or throws
 * ApiException, route any error through HttpResultFunc so it reaches the caller already converted
 * by ExceptionHandler, do the work on the io scheduler and deliver results on the Android main
 * thread. Multi-step operations such as sending a code, editing a phone number, fetching a net
 * disk token or uploading to the net disk chain their requests with flatMap, so each later request
 * starts only after the one before it succeeds. Most methods return a cold Observable that does
 * nothing until subscribed, while a few take a Subscriber and subscribe at once.
 * fileToMultipartBody builds the form body shared by the image and voice uploads.
 */
package com.eltevel.data.remote.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltevel.common.utils.CipherUtils;
import com.eltevel.common.utils.FileUtil;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.data.remote.vos.AppVersionResult;
import com.eltevel.data.remote.vos.CollectionResult;
import com.eltevel.data.remote.vos.ImageResult;
import com.eltevel.data.remote.vos.IncrementalUpdateVO;
import com.eltevel.data.remote.vos.MatterResult;
import com.eltevel.data.remote.vos.MatterTypeResult;
import com.eltevel.data.remote.vos.MessageResult;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.PersonResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.TrustedDeviceResult;
import com.eltevel.data.remote.vos.VoiceResult;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.data.remote.vos.forNetDisk.CommitUploadRequestVo;
import com.eltevel.data.remote.vos.forNetDisk.DirectoryResult;
import com.eltevel.data.remote.vos.forNetDisk.FormUploadResult;
import com.eltevel.data.remote.vos.forNetDisk.NetDiskResult;
import com.eltevel.data.remote.vos.forNetDisk.RequestUploadResult;
import com.eltevel.data.remote.vos.forNetDisk.ShareRequestVo;
import com.eltevel.data.remote.vos.forNetDisk.ShareResult;
import com.eltevel.data.remote.vos.forNetDisk.TokenResult;
import com.eltevel.data.remote.vos.forNetDisk.WebDocResult;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * API接口调用入口
 */

public class Api {

    /**
     * 用户登录
     *
     * @param context      Context
     * @param loginname    用户登陆名
     * @param password     用户密码
     * @param device       移动设备编号
     * @param manufacturer 移动设备制造商
     * @return 返回数据
     */
    public static Observable<PersonResult> preLogin(Context context, String loginname, String password, String device, String manufacturer) {
        // The four login fields go to the prelogin endpoint unchanged. The PersonResult inside the
        // response envelope becomes the single emitted item. Building this chain sends nothing:
        // the request starts only when a caller subscribes.
        return ApiClient.getInstance(context).getApiService().prelogin(loginname, password, device, manufacturer)
                .map(new ServerResultFilter<PersonResult>())
                .onErrorResumeNext(new HttpResultFunc<PersonResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取安全码
     *
     * @param context   Context
     * @param loginname 用户登陆名
     * @param device    移动设备编号
     * @return 返回数据
     */
    public static Observable<OneValueResult> getSecurityNumber(Context context, String loginname, String device) {
        // Only the OneValueResult payload is emitted. Its value field is what the four-argument
        // sendValidCode forwards as the third argument of the send request.
        return ApiClient.getInstance(context).getApiService().getSecurityNumber(loginname, device)
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 发送验证码
     *
     * @param content 发送内容（手机号or邮箱）
     * @return 返回数据
     */
    public static Observable<Result> sendValidCode(final Context context, final String content, final String type, final String device) {
        // Two requests run in order. First the security number is fetched for the same content and
        // device, and only if that succeeds does the send request start. If the first step fails,
        // HttpResultFunc has already converted its error, the flatMap function is never called and
        // no code is sent.
        return ApiClient.getInstance(context).getApiService().getSecurityNumber(content, device)
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .flatMap(new Func1<OneValueResult, Observable<Result>>() {
                    @Override
                    public Observable<Result> call(OneValueResult oneValueResult) {
                        // The value from the first step becomes the third argument, while content
                        // and type come from the captured final parameters. The inner chain has
                        // its own filter and error conversion and inherits the outer scheduling.
                        return ApiClient.getInstance(context).getApiService().sendValidCode(content, type, oneValueResult.value)
                                .map(new ServerResultFilter<Result>())
                                .onErrorResumeNext(new HttpResultFunc<Result>());
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 发送验证码
     *
     * @param content 发送内容（手机号or邮箱）
     * @return 返回数据
     */
    public static Observable<Result> sendValidCode(Context context, String content) {
        // This is a single request with no security-number step. The first argument is null, the
        // content is passed second and no type is sent.
        return ApiClient.getInstance(context).getApiService().sendValidCode(null, content, null)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 发送验证码
     *
     * @param content 发送内容（手机号or邮箱）
     * @param type    发送类别
     * @return 返回数据
     */
    public static Observable<Result> sendValidCode(Context context, String content, String type) {
        // This matches the two-argument overload, except that the sending category is passed as
        // the third argument instead of null.
        return ApiClient.getInstance(context).getApiService().sendValidCode(null, content, type)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 验证验证码有效性
     *
     * @param smsCode 验证码
     * @return 返回数据
     */
    public static Observable<Result> validCode(Context context, String content, String smsCode) {
        // The check passes only when the envelope carries status "true" and code 20000. Any other
        // answer reaches the subscriber through onError, so callers tell validity apart by onNext
        // versus onError rather than by reading the Result.
        return ApiClient.getInstance(context).getApiService().validCode(content, smsCode)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 更新推送ToKen
     *
     * @param pushToken 推送token
     * @return 返回数据
     */
    public static Observable<Result> registPushToken(Context context, String pushToken) {
        // The token string is forwarded as is. A rejection surfaces as an onError carrying
        // whatever ExceptionHandler made of the ApiException.
        return ApiClient.getInstance(context).getApiService().registPushToken(pushToken)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 用户登录
     *
     * @param context      Context
     * @param loginname    用户登陆名
     * @param password     用户密码
     * @param device       移动设备编号
     * @param manufacturer 移动设备制造商
     * @return 返回数据
     */
    public static Observable<PersonResult> login(Context context, String loginname, String password, String device, String manufacturer) {
        // This is the same pipeline and the same arguments as preLogin, but it calls the login
        // endpoint and emits that endpoint's PersonResult payload.
        return ApiClient.getInstance(context).getApiService().login(loginname, password, device, manufacturer)
                .map(new ServerResultFilter<PersonResult>())
                .onErrorResumeNext(new HttpResultFunc<PersonResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 退出登录
     */
    public static void logout(Context context, Subscriber<Result> subscriber) {
        // The Observable is not returned; it is subscribed right away with the caller's
        // Subscriber, so the request starts during this call. Because no Subscription is returned,
        // cancelling is done through subscriber.unsubscribe().
        ApiClient.getInstance(context).getApiService().logout()
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 获取增量更新信息
     *
     * @return 返回系统增量更新的信息
     */
    public static Observable<IncrementalUpdateVO> getIncrementalUpdates(Context context, String latestVersion) {
        // latestVersion is sent as given, and the unwrapped IncrementalUpdateVO is emitted on the
        // main thread.
        return ApiClient.getInstance(context).getApiService().getIncrementalUpdates(latestVersion)
                .map(new ServerResultFilter<IncrementalUpdateVO>())
                .onErrorResumeNext(new HttpResultFunc<IncrementalUpdateVO>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取最新版本的APK包
     *
     * @return 返回APK版本信息
     */
    public static Observable<AppVersionResult> getLatestApkVersion(Context context) {
        // No arguments besides the context. The AppVersionResult payload is emitted only when the
        // envelope reports success.
        return ApiClient.getInstance(context).getApiService().getLatestApkVersion()
                .map(new ServerResultFilter<AppVersionResult>())
                .onErrorResumeNext(new HttpResultFunc<AppVersionResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 分页获取我的应用列表
     *
     * @param skip  开始索引
     * @param limit 返回数量
     * @return Observable<List<App>>
     */
    public static Observable<PagingResult<AppResult>> getMyApps(Context context, String skip, String limit) {
        // skip and limit are strings and reach the service without parsing. An empty or
        // non-numeric value is left for the server to judge.
        return ApiClient.getInstance(context).getApiService().getMyApps(skip, limit)
                .map(new ServerResultFilter<PagingResult<AppResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<AppResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 分页获取常用应用列表
     *
     * @param page 开始索引
     * @param size 返回数量
     * @return Observable<List<App>>
     */
    public static Observable<PagingResult<AppResult>> getStarApps(Context context, int page, int size) {
        // Unlike getMyApps, paging here uses int page and size rather than string offsets. The
        // payload type is the same PagingResult of AppResult.
        return ApiClient.getInstance(context).getApiService().getStarApps(page, size)
                .map(new ServerResultFilter<PagingResult<AppResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<AppResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 验证accessToken
     *
     * @return 是否成功
     */
    public static Observable<Result> validAccessToken(Context context) {
        // Whether the current token is accepted is signalled only by the outcome: onNext for an
        // envelope with "true" and 20000, and onError for anything else, including network
        // failures.
        return ApiClient.getInstance(context).getApiService().validAccessToken()
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取OpenId
     *
     * @param appCode 应用编码
     * @return OpenId
     */
    public static Observable<OneValueResult> getMyAppOpenId(Context context, String appCode) {
        // This uses the same getMyOpenId service call that getUserToken runs as its first step.
        // Here the OneValueResult is handed to the caller instead of being chained.
        return ApiClient.getInstance(context).getApiService().getMyOpenId(appCode)
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 分页获取所有应用列表
     *
     * @param keyword  关键字
     * @param category 应用分类
     * @param skip     开始索引
     * @param limit    返回数量
     * @return Observable<List<App>>
     */
    public static Observable<PagingResult<AppResult>> getAllApps(Context context, String keyword, String category, String skip, String limit) {
        // The four filter and paging strings are forwarded in signature order: keyword, category,
        // skip, limit.
        return ApiClient.getInstance(context).getApiService().getAllApps(keyword, category, skip, limit)
                .map(new ServerResultFilter<PagingResult<AppResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<AppResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 添加我的应用
     *
     * @param appId 应用Id
     * @return 是否成功
     */
    public static Observable<Result> addApp(Context context, String appId) {
        // appId is passed straight through. Success means only that the envelope passed
        // ServerResultFilter, and the emitted Result is the unwrapped payload.
        return ApiClient.getInstance(context).getApiService().addApp(appId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 删除我的应用
     *
     * @param code 应用编号
     * @return 是否成功
     */
    public static Observable<Result> deleteApp(Context context, String code) {
        // The app is identified by its code here, not by the id that addApp takes.
        return ApiClient.getInstance(context).getApiService().deleteApp(code)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 修改登录密码
     *
     * @param oldPassword 旧密码
     * @param password    新密码
     * @return 是否成功
     */
    public static Observable<Result> editPassword(Context context, String oldPassword, String password) {
        // Both passwords are sent as given, with no local comparison or hashing in this method.
        return ApiClient.getInstance(context).getApiService().editPassword(oldPassword, password)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 修改登录密码
     *
     * @param smsCode         验证码
     * @param password        新密码
     * @param confirmPassword 新密码
     * @return 是否成功
     */
    public static Observable<Result> editPasswordWithCode(Context context, String loginName, String smsCode, String password, String confirmPassword) {
        // The four strings go to the service in signature order. Any check that password and
        // confirmPassword match is not made here.
        return ApiClient.getInstance(context).getApiService().editPasswordWithCode(loginName, smsCode, password, confirmPassword)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 设置免打扰模式
     *
     * @param silent "true" "false"
     * @return 是否成功
     */
    public static Observable<Result> setIsSilent(Context context, String silent) {
        // silent is a string, documented as "true" or "false", and is forwarded without conversion
        // to a boolean.
        return ApiClient.getInstance(context).getApiService().setIsSilent(silent)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 恢复聊天室或者群组聊天记录
     *
     * @param startTime      19位的Unix时间戳
     * @param endTime        19位的Unix时间戳
     * @param conversationId 聊天室Id
     * @return 是否成功
     */
    public static Observable<PagingResult<MessageVO>> recoveryMessage(Context context, long startTime, long endTime, String conversationId) {
        // The two long timestamps and the conversation id go to the service unchanged. No local
        // check orders startTime before endTime.
        return ApiClient.getInstance(context).getApiService().recoveryMessage(startTime, endTime, conversationId)
                .map(new ServerResultFilter<PagingResult<MessageVO>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<MessageVO>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 修改工作群组组员
     *
     * @param workgroupId 工作群组ID
     * @param personIds   成员Id
     */
    public static void editWorkgroupPesonList(Context context, String workgroupId, String personIds, Subscriber<Result> subscriber) {
        // This subscribes immediately with the given Subscriber, like logout, so the edit is sent
        // as soon as the method is called.
        ApiClient.getInstance(context).getApiService().editWorkgroupPesonList(workgroupId, personIds)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 通过人员Id获取与该人员的聊天室Id
     *
     * @param personId 人员Id
     * @return 是否成功
     */
    public static Observable<PagingResult> initConversationWithPerson(Context context, String personId) {
        // PagingResult is used without a type argument, so callers receive untyped items and must
        // cast them themselves.
        return ApiClient.getInstance(context).getApiService().initConversationWithPerson(personId)
                .map(new ServerResultFilter<PagingResult>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 设置会话免打扰
     *
     * @param conversationId 会话Id
     * @param silent         是否免打扰
     * @return 是否成功
     */
    public static Observable<Result> silentConversation(Context context, long conversationId, String silent) {
        // The conversation id is a long here, while other conversation methods take String or
        // Integer ids.
        return ApiClient.getInstance(context).getApiService().silentConversation(conversationId, silent)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 编辑会话
     *
     * @param conversationId 会话Id
     * @param remark         备注信息
     */
    public static void editConversation(Context context, long conversationId, String remark, Subscriber<Result> subscriber) {
        // This subscribes immediately, so the caller's Subscriber receives the unwrapped Result or
        // the converted error on the main thread.
        ApiClient.getInstance(context).getApiService().editConversation(conversationId, remark)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 删除工作群组
     *
     * @param workgroupId 群组ID
     * @return 是否成功
     */
    public static Observable<Result> delWorkgroup(Context context, String workgroupId) {
        // The work group id is forwarded unchanged. Deletion is confirmed only by reaching onNext.
        return ApiClient.getInstance(context).getApiService().delWorkgroup(workgroupId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 删除历史工作群组
     *
     * @param workgroupId 群组ID
     * @return 是否成功
     */
    public static Observable<Result> delHistoryWorkgroup(Context context, String workgroupId) {
        // The id goes to a separate history endpoint from delWorkgroup, so removing a history
        // entry and deleting a live group are distinct requests.
        return ApiClient.getInstance(context).getApiService().delHistoryWorkgroup(workgroupId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 添加收藏
     *
     * @param value  收藏描述
     * @param source IYD
     * @param info   收藏内容
     * @return 是否成功
     */
    public static Observable<PagingResult<CollectionResult>> addCollections(Context context, String value, String source, String info) {
        // The three strings reach the service in the order value, source, info. The payload is a
        // PagingResult of CollectionResult.
        return ApiClient.getInstance(context).getApiService().addCollections(value, source, info)
                .map(new ServerResultFilter<PagingResult<CollectionResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<CollectionResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 删除我的收藏信息
     *
     * @param favoritesId 收藏ID
     * @return 是否成功
     */
    public static Observable<Result> deleteCollection(Context context, String favoritesId) {
        // favoritesId is sent as a single string. modifyCollections passes a comma-joined id list
        // through this same service call.
        return ApiClient.getInstance(context).getApiService().deleteCollection(favoritesId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 修改我的收藏信息（先添加新收藏，再删除旧收藏）
     *
     * @param descript      收藏描述信息
     * @param type          收藏类型
     * @param source        收藏数据来源
     * @param collectionIds 收藏ID【，分割】
     * @return 是否成功
     */
    public static Observable<Result> modifyCollections(final Context context, final String descript, final String type, final String source, final String collectionIds) {
        // The new collection is added first; only when that add succeeds is the old one deleted,
        // so a failed add leaves the old entries in place. The add step has no error converter of
        // its own. Its failures, and those from the delete, are converted by the outer
        // onErrorResumeNext.
        return ApiClient.getInstance(context).getApiService().addCollections(descript, type, source)
                .map(new ServerResultFilter<PagingResult<CollectionResult>>())
                .flatMap(new Func1<PagingResult<CollectionResult>, Observable<Result>>() {
                    @Override
                    public Observable<Result> call(PagingResult<CollectionResult> pagingResult) {
                        // The add result is ignored, and this delete's Result is what the
                        // subscriber finally receives. collectionIds is sent as one string and may
                        // hold several ids separated by commas.
                        return ApiClient.getInstance(context).getApiService().deleteCollection(collectionIds)
                                .map(new ServerResultFilter<Result>())
                                .onErrorResumeNext(new HttpResultFunc<Result>())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                }).onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());


    }

    /**
     * 离开工作群组
     *
     * @param workgroupId 群组ID
     * @return 是否成功
     */
    public static Observable<Result> leaveWorkgroup(Context context, String workgroupId) {
        // Only the group id is sent. The current user is not passed by this method.
        return ApiClient.getInstance(context).getApiService().leaveWorkgroup(workgroupId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 设置群组公告
     *
     * @param workgroupId 群组ID
     * @param notice      群组公告
     * @return 是否成功
     */
    public static Observable<Result> editWorkgroupNotice(Context context, String workgroupId, String notice) {
        // The notice text is forwarded as is. An empty string is sent like any other value.
        return ApiClient.getInstance(context).getApiService().editWorkgroupNotice(workgroupId, notice)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 创建工作群组
     *
     * @param name       群组名称
     * @param memberJids 群组成员ID
     * @return 是否成功
     */
    public static Observable<WorkGroupResult> addWorkgroup(Context context, String name, String memberJids) {
        // Two fixed "1" arguments sit between the name and the member list, and callers cannot
        // change them. The created WorkGroupResult is unwrapped from the envelope.
        return ApiClient.getInstance(context).getApiService().addWorkgroup(name, "1", "1", memberJids)
                .map(new ServerResultFilter<WorkGroupResult>())
                .onErrorResumeNext(new HttpResultFunc<WorkGroupResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 设置群组名称
     *
     * @param name        群组名称
     * @param workgroupId 群组ID
     * @return 是否成功
     */
    public static Observable<Result> editWorkGroupName(Context context, String workgroupId, String name) {
        // Arguments are passed as (workgroupId, name), matching the signature rather than the
        // order in the Javadoc above.
        return ApiClient.getInstance(context).getApiService().editWorkgroupName(workgroupId, name)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 加入工作群组
     *
     * @param workgroupId 群组ID
     * @return 是否成功
     */
    public static Observable<Result> joinWorkGroup(Context context, String workgroupId) {
        // The id is forwarded unchanged, and the Result payload is emitted on success.
        return ApiClient.getInstance(context).getApiService().joinWorkgroup(workgroupId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 增加群组成员
     *
     * @param workgroupId 群组ID
     * @param personIds   成员Id
     * @return 是否成功
     */
    public static Observable<Result> addWorkgroupPersons(Context context, String workgroupId, String personIds) {
        // personIds is a single string and is forwarded without splitting, so any list format is
        // the caller's responsibility.
        return ApiClient.getInstance(context).getApiService().addWorkgroupPersons(workgroupId, personIds)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 删除群组成员
     *
     * @param workgroupId 群组ID
     * @param personIds   成员Id
     * @return 是否成功
     */
    public static Observable<Result> delWorkgroupPersons(Context context, String workgroupId, String personIds) {
        // This mirrors addWorkgroupPersons on the removal endpoint, with the same single-string
        // personIds.
        return ApiClient.getInstance(context).getApiService().delWorkgroupPersons(workgroupId, personIds)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取历史工作群组
     *
     * @param page    页码,与 pageSize 同时存在
     * @param size    每页数据条数,与page 同时存在
     * @param keyword 群名关键字
     * @return 工作群组列表
     */
    public static Observable<PagingResult<WorkGroupResult>> getHistoryWorkGroupList(Context context, int page, int size, String keyword) {
        // page and size go out as ints, and keyword as given. The two paging values are meant to
        // be supplied together.
        return ApiClient.getInstance(context).getApiService().getHistoryWorkGroupList(page, size, keyword)
                .map(new ServerResultFilter<PagingResult<WorkGroupResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<WorkGroupResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取群组的已读信息
     *
     * @param page      页码,与 pageSize 同时存在
     * @param size      每页数据条数,与index 同时存在
     * @param messageId 消息Id
     * @param personId  发送人Id
     * @return 群组的已读未读信息
     */
    public static Observable<PagingResult<MessageVO>> getWorkGroupHistoryMessage(Context context, int page, int size, String messageId, String personId, Integer delFlag) {
        // delFlag is a boxed Integer and may be null. It is forwarded alongside the paging,
        // message and person arguments.
        return ApiClient.getInstance(context).getApiService().getWorkGroupHistoryMessage(page, size, messageId, personId, delFlag)
                .map(new ServerResultFilter<PagingResult<MessageVO>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<MessageVO>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 查看消息(影响阅后即焚状态)
     *
     * @param messageId 消息id
     */
    public static void viewMessage(Context context, String messageId, Subscriber<Result> subscriber) {
        // This is the Subscriber-taking overload: it subscribes at once. The overload further down
        // returns the Observable instead and calls the same service method.
        ApiClient.getInstance(context).getApiService().viewMessage(messageId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 新增信任设备
     */
    public static Observable<Result> addTrustedDevice(Context context, String deviceid, String alias) {
        // The device id and its alias are sent together; the payload is a plain Result.
        return ApiClient.getInstance(context).getApiService().addTrustedDevice(deviceid, alias)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 删除信任设备
     */
    public static Observable<Result> delTrustedDevice(Context context, String deviceid) {
        // Only the device id identifies what to remove.
        return ApiClient.getInstance(context).getApiService().delTrustedDevice(deviceid)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 修改信任设备的使用状态
     */
    public static Observable<Result> updateTrustedDeviceState(Context context, String deviceid, String isOpen) {
        // The service method behind this is updateIsOpen, and isOpen is passed as a string rather
        // than a boolean.
        return ApiClient.getInstance(context).getApiService().updateIsOpen(deviceid, isOpen)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取信任设备
     */
    public static Observable<PagingResult<TrustedDeviceResult>> getTrustedDevices(Context context) {
        // No arguments besides the context. The list comes back as a PagingResult of
        // TrustedDeviceResult.
        return ApiClient.getInstance(context).getApiService().getTrustedDevices()
                .map(new ServerResultFilter<PagingResult<TrustedDeviceResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<TrustedDeviceResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 移交群组
     */
    public static Observable<Result> transferWorkgroup(Context context, String workgroupId, String memberId) {
        // The group and the receiving member are passed as two strings, with no local check that
        // the member belongs to the group.
        return ApiClient.getInstance(context).getApiService().transferWorkgroup(workgroupId, memberId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 转发消息
     */
    public static Observable<PagingResult<MessageResult>> relayMessage(Context context, String messageId, String xmppIds) {
        // xmppIds is one string forwarded unchanged. The payload is a PagingResult of
        // MessageResult.
        return ApiClient.getInstance(context).getApiService().relayMessage(messageId, xmppIds)
                .map(new ServerResultFilter<PagingResult<MessageResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<MessageResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 发送消息（消息序列化为Json后AES加密，失败时发送null）
     */
    public static Observable<MessageResult> postMessage(Context context, String key, MessageVO msg) {
        String json = null;
        try {
            // The message is turned into JSON by a fresh ObjectMapper, and that JSON is then
            // encrypted with the caller's key. The encrypted string, not the plain JSON, is what
            // the request carries.
            json = CipherUtils.AESEncrypt(key, new ObjectMapper().writeValueAsString(msg));
        } catch (JsonGenerationException e) {
            Log.e(Api.class.getName(), e.getMessage(), e);
        } catch (JsonMappingException e) {
            Log.e(Api.class.getName(), e.getMessage(), e);
        } catch (IOException e) {
            Log.e(Api.class.getName(), e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            // Crypto failures are printed to standard error instead of going through Log.e like
            // the serialization failures above.
            e.printStackTrace();
        }

        // The request goes out with whatever json holds after the try block. The MessageResult
        // payload is then unwrapped as usual.
        return ApiClient.getInstance(context).getApiService().postMessage(json)
                .map(new ServerResultFilter<MessageResult>())
                .onErrorResumeNext(new HttpResultFunc<MessageResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取事项分类
     */
    public static Observable<PagingResult<MatterTypeResult>> getMatterTypeList(Context context) {
        // No parameters besides the context. The categories arrive as a PagingResult of
        // MatterTypeResult.
        return ApiClient.getInstance(context).getApiService().getMatterTypeList()
                .map(new ServerResultFilter<PagingResult<MatterTypeResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<MatterTypeResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取事务列表
     */
    public static Observable<PagingResult<MatterResult>> getMatterList(Context context, int page, int size) {
        // page and size are ints, forwarded in that order.
        return ApiClient.getInstance(context).getApiService().getMatterList(page, size)
                .map(new ServerResultFilter<PagingResult<MatterResult>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<MatterResult>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 添加事务
     */
    public static Observable<OneValueResult> addMatter(Context context, String name, String content, String type, long remindTime) {
        // remindTime is a long and is forwarded without conversion. The emitted OneValueResult is
        // the payload of the add response.
        return ApiClient.getInstance(context).getApiService().addMatter(name, content, type, remindTime)
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 恢复消息
     */
    public static Observable<PagingResult<MessageVO>> getRecoveryMessage(Context context, String beginTime, String endTime,
                                                                         String conversationId, String msgType) {
        // The time bounds here are strings, unlike recoveryMessage, which takes longs. msgType is
        // an extra filter forwarded as given.
        return ApiClient.getInstance(context).getApiService().getRecoveryMessage(beginTime, endTime, conversationId, msgType)
                .map(new ServerResultFilter<PagingResult<MessageVO>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<MessageVO>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取单聊会话消息记录
     */
    public static Observable<PagingResult<MessageVO>> getConversationMessage(Context context, Integer conversationId, Integer updateTime, int limit, String order) {
        // conversationId and updateTime are boxed Integers and may be null. limit is a primitive
        // int, and order is a string passed through.
        return ApiClient.getInstance(context).getApiService().getConversationMessage(conversationId, updateTime, limit, order)
                .map(new ServerResultFilter<PagingResult<MessageVO>>())
                .onErrorResumeNext(new HttpResultFunc<PagingResult<MessageVO>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 编辑个人信息（头像）
     *
     * @param headImageUrl 头像url
     */
    public static Observable<Result> editMyAvatar(Context context, String headImageUrl) {
        // editMyInfor takes twelve positional arguments. Only the fifth, the URL, and the last,
        // the literal "avatarURL", are set here; all the rest are null.
        return ApiClient.getInstance(context).getApiService()
                .editMyInfor(null, null, null, null, headImageUrl, null, null, null, null, null, null, "avatarURL")
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 编辑个人信息
     *
     * @return 是否成功
     */
    public static Observable<Result> editMyInfor(Context context, String name, String birthday, String address,
                                                 String email, String company, String job, String phone,
                                                 String idCard, String remark) {
        // The nine values fill the twelve slots in the order name, address, null, email, birthday,
        // null, null, company, job, phone, idCard, remark, which differs from this method's
        // parameter order. Keep this mapping in step with the service signature when adding
        // fields.
        return ApiClient.getInstance(context).getApiService()
                .editMyInfor(name, address, null, email, birthday, null, null, company, job, phone, idCard, remark)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 编辑个人信息（关于我）
     *
     * @param name    定义的Key
     * @param content 内容
     * @return 是否成功
     */
    public static Observable<OneValueResult> editMySpecialInfo(Context context, String name, String content) {
        // This goes through the addMatter endpoint with name and content as the first two values,
        // a null type and a fixed numeric last argument. It emits the OneValueResult that
        // addMatter returns.
        return ApiClient.getInstance(context).getApiService()
                .addMatter(name, content, null, 3)
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 编辑手机号码
     *
     * @param smsCode   验证码
     * @param cellPhone 手机号码
     */
    public static Observable<Result> editMyMobileNum(final Context context, final String smsCode, final String cellPhone) {
        // Three requests run strictly in sequence: the code is checked with a fixed first
        // argument, then the phone number is updated, then the profile's phone field is rewritten.
        // A failure at any step is converted at once and skips every later request. The flatMap
        // functions use raw Func1, so their results are not type checked.
        return ApiClient.getInstance(context).getApiService().validCode("104", smsCode)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .flatMap(new Func1() {
                    @Override
                    public Object call(Object o) {
                        // This runs only after validCode emitted. The same smsCode is sent again
                        // with the new number.
                        return ApiClient.getInstance(context).getApiService().mobileNumUpdate(cellPhone, smsCode)
                                .map(new ServerResultFilter<Result>())
                                .onErrorResumeNext(new HttpResultFunc<Result>())
                                .flatMap(new Func1() {
                                    @Override
                                    public Object call(Object o) {
                                        // The new number fills the tenth slot of editMyInfor, and
                                        // the literal "cellPhone" fills the last one; every other
                                        // slot is null.
                                        return ApiClient.getInstance(context).getApiService()
                                                .editMyInfor(null, null, null, null, null, null, null, null, null, cellPhone, null, "cellPhone")
                                                .map(new ServerResultFilter<Result>())
                                                .onErrorResumeNext(new HttpResultFunc<Result>())
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread());
                                    }
                                }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 阅后即焚事务
     *
     * @param messageId 消息id
     * @return 是否成功
     */
    public static Observable<Result> drawMessage(Context context, String messageId) {
        // The message id is forwarded, and success is reported through onNext with the unwrapped
        // Result.
        return ApiClient.getInstance(context).getApiService().drawMessage(messageId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 查看消息(影响阅后即焚状态)
     *
     * @param messageId 消息id
     * @return 是否成功
     */
    public static Observable<Result> viewMessage(Context context, String messageId) {
        // This returns the Observable, so nothing is sent until a caller subscribes. The other
        // viewMessage overload sends immediately.
        return ApiClient.getInstance(context).getApiService().viewMessage(messageId)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取用户Token
     *
     * @param url 请求链接
     */
    public static Observable<TokenResult> getUserToken(final Context context, final String url, String code) {
        // The open id for the app code is fetched first, and its value is then sent to the net
        // disk token endpoint. A failure in either step ends the chain through the outer
        // HttpResultFunc.
        return ApiClient.getInstance(context).getApiService().getMyOpenId(code)
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .flatMap(new Func1<OneValueResult, Observable<Result>>() {
                    @Override
                    public Observable<Result> call(OneValueResult openId) {
                        // url is used as a plain prefix with no separator added, so a base ending
                        // in "/" gives base + "nbGreateToken/api/getUserToken". The reply is
                        // checked by the net disk filter, which wants stat "OK", not by
                        // ServerResultFilter.
                        return ApiClient.getInstance(context).getNetDiskService()
                                .getUserToken(url + "nbGreateToken/api/getUserToken", openId.value)
                                .map(new NetDiskServerResultFilter<Result>())
                                .onErrorResumeNext(new HttpResultFunc<Result>());
                    }
                })
                .onErrorResumeNext(new HttpResultFunc())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取文件列表
     *
     * @param url     请求链接
     * @param token   访问Token
     * @param nodeId  目录Id
     * @param index   页码,与 pageSize 同时存在
     * @param pageSiz 每页数据条数,与index 同时存在
     */
    public static Observable<DirectoryResult> getFileList(Context context, String url, String token, long nodeId, int index, int pageSiz) {
        // The path "fs/api/list" is appended straight onto url. nodeId, index and pageSiz go to
        // the net disk service with the token, and the DirectoryResult itself is emitted once stat
        // is "OK".
        return ApiClient.getInstance(context).getNetDiskService()
                .getFileList(url + "fs/api/list", token, nodeId, index, pageSiz)
                .map(new NetDiskServerResultFilter<DirectoryResult>())
                .onErrorResumeNext(new HttpResultFunc<DirectoryResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 在线编辑文件，获取文件编辑链接
     *
     * @param url    请求链接
     * @param token  访问Token
     * @param nodeId 目录Id
     */
    public static Observable<WebDocResult> getWebDocUrl(Context context, String url, String token, long nodeId) {
        // This builds the URL the same way from url plus "webdoc/api/getWebDocUrl". The
        // WebDocResult is emitted as the payload.
        return ApiClient.getInstance(context).getNetDiskService()
                .getWebDocUrl(url + "webdoc/api/getWebDocUrl", token, nodeId)
                .map(new NetDiskServerResultFilter<WebDocResult>())
                .onErrorResumeNext(new HttpResultFunc<WebDocResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 创建分享
     *
     * @param url      请求链接
     * @param token    访问Token
     * @param start    开始时间
     * @param end      结束时间
     * @param quantity 能访问的次数
     */
    public static Observable<ShareResult> createShare(Context context, String url, String token, long start, long end, int quantity) {
        // The token, the start and end times and the allowed number of visits are bundled into one
        // object so they can be sent as a JSON body rather than as separate fields.
        ShareRequestVo shareRequestVo = new ShareRequestVo(token, start, end, quantity);
        try {
            // writeValueAsString throws JsonProcessingException, a subclass of IOException, which
            // is why only IOException is caught below.
            String json = new ObjectMapper().writeValueAsString(shareRequestVo);
            // The JSON string is wrapped as a request body with an explicit UTF-8 JSON media type.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);
            // The request is sent to url + "s/api/createShare". The reply must carry stat "OK" to
            // be emitted as a ShareResult.
            return ApiClient.getInstance(context).getNetDiskService()
                    .createShare(url + "s/api/createShare", requestBody)
                    .map(new NetDiskServerResultFilter<ShareResult>())
                    .onErrorResumeNext(new HttpResultFunc<ShareResult>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将给定nodeRef或者link指向的节点复制到某个目录下
     *
     * @param url      请求链接
     * @param token    访问Token
     * @param shareId  分享id
     * @param nodeRef  需要复制的节点（格式：lianjie）【选填】
     * @param covered  重复名字是否覆盖 【选填】
     * @param parentId 目标文件夹的id【必填】
     * @param version  默认传1
     */
    public static Observable<NetDiskResult> shareSave(Context context, String url, String token, String shareId,
                                                      boolean covered, long nodeRef, long parentId, long version) {
        // Arguments reach the service in the order token, shareId, covered, nodeRef, parentId,
        // version, which differs from the Javadoc order. version is documented as normally 1.
        return ApiClient.getInstance(context).getNetDiskService()
                .shareSave(url + "s/api/shareSave", token, shareId, covered, nodeRef, parentId, version)
                .map(new NetDiskServerResultFilter<NetDiskResult>())
                .onErrorResumeNext(new HttpResultFunc<NetDiskResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 上传文件到网盘（请求上传、表单上传、提交上传）
     *
     * @param url         请求链接
     * @param token       访问Token
     * @param netFileName 网盘中的文件名
     * @param parentId    目标文件夹Id
     * @param file        本地文件
     */
    public static Observable<NetDiskResult> uploadFileToNetDisk(final Context context, final String url, final String token,
                                                                final String netFileName, final long parentId, final File file) {
        // First a file upload id is requested, with the target folder, the name, the local size
        // from file.length() and a fixed true flag. If the file does not exist, file.length() is
        // 0. The three steps below run only in sequence, each after the previous one emitted.
        return ApiClient.getInstance(context).getNetDiskService()
                .requestUpload(url + "fs/api/requestUpload", token, parentId, netFileName, file.length(), true)//请求上传ID
                .map(new NetDiskServerResultFilter<RequestUploadResult>())
                .flatMap(new Func1<RequestUploadResult, Observable<Result>>() {
                    @Override
                    public Observable<Result> call(final RequestUploadResult requestUploadResult) {
                        //上传文件
                        MultipartBody.Builder builder = new MultipartBody.Builder();
                        // The body reads the file content when the request is written, not here.
                        // Nothing is loaded into memory at this point.
                        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                        // The file size is sent again as a separate "size" form field next to the
                        // file part.
                        builder.addFormDataPart("size", String.valueOf(file.length()));
                        // The file part is named "file" and carries netFileName as its file name,
                        // not the local name.
                        builder.addFormDataPart("file", netFileName, requestBody);
                        // The FORM type makes the body a multipart/form-data request.
                        builder.setType(MultipartBody.FORM);
                        MultipartBody multipartBody = builder.build();

                        // The upload goes to the address of the first node returned by
                        // requestUpload, with "/formUpload" appended. If nodes is empty, get(0)
                        // throws inside flatMap, and that exception reaches the outer error
                        // handler.
                        return ApiClient.getInstance(context).getNetDiskService()
                                .formUpload(requestUploadResult.nodes.get(0).addr + "/formUpload", requestUploadResult.fileUploadId, multipartBody)
                                .map(new NetDiskServerResultFilter<FormUploadResult>())
                                .flatMap(new Func1<FormUploadResult, Observable<NetDiskResult>>() {
                                    @Override
                                    public Observable<NetDiskResult> call(FormUploadResult formUploadResult) {
                                        // The commit reuses the token, the upload id from step one
                                        // and the part commit ids from step two, plus the same
                                        // folder, name and size. The commit therefore describes
                                        // exactly the upload that was made.
                                        CommitUploadRequestVo commitUploadRequestVo = new CommitUploadRequestVo(token, requestUploadResult.fileUploadId,
                                                formUploadResult.partCommitIds, parentId, netFileName, file.length());
                                        try {
                                            // The commit request is sent as a JSON body, the same
                                            // way as in createShare.
                                            String json = new ObjectMapper().writeValueAsString(commitUploadRequestVo);
                                            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);

                                            // The final NetDiskResult, checked for stat "OK", is
                                            // what the subscriber of uploadFileToNetDisk receives.
                                            return ApiClient.getInstance(context).getNetDiskService()
                                                    .commitUpload(url + "fs/api/commitUpload", requestBody)
                                                    .map(new NetDiskServerResultFilter<NetDiskResult>())
                                                    .onErrorResumeNext(new HttpResultFunc<NetDiskResult>())
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread());
                                        } catch (JsonProcessingException e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }
                                }).onErrorResumeNext(new HttpResultFunc())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                }).onErrorResumeNext(new HttpResultFunc())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 添加表情
     */
    public static Observable<OneValueResult> addEmoticon(Context context, String url) {
        // The emoticon is identified by its URL, and the returned OneValueResult is emitted.
        return ApiClient.getInstance(context).getApiService().addEmoticon(url)
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 删除表情
     *
     * @param id 表情Id
     */
    public static Observable<Result> deleteEmoticon(Context context, long id) {
        // id is a long here, unlike most ids in this class, which are strings.
        return ApiClient.getInstance(context).getApiService().deleteEmoticon(id)
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 网页版客户端下线
     */
    public static Observable<Result> webOffline(Context context) {
        // No arguments besides the context. Only the outcome matters to callers.
        return ApiClient.getInstance(context).getApiService().webOffline()
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 开启客户端免打扰
     */
    public static Observable<Result> clientOnSilent(Context context) {
        // This has the same shape as clientOffSilent, but the two call separate endpoints rather
        // than one endpoint with a flag.
        return ApiClient.getInstance(context).getApiService().clientOnSilent()
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 关闭客户端免打扰
     */
    public static Observable<Result> clientOffSilent(Context context) {
        // No arguments. A successful call is reported through onNext with the unwrapped Result.
        return ApiClient.getInstance(context).getApiService().clientOffSilent()
                .map(new ServerResultFilter<Result>())
                .onErrorResumeNext(new HttpResultFunc<Result>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 网页版客户端在线轮询
     */
    public static Observable<OneValueResult> webOnlinePolling(Context context) {
        // Each call is one poll. Repeating it is up to the caller, and each poll emits one
        // OneValueResult.
        return ApiClient.getInstance(context).getApiService().webOnlinePolling()
                .map(new ServerResultFilter<OneValueResult>())
                .onErrorResumeNext(new HttpResultFunc<OneValueResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 上传图片
     *
     * @param url            上传链接
     * @param file           图片文件
     * @param progressListen 进度监听
     */
    public static Observable<ImageResult> uploadImage(Context context, String url, File file, ProgressRequestBody.ProgressListener progressListen) {
        // The listener is passed on, so the file part is wrapped to report progress while it is
        // written.
        MultipartBody requestBody = fileToMultipartBody(file, progressListen);
        // "/form" is added with its own slash, so url should not end in "/"; for example, a base
        // of host/upload yields host/upload/form. The reply is checked by its succ flag instead of
        // the status envelope.
        return ApiClient.getInstance(context).getMediaService().uploadImage(url + "/form", requestBody)
                .map(new ImageServerResultFilter<ImageResult>())
                .onErrorResumeNext(new HttpResultFunc<ImageResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 上传语音
     *
     * @param url  上传链接
     * @param file 语音文件
     */
    public static Observable<VoiceResult> uploadVoice(Context context, String url, File file) {
        // No progress listener is used, so the plain file body is sent.
        MultipartBody requestBody = fileToMultipartBody(file, null);
        // The voice is posted to url + "/formAudio" and checked by VoiceServerResultFilter's succ
        // flag.
        return ApiClient.getInstance(context).getMediaService().uploadVoice(url + "/formAudio", requestBody)
                .map(new VoiceServerResultFilter<VoiceResult>())
                .onErrorResumeNext(new HttpResultFunc<VoiceResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取个人信息
     */
    public static Observable<PersonResult> getPersonInfo(Context context, String personId) {
        // The person id is forwarded, and the PersonResult payload is emitted like the login
        // result.
        return ApiClient.getInstance(context).getApiService().getPersonInfo(personId)
                .map(new ServerResultFilter<PersonResult>())
                .onErrorResumeNext(new HttpResultFunc<PersonResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 根据url下载文件
     */
    public static Observable<File> downloadFile(Context context, final String fileUrl, final File voiceCacheDir) {
        // This chain has no result filter and no HttpResultFunc, so network and IO errors reach
        // the subscriber unconverted. The map runs on the io scheduler, where the file is written.
        return ApiClient.getInstance(context).getMediaService().downloadFile(fileUrl).map(new Func1<ResponseBody, File>() {
            @Override
            public File call(ResponseBody responseBody) {
                // The cache directory is created, parents included, on first use.
                if (!voiceCacheDir.exists()) {
                    voiceCacheDir.mkdirs();
                }
                // The target name is the MD5 of the file name taken from the URL. Two URLs with
                // the same file name therefore map to the same file, and the later download
                // overwrites the earlier one.
                File destFile = new File(voiceCacheDir, CipherUtils.md5(FileUtil.getFilenameFromUrl(fileUrl)));
                BufferedSink sink = null;
                try {
                    // Okio.sink on a File opens it for writing from the start, so any old content
                    // is replaced.
                    sink = Okio.buffer(Okio.sink(destFile));
                    // writeAll streams the whole response body into the file without holding it
                    // all in memory.
                    sink.writeAll(responseBody.source());
                    sink.close();
                    return destFile;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The response body is closed on every path, so its connection is released
                    // whether the write succeeded or not.
                    responseBody.close();
                    if (sink != null) {
                        try {
                            sink.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return null;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ServerResultFilter转换类
     *
     * @param <T> Result<T> 中的T类型
     */
    private static class ServerResultFilter<T> implements Func1<ApiResult<T>, T> {
        /**
         * Unwraps the standard response envelope: the inner result is returned only when both the
         * status text and the status code signal success.
         */
        @Override
        public T call(ApiResult<T> apiResult) {
            // Both conditions must hold. For example, status "true" with code 20000 passes, while
            // status "true" with code 40001, or status "false" with 20000, throws ApiException
            // with that code and the server's message. A null status always fails, because it
            // never equals "true".
            if (!TextUtils.equals("true", apiResult.status) || apiResult.statusCode != 20000) {
                throw new ApiException(apiResult.statusCode, apiResult.msg);
            }
            // On success the caller gets only the payload; the status and message fields are
            // dropped.
            return apiResult.result;
        }
    }

    /**
     * 图片服务结果转换类
     *
     * @param <T> 返回类型
     */
    public static class ImageServerResultFilter<T> implements Func1<ImageResult, T> {
        /**
         * Image and voice services answer with a plain object and a succ flag instead of the
         * envelope, so the whole object is passed on.
         */
        @Override
        public T call(ImageResult result) {
            // A false succ becomes ApiException with the fixed code 20002 and a fixed message, not
            // the server's own message.
            if (!result.succ) {
                throw new ApiException(20002, "图片服务接口请求失败");
            }
            // The cast is unchecked and returns the same ImageResult instance. T must be
            // ImageResult or a supertype of it, or the caller fails with a ClassCastException.
            return (T) result;
        }
    }

    /**
     * 语音服务结果转换类
     *
     * @param <T> 返回类型
     */
    public static class VoiceServerResultFilter<T> implements Func1<VoiceResult, T> {
        /**
         * This is the voice counterpart of ImageServerResultFilter, with the same pass-through
         * behavior.
         */
        @Override
        public T call(VoiceResult result) {
            // A failure here uses the fixed code 20003, which sets it apart from image (20002) and
            // net disk (20001) failures.
            if (!result.succ) {
                throw new ApiException(20003, "语音服务接口请求失败");
            }
            return (T) result;
        }
    }

    /**
     * 网盘服务结果转换类
     *
     * @param <T> 返回类型
     */
    private static class NetDiskServerResultFilter<T> implements Func1<NetDiskResult, T> {
        /**
         * Net disk replies mark success with a stat text instead of the envelope used by the main
         * API.
         */
        @Override
        public T call(NetDiskResult apiResult) {
            // Only the exact string "OK" passes; any other value, or null, throws ApiException
            // with code 20001.
            if (!TextUtils.equals("OK", apiResult.stat)) {
                throw new ApiException(20001, "网盘接口请求失败");
            }
            return (T) apiResult;
        }
    }

    /**
     * 异常转换类
     *
     * @param <T> 返回类型
     */
    public static class HttpResultFunc<T> implements Func1<Throwable, Observable<T>> {
        /**
         * Used as onErrorResumeNext in every chain except downloadFile. It turns any failure,
         * including the ApiException the filters throw, into an error built by ExceptionHandler.
         */
        @Override
        public Observable<T> call(Throwable t) {
            // The chain never recovers here: it always ends in onError, just with the converted
            // exception instead of the original one.
            return Observable.error(ExceptionHandler.handleException(t));
        }
    }

    /**
     * Builds the form used by uploadImage and uploadVoice: one file part plus two fixed text
     * fields.
     */
    public static MultipartBody fileToMultipartBody(File file, ProgressRequestBody.ProgressListener progressListener) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // The file part is labeled multipart/form-data, and its bytes are read from disk when the
        // body is written.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // With a listener, the part is wrapped in ProgressRequestBody; with null, the plain body
        // is used. uploadVoice always takes the plain path.
        if (progressListener != null) {
            // The part name "qqfile" and the local file name are what the media service receives.
            builder.addFormDataPart("qqfile", file.getName(), new ProgressRequestBody(requestBody, progressListener));
        } else {
            builder.addFormDataPart("qqfile", file.getName(), requestBody);
        }
        // The bucket name and source are fixed literals on every upload. Callers cannot choose
        // them.
        builder.addFormDataPart("bucketName", "smallfiles");
        builder.addFormDataPart("source", "ANDROID");
        // Setting FORM makes the whole body multipart/form-data instead of the builder's default
        // mixed type.
        builder.setType(MultipartBody.FORM);
        return builder.build();
    }
}
