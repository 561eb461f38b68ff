/*
 * Declares the main API as Retrofit endpoints whose paths resolve against the base URL chosen in
 * ApiClient, each returning an RxJava Observable of ApiResult around a typed payload.
 * @FormUrlEncoded POSTs send their @Field arguments as a form body, while GETs and the unannotated
 * POSTs put their @Query arguments in the URL. The request is made when the Observable is
 * subscribed. The interceptor from ApiClient adds the version, device and token headers, and the
 * Jackson converter decodes the reply.
 */
package com.eltevel.data.remote.request;

import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.data.remote.vos.AppVersionResult;
import com.eltevel.data.remote.vos.CollectionResult;
import com.eltevel.data.remote.vos.IncrementalUpdateVO;
import com.eltevel.data.remote.vos.MatterResult;
import com.eltevel.data.remote.vos.MatterTypeResult;
import com.eltevel.data.remote.vos.MessageResult;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.PersonResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.TrustedDeviceResult;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiService {

    /**
     * An empty POST, so the only data it carries are the headers added in ApiClient, including the
     * stored access token when there is one.
     */
    @POST("clientOnSilent")
    Observable<ApiResult<Result>> clientOnSilent();

    /**
     * Also an empty POST, to the matching clientOffSilent path; both calls return only the generic
     * Result payload.
     */
    @POST("clientOffSilent")
    Observable<ApiResult<Result>> clientOffSilent();

    /**
     * 设置是否是免打扰
     *
     * @param silent
     * @return
     */
    @FormUrlEncoded
    @POST("silentConversation")
    Observable<ApiResult<Result>> silentConversation(
            @Field("conversationId") long conversationId,
            @Field("silent") String silent);

    /**
     * 设置自定义会话名称
     *
     * @param conversationId
     * @param name
     * @return
     */
    @FormUrlEncoded
    @POST("editConversation")
    Observable<ApiResult<Result>> editConversation(
            @Field("conversationId") long conversationId,
            @Field("name") String name);

    /**
     * 获取验证码
     *
     * @return
     */
    @FormUrlEncoded
    @POST("sendValidCode")
    Observable<ApiResult<Result>> sendValidCode(
            @Field("loginId") String loginId,
            @Field("action") String action,
            @Field("mobileNum") String mobileNum);

    /**
     * 修改手机号
     *
     * @return
     */
    @FormUrlEncoded
    @POST("mobileNum/update")
    Observable<ApiResult<Result>> mobileNumUpdate(
            @Field("mobileNum") String mobileNum,
            @Field("code") String code);

    /**
     * 验证验证码
     * code=963727
     * action=lm
     *
     * @return
     */
    @FormUrlEncoded
    @POST("validCode")
    Observable<ApiResult<Result>> validCode(
            @Field("action") String action,
            @Field("code") String code);

    /**
     * 利用验证码修改密码
     * validate=123981211&
     * password=456&
     * code=123456&
     * action=lm
     *
     * @return
     */
    @FormUrlEncoded
    @POST("editPasswordWithCode")
    Observable<ApiResult<Result>> editPasswordWithCode(
            @Field("validate") String validate,
            @Field("password") String password,
            @Field("code") String code,
            @Field("action") String action);

    /**
     * 获取最新的APK版本
     *
     * @return
     */
    @GET("apkLatestVersion")
    Observable<ApiResult<AppVersionResult>> getLatestApkVersion();

    /**
     * 删除专题
     *
     * @param appId
     * @return
     */
    @FormUrlEncoded
    @POST("app/delete")
    Observable<ApiResult<Result>> deleteApp(
            @Field("appId") String appId);

    /**
     * 添加专题
     *
     * @param app
     * @return
     */
    @FormUrlEncoded
    @POST("app/add")
    Observable<ApiResult<Result>> addApp(
            @Field("appId") String app);

    /**
     * 获取本人的相关专题列表
     *
     * @param page 从0开始
     * @return
     */
    @GET("app/myList")
    Observable<ApiResult<PagingResult<AppResult>>> getMyApps(
            @Query("page") String page,
            @Query("size") String size);

    /**
     * 获取所有专题
     *
     * @param page 从0开始 @Query("search") String search 查询关键字
     * @return
     */
    @GET("app/allList")
    Observable<ApiResult<PagingResult<AppResult>>> getAllApps(
            @Query("page") String page,
            @Query("size") String size,
            @Query("pack") String pack,
            @Query("search") String search);

    /**
     * page and size are primitive ints here, so both are always sent, whereas getMyApps and
     * getAllApps take Strings that can be null to drop them; page 0 and size 20 give
     * page=0&size=20.
     */
    @GET("app/starList")
    Observable<ApiResult<PagingResult<AppResult>>> getStarApps(
            @Query("page") int page,
            @Query("size") int size);

    /**
     * appId goes in the query string, and the answer is a single value wrapped in OneValueResult
     * rather than a list.
     */
    @GET("app/getMyOpenId")
    Observable<ApiResult<OneValueResult>> getMyOpenId(
            @Query("appId") String appId);

    /**
     * 删除常用收藏
     * collectionIds =256,25
     *
     * @param collectionIds 数组来的 顺逗号 , 链接
     * @return
     */
    @FormUrlEncoded
    @POST("collection/delete")
    Observable<ApiResult<Result>> deleteCollection(
            @Field("collectionIds") String collectionIds);


    /**
     * 插入常用收藏
     *
     * @param targetIds 逗号连接的数组来的 顺逗号 , 链接
     * @return
     */
    @POST("collection/add")
    Observable<ApiResult<PagingResult<CollectionResult>>> addCollections(
            @Query("targetIds") String targetIds,
            @Query("contents") String contents,
            @Query("collectionType") String collectionType);

    /**
     * 添加表情
     */
    @FormUrlEncoded
    @POST("emoticon/add")
    Observable<ApiResult<OneValueResult>> addEmoticon(
            @Field("avatar") String avatar);


    /**
     * 删除表情
     *
     * @return Result
     */
    @FormUrlEncoded
    @POST("emoticon/delete")
    Observable<ApiResult<Result>> deleteEmoticon(
            @Field("emoticonId") long emoticonId);

    /**
     * 编辑更新用户信息 name sex
     * officePhone avatarURL email signature
     * shortPhone cellPhone office organize job
     * editColumns 客户端可更改的字段名 @return Result
     */
    @FormUrlEncoded
    @POST("editMyInfor")
    Observable<ApiResult<Result>> editMyInfor(
            @Field("signature") String signature,
            @Field("email") String email,
            @Field("name") String name,
            @Field("sex") String sex,
            @Field("avatarURL") String avatarURL,
            @Field("job") String job,
            @Field("organize") String organize,
            @Field("officePhone") String officePhone,
            @Field("shortPhone") String shortPhone,
            @Field("cellPhone") String cellPhone,
            @Field("office") String office,
            @Field("editColumns") String editColumns);

    /**
     * 设置当前登录人的密码
     */
    @FormUrlEncoded
    @POST("editPassword")
    Observable<ApiResult<Result>> editPassword(
            @Field("validate") String validate,
            @Field("password") String password);


    /**
     * 获得密保验证码，发送方式为GET
     *
     * @return OneValueResult
     */
    @GET("getSecurityNumber")
    Observable<ApiResult<OneValueResult>> getSecurityNumber(
            @Query("loginId") String loginId,
            @Query("sendTag") String sendTag);


    /**
     * 从服务器中获得人员信息
     *
     * @return PersonResult
     */
    @GET("getPersonInfo")
    Observable<ApiResult<PersonResult>> getPersonInfo(
            @Query("personId") String personId);

    /**
     * conversationId and groupId are boxed Integers, so either can be null and is then omitted;
     * messageType is a primitive int and is always sent, for example messageType=0 when the caller
     * passes 0.
     */
    @GET("getConversationMessage")
    Observable<ApiResult<PagingResult<MessageVO>>> getConversationMessage(
            @Query("conversationId") Integer conversationId,
            @Query("groupId") Integer groupId,
            @Query("messageType") int messageType,
            @Query("search") String search);

    /**
     * All arguments travel as one params string built by the caller; as a GET it is
     * percent-encoded into the URL, so a large payload makes a long URL.
     */
    @GET("getIncrementalUpdates")
    Observable<ApiResult<IncrementalUpdateVO>> getIncrementalUpdates(
            @Query("params") String params);

    /**
     * Uses the same single params argument as getIncrementalUpdates but sends it in a form body,
     * which keeps long message content out of the URL.
     */
    @FormUrlEncoded
    @POST("postMessage")
    Observable<ApiResult<MessageResult>> postMessage(
            @Field("params") String params);

    /**
     * Both id lists are passed as one form field each, and the reply is a PagingResult of
     * MessageResult rather than a single one.
     */
    @FormUrlEncoded
    @POST("relayMessage")
    Observable<ApiResult<PagingResult<MessageResult>>> relayMessage(
            @Field("messageIds") String messageIds,
            @Field("conversationIds") String conversationIds);

    /**
     * Takes messageIds as one string, unlike drawMessage below, which names a single messageId
     * field.
     */
    @FormUrlEncoded
    @POST("viewMessage")
    Observable<ApiResult<Result>> viewMessage(
            @Field("messageIds") String messageIds);

    /**
     * Sends one messageId form field and gets back only the generic Result.
     */
    @FormUrlEncoded
    @POST("drawMessage")
    Observable<ApiResult<Result>> drawMessage(
            @Field("messageId") String messageId);

    /**
     * Shares the recoveryMessage path with the method below; here the times are Strings, so any of
     * the four arguments can be null and is then left out of the query.
     */
    @GET("recoveryMessage")
    Observable<ApiResult<PagingResult<MessageVO>>> getRecoveryMessage(
            @Query("startTime") String startTime,
            @Query("endTime") String endTime,
            @Query("type") String type,
            @Query("messageIds") String messageIds);

    /**
     * Same path as getRecoveryMessage, but startTime and endTime are longs and always sent, for
     * example startTime=0 when 0 is passed, and there is no messageIds parameter.
     */
    @GET("recoveryMessage")
    Observable<ApiResult<PagingResult<MessageVO>>> recoveryMessage(
            @Query("startTime") long startTime,
            @Query("endTime") long endTime,
            @Query("type") String type);

    /**
     * 获得事项的类型列表
     *
     * @return
     */
    @GET("getMatterTypeList")
    Observable<ApiResult<PagingResult<MatterTypeResult>>> getMatterTypeList();

    /**
     * 添加事项
     *
     * @return
     */
    @FormUrlEncoded
    @POST("addMatter")
    Observable<ApiResult<OneValueResult>> addMatter(
            @Field("title") String title,
            @Field("content") String content,
            @Field("imgUrls") String imgUrls,
            @Field("matterTypeId") long matterTypeId);

    /**
     * 获取所有事项列表
     * page 跟size可以不传
     */
    @GET("getMatterList")
    Observable<ApiResult<PagingResult<MatterResult>>> getMatterList(
            @Query("page") int page,
            @Query("size") int size);


    /**
     * 创建工作组
     */
    @FormUrlEncoded
    @POST("addWorkgroup")
    Observable<ApiResult<WorkGroupResult>> addWorkgroup(
            @Field("groupName") String groupName,
            @Field("groupType") String groupType,
            @Field("isPublic") String isPublic,
            @Field("idListStr") String idListStr);

    /**
     * 修改工作组组名
     */
    @FormUrlEncoded
    @POST("editWorkgroupName")
    Observable<ApiResult<Result>> editWorkgroupName(
            @Field("groupId") String groupId,
            @Field("name") String name);


    /**
     * 修改工作组公告
     */
    @FormUrlEncoded
    @POST("editWorkgroupNotice")
    Observable<ApiResult<Result>> editWorkgroupNotice(
            @Field("groupId") String groupId,
            @Field("notice") String notice);


    /**
     * 转让工作组
     */
    @FormUrlEncoded
    @POST("transferWorkgroup")
    Observable<ApiResult<Result>> transferWorkgroup(
            @Field("groupId") String groupId,
            @Field("personId") String personId);

    /**
     * 加入工作组
     */
    @FormUrlEncoded
    @POST("joinWorkgroup")
    Observable<ApiResult<Result>> joinWorkgroup(
            @Field("groupId") String groupId);

    /**
     * 离开工作组
     */
    @FormUrlEncoded
    @POST("leaveWorkgroup")
    Observable<ApiResult<Result>> leaveWorkgroup(
            @Field("groupId") String groupId);

    /**
     * 删除工作组
     */
    @FormUrlEncoded
    @POST("delWorkgroup")
    Observable<ApiResult<Result>> delWorkgroup(
            @Field("groupId") String groupId);

    /**
     * 删除历史工作组
     */
    @FormUrlEncoded
    @POST("delHistoryWorkgroup")
    Observable<ApiResult<Result>> delHistoryWorkgroup(
            @Field("groupId") String groupId);

    /**
     * 修改工作组人员相关列表
     */
    @FormUrlEncoded
    @POST("editWorkgroupPesonList")
    Observable<ApiResult<Result>> editWorkgroupPesonList(
            @Field("groupId") String groupId,
            @Field("personIdListStr") String personIdListStr);

    /**
     * 增加工作组人员
     */
    @FormUrlEncoded
    @POST("addWorkgroupPersons")
    Observable<ApiResult<Result>> addWorkgroupPersons(
            @Field("groupId") String groupId,
            @Field("personIds") String personIds);


    /**
     * 删除工作组人员
     */
    @FormUrlEncoded
    @POST("delWorkgroupPersons")
    Observable<ApiResult<Result>> delWorkgroupPersons(
            @Field("groupId") String groupId,
            @Field("personIds") String personIds);


    /**
     * 获取已加入或创建的工作组跟部门(为了分页设置page 跟size)
     */
    @GET("getHistoryWorkgroupList")
    Observable<ApiResult<PagingResult<WorkGroupResult>>> getHistoryWorkGroupList(
            @Query("page") int page,
            @Query("size") int size,
            @Query("search") String search);

    /**
     * 以找对应的工作组id，找该工作组的人员、群消息
     * 不用传 page、size 要是传了的话 是可以根据后缀号查找对应的人员列表跟消息
     * 传 search 参数的话，则可以去之前传的人员列表里去找
     */
    @GET("getWorkGroupHistoryMessage")
    Observable<ApiResult<PagingResult<MessageVO>>> getWorkGroupHistoryMessage(
            @Query("page") int page,
            @Query("size") int size,
            @Query("groupId") String wsgid,
            @Query("search") String search,
            @Query("messageType") Integer messageType);

    /**
     * 短时间间隔轮询
     *
     * @return OneValueResult
     */
    @POST("webOnlinePolling")
    Observable<ApiResult<OneValueResult>> webOnlinePolling();

    /**
     * 设置web端下线
     *
     * @return
     */
    @POST("webOffline")
    Observable<ApiResult<Result>> webOffline();

    /**
     * loginId, password, deviceToken and deviceType go as form fields in the body; prelogin below
     * sends the same four fields to a different path and decodes the same PersonResult.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<ApiResult<PersonResult>> login(@Field("loginId") String loginId,
                                              @Field("password") String password,
                                              @Field("deviceToken") String deviceToken,
                                              @Field("deviceType") String deviceType);

    /**
     * 预登录
     */
    @FormUrlEncoded
    @POST("prelogin")
    Observable<ApiResult<PersonResult>> prelogin(@Field("loginId") String loginId,
                                                 @Field("password") String password,
                                                 @Field("deviceToken") String deviceToken,
                                                 @Field("deviceType") String deviceType);


    /**
     * Carries no parameters, so only the headers from ApiClient reach the server, and the
     * accesstoken header is present only when a token is stored.
     */
    @POST("validToken")
    Observable<ApiResult<Result>> validAccessToken();

    /**
     * personIds travels as a single form field; the reply type is the raw PagingResult without an
     * element type argument.
     */
    @FormUrlEncoded
    @POST("initConversationWithPerson")
    Observable<ApiResult<PagingResult>> initConversationWithPerson(@Field("personIds") String personIds);

    /**
     * isSilent is sent as a String form field, so the caller decides its textual form.
     */
    @FormUrlEncoded
    @POST("setIsSilent")
    Observable<ApiResult<Result>> setIsSilent(@Field("isSilent") String isSilent);

    /**
     * Sends the push token as one form field; a null token makes Retrofit leave the field out.
     */
    @FormUrlEncoded
    @POST("registPushToken")
    Observable<ApiResult<Result>> registPushToken(@Field("pushToken") String pushToken);

    /**
     * An empty POST like validAccessToken, so the only data sent are the interceptor's headers.
     */
    @POST("logout")
    Observable<ApiResult<Result>> logout();

    /**
     * A GET with no parameters that returns a page of TrustedDeviceResult.
     */
    @GET("trustedDevices")
    Observable<ApiResult<PagingResult<TrustedDeviceResult>>> getTrustedDevices();

    /**
     * deviceName and deviceToken go as two form fields in one POST body.
     */
    @FormUrlEncoded
    @POST("trustedDevice/add")
    Observable<ApiResult<Result>> addTrustedDevice(
            @Field("deviceName") String deviceName, @Field("deviceToken") String deviceToken);

    /**
     * trustedDeviceId and isOpen are both Strings, so a numeric id or a boolean flag has to be
     * converted by the caller.
     */
    @FormUrlEncoded
    @POST("trustedDevice/updateIsOpen")
    Observable<ApiResult<Result>> updateIsOpen(
            @Field("trustedDeviceId") String trustedDeviceId, @Field("isOpen") String isOpen);

    /**
     * Sends only trustedDeviceId as a form field and returns the generic Result.
     */
    @FormUrlEncoded
    @POST("trustedDevice/del")
    Observable<ApiResult<Result>> delTrustedDevice(
            @Field("trustedDeviceId") String trustedDeviceId);

}
