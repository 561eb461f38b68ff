/*
 * Serves a hybrid web page's native bridge in both directions. Native results (picked person ids,
 * a location, an uploaded image or voice file, a pay result code) become strings passed to the
 * view's bridge callback. JSON payloads from the page become native actions: voice playback, file
 * preview, calendar clocks, chat messages, link collection and a WeChat pay request. Every upload,
 * download and collection call is an Rx subscription added to one composite, which unSubscribe
 * clears. Outgoing chat messages are built locally, saved, given their attachments and then handed
 * to MessageSendService.
 */
package com.eltevel.wechat.ui.webview;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltevel.common.database.DbModel;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.CollectionResult;
import com.eltevel.data.remote.vos.ImageResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.VoiceResult;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.audio.AudioPlayerManager;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.service.MessageSendService;
import com.eltevel.wechat.ui.FilePreviewActivity;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WebViewPresenter implements WebViewContract.Presenter {

  /**
   * Holds the subscriptions from callbackImage, callbackVoice, previewVoice and addCollection.
   * Clearing it in unSubscribe stops their pending results from reaching the view, and the
   * composite stays usable for later adds.
   */
  private CompositeSubscription mSubscriptions;
  private final WebViewContract.View mView;

  public WebViewPresenter(WebViewContract.View view) {
    mView = view;

    mSubscriptions = new CompositeSubscription();
  }

  /**
   * Passes the view's current conversation id to SQLs.viewConversationMessages each time the view
   * subscribes.
   */
  @Override public void subscribe() {
    SQLs.viewConversationMessages(mView.getConversationId());
  }

  @Override public void unSubscribe() {
    //取消所有已发的订阅
    mSubscriptions.clear();
  }

  @Override public void callbackUrl(String url) {
    mView.getBridgeCallBack().onCallback(url);
  }

  /**
   * Sends {"latitude", "longitude", "detailAddress"} as one JSON string. org.json refuses NaN or
   * infinite doubles, and that JSONException means nothing is sent back to the page.
   */
  @Override public void callbackLocation(String detailAddress,double latitude,double longitude) {
    JSONObject targetObj = new JSONObject();
    try {
      targetObj.put("latitude", latitude);
      targetObj.put("longitude", longitude);
      targetObj.put("detailAddress", detailAddress);
      mView.getBridgeCallBack().onCallback(targetObj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Empty or null ids send no callback at all. An id list that matches no live person still sends
   * an empty string.
   */
  @Override public void callbackPersons(String ids) {
    if(TextUtils.isEmpty(ids))
      return;

    mView.getBridgeCallBack().onCallback(getPersonIdsAndNames(ids));
  }

  /**
   * Returns "ids|names|attenders" or an empty string. For example, input " 1,'2'" becomes the list
   * '1','2', and rows (1,n1),(2,n2) give "1,2|n1,n2|attenders". The order follows the rows the
   * database returns, not the input order. Unknown ids and rows with deleted='1' are dropped.
   */
  @Override public String getPersonIdsAndNames(String ids) {
    String idList = toQuotedIdList(ids);
    if(TextUtils.isEmpty(idList))
      return "";

    // Each element of idList was already quoted by sqlEscapeString, so only the joined list is
    // concatenated into the IN clause.
    List<DbModel> persons = DBManager.getInstance().findDbModelListBySQL("select id,name from person where id in(" + idList + ") and deleted<>'1'");
    if(persons == null || persons.isEmpty())
      return "";

    // Each row appends a leading comma to both buffers, and substring(1) strips the first one so
    // ids and names line up by position.
    StringBuffer buffer1 = new StringBuffer();
    StringBuffer buffer2 = new StringBuffer();
    for(DbModel person: persons) {
      buffer1.append(",").append(person.getString("id"));
      buffer2.append(",").append(person.getString("name"));
    }

    if(TextUtils.isEmpty(buffer1.toString()) || TextUtils.isEmpty(buffer2.toString()))
      return "";

    return buffer1.substring(1) + "|" + buffer2.substring(1)
        + "|" + "attenders";
  }

  /**
   * Splits on commas, trims each part, strips one matching pair of single or double quotes, skips
   * empty parts and quotes each id with DatabaseUtils.sqlEscapeString. For example, " 7 ,\"8\",,"
   * gives '7','8'. A null ids throws here, because callbackPersons is the only caller that checks
   * for empty input.
   */
  private static String toQuotedIdList(String ids) {
    StringBuilder builder = new StringBuilder();
    for(String part: ids.split(",")) {
      String id = part.trim();
      // The length check keeps a lone quote character from being treated as a pair.
      if(id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'"))
          || (id.startsWith("\"") && id.endsWith("\""))))
        id = id.substring(1, id.length() - 1).trim();
      if(id.isEmpty())
        continue;
      if(builder.length() > 0)
        builder.append(",");
      builder.append(DatabaseUtils.sqlEscapeString(id));
    }
    return builder.toString();
  }

  /**
   * Uploads to the URL held in the ossUrl global setting. The progress dialog is hidden on both
   * success and error.
   */
  @Override public void callbackImage(final File file) {
    mView.showProgressDialog("正在上传图片。。。");
    String ossUrl = SQLs.getGlobalSettingValueByName("ossUrl");
    Subscription subscription = Api.uploadImage(mView.getContext(), ossUrl, file, null)
        .subscribe(new ResultObserver<ImageResult>() {
          @Override protected void onError(ApiException e) {
            mView.hideProgressDialog();
            mView.showToast("上传失败!");
          }

          @Override public void onCompleted() {

          }

          @Override public void onNext(ImageResult imageEntity) {
            mView.hideProgressDialog();
            // With no bridge callback, the returned html goes into the page instead, wrapped as
            // the argument of a call to the page's iFrameCallBack function.
            if(mView.getBridgeCallBack() != null){
              mView.getBridgeCallBack().onCallback(imageEntity.html);
            } else {
              mView.getBridgeWebview().loadUrl("javascript:iFrameCallBack('" + imageEntity.html + "')");
            }
          }
        });
    mSubscriptions.add(subscription);
  }

  @Override public void callbackWeiXinPayResult(int code) {
    // The pay result code goes back as its decimal string, e.g. -2 becomes "-2".
    mView.getBridgeCallBack().onCallback(code + "");
  }

  /**
   * Uploads like callbackImage, but always uses the bridge callback and prefixes the result with
   * the recording time, giving "recordTime|html".
   */
  @Override public void callbackVoice(final File file,final String recordTime) {
    mView.showProgressDialog("正在上传语音。。。");
    String ossUrl = SQLs.getGlobalSettingValueByName("ossUrl");
    Subscription subscription = Api.uploadVoice(mView.getContext(), ossUrl, file)
        .subscribe(new ResultObserver<VoiceResult>() {

          @Override public void onCompleted() {

          }

          @Override protected void onError(ApiException e) {
            mView.hideProgressDialog();
            mView.showToast("上传失败!");
          }

          @Override public void onNext(VoiceResult targetVO) {
            mView.hideProgressDialog();
            mView.getBridgeCallBack().onCallback(recordTime + "|" + targetVO.html);
          }
        });

    mSubscriptions.add(subscription);
  }

  /**
   * Sets the audio route from the cached speakerPhoneOn flag, which defaults to speaker, before
   * the payload is parsed. The route therefore changes even when the payload is bad.
   */
  @Override public void previewVoice(Object param) {
    final AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
    boolean speakerPhoneOn = Cache.getConstant(mView.getContext(), "speakerPhoneOn", true);
    if(!speakerPhoneOn)
      audioPlayerManager.changeToEarpieceModeNoStop();
    else
      audioPlayerManager.changeToSpeakerModeNoStop();

    String userId = Cache.getConstant(mView.getContext(), "userId");
    try {
      // Expects {"data": url}. The file is downloaded into the current user's voice cache
      // directory and then played. Download errors are silent.
      JSONObject targetObj = new JSONObject(param.toString());
      String voiceUrl = targetObj.getString("data");
      Subscription subscription = Api.downloadFile(mView.getContext(), voiceUrl, ImageLoaderUtil.getInstance().getVoiceCacheDir(userId))
          .subscribe(new ResultObserver<File>() {
            @Override public void onCompleted() {

            }

            @Override protected void onError(ApiException e) {

            }

            @Override public void onNext(File entity) {
              String voiceFilePath = entity.getAbsolutePath();
              if(!TextUtils.isEmpty(voiceFilePath)){
                audioPlayerManager.play(voiceFilePath, null, null);
              }
            }
          });
      mSubscriptions.add(subscription);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * title is required, and without it the activity is not started. url and localPath are optional
   * extras.
   */
  @Override public void previewFile(Object data) {
    try {
      JSONObject obj = new JSONObject(data.toString());
      Intent intent = new Intent(mView.getContext(), FilePreviewActivity.class);
      intent.putExtra("fileName", obj.getString("title"));
      if(obj.has("url"))
        intent.putExtra("fileUrl", obj.getString("url"));
      if(obj.has("localPath"))
        intent.putExtra("filePath", obj.getString("localPath"));
      mView.getContext().startActivity(intent);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads data.title, startTime, endTime, clockTime and remark. The times are strings parsed as
   * longs, and any missing key or non-numeric value shows the format toast instead.
   */
  @Override public void addScheduleEvent(Object param) {
    try {
      JSONObject targetObj = new JSONObject(param.toString()).getJSONObject("data");
      String title = targetObj.getString("title");
      long startTime = Long.valueOf(targetObj.getString("startTime"));
      long endTime = Long.valueOf(targetObj.getString("endTime"));
      long clockBeginMillis = Long.valueOf(targetObj.getString("clockTime"));
      String remark = targetObj.getString("remark");

      // reminder lead time in minutes
      int clockLength = (int)((startTime - clockBeginMillis) / 60000);
      // Dividing by 60000 treats the times as milliseconds. Integer division truncates, so a 90000
      // gap gives 1. A clockTime after startTime gives a negative length. On success the page
      // receives "aClockId|<id>".
      long clockId = ActivityUtil.addClock(mView.getContext(), new Date().getTime(), startTime, endTime, title, remark, clockLength);
      mView.getBridgeCallBack().onCallback("aClockId|" + clockId);
    } catch (Exception e) {
      mView.showToast("非法的数据格式！");
      e.printStackTrace();
    }
  }

  /**
   * Unlike addScheduleEvent, aClockId sits at the top level of the payload, not under data. A
   * non-numeric id fails silently, while an empty one shows the failure toast.
   */
  @Override public void deleteScheduleEvent(Object param) {
    try {
      JSONObject targetObj = new JSONObject(param.toString());
      String aClockId = targetObj.getString("aClockId");
      long clockId = 0l;
      if(!TextUtils.isEmpty(aClockId)){
        clockId = Long.valueOf(aClockId);
        ActivityUtil.removeClock(mView.getContext(), clockId);
      } else {
        mView.showToast("删除日程失败！");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Parses data into a MessageVO once, then builds a separate message for each conversation. Each
   * message gets its own random id and its own attachment rows.
   */
  @Override public void onShareMessage(Object param, List<Conversation> conversations) {
    try {
      JSONObject object = new JSONObject(param.toString()).getJSONObject("data");
      StringBuilder builder = new StringBuilder(object.toString());
      String userId = Cache.getConstant(MyApp.instance, "userId");

      ObjectMapper mapper = new ObjectMapper();
      MessageVO messageVO = mapper.readValue(builder.toString(), MessageVO.class);

      for(Conversation conversation: conversations){
        Message message = new Message(messageVO);
        List<Attachment> attachments = new ArrayList<Attachment>();
        // A UUID with its dashes removed leaves 32 hex characters.
        message.setRandomId(UUID.randomUUID().toString().replace("-", ""));
        message.setSenderId(userId);
        message.setConversationId(conversation.getId());
        message.setState("0");
        message.setHasViewed("0");
        message.setSendTime(System.currentTimeMillis());
        // The attachments below are created after this save and store message.getId() as a string,
        // so they link to the message in its saved state.
        SQLs.saveMessage(message);
        for(AttachmentVO attachmentVO: messageVO.attachments){
          Attachment attachment = new Attachment(attachmentVO.title, attachmentVO.name, attachmentVO.content,
              attachmentVO.type, attachmentVO.url, attachmentVO.duration,
              TextUtils.isEmpty(attachmentVO.fileId) ? 0 : Long.valueOf(attachmentVO.fileId),
              "" + message.getId(), attachmentVO.width, attachmentVO.height, attachmentVO.original,
              attachmentVO.data, attachmentVO.dataType);
          DBManager.getInstance().saveBindId(attachment);
          attachments.add(attachment);
        }
        MessageSendService.startSendMessage(mView.getContext(), message, attachments);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same steps as onShareMessage, but for a single conversation id.
   */
  @Override public void onSendMessage(Object param,String conversationId) {
    try {
      JSONObject object = new JSONObject(param.toString()).getJSONObject("data");
      StringBuilder builder = new StringBuilder(object.toString());
      String userId = Cache.getConstant(MyApp.instance, "userId");

      ObjectMapper mapper = new ObjectMapper();
      MessageVO messageVO = mapper.readValue(builder.toString(), MessageVO.class);
      Message message = new Message(messageVO);
      List<Attachment> attachments = new ArrayList<Attachment>();
      message.setRandomId(UUID.randomUUID().toString().replace("-", ""));
      message.setSenderId(userId);
      message.setConversationId(conversationId);
      message.setState("0");
      message.setHasViewed("0");
      message.setSendTime(System.currentTimeMillis());
      SQLs.saveMessage(message);
      for(AttachmentVO attachmentVO: messageVO.attachments){
        Attachment attachment = new Attachment(attachmentVO.title, attachmentVO.name, attachmentVO.content,
            attachmentVO.type, attachmentVO.url, attachmentVO.duration,
            TextUtils.isEmpty(attachmentVO.fileId) ? 0 : Long.valueOf(attachmentVO.fileId),
            "" + message.getId(), attachmentVO.width, attachmentVO.height, attachmentVO.original,
            attachmentVO.data, attachmentVO.dataType);
        DBManager.getInstance().saveBindId(attachment);
        attachments.add(attachment);
      }
      MessageSendService.startSendMessage(mView.getContext(), message, attachments);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void addCollection(String url) {
    String userId = Cache.getConstant(MyApp.instance, "userId");
    mView.showProgressDialog("正在收藏该链接...");
    // Posts the user id, url and the type value "100". On error the dialog is hidden with no
    // toast.
    Subscription subscription = Api.addCollections(mView.getContext(), userId, url, "100")
        .subscribe(new ResultObserver<PagingResult<CollectionResult>>() {

          @Override public void onCompleted() {

          }

          @Override protected void onError(ApiException e) {
            mView.hideProgressDialog();
          }

          @Override public void onNext(PagingResult<CollectionResult> collectionEntityPagingResult) {
            // After the server accepts the link, data sync "11" runs. The dialog stays up until
            // that sync reports, and the toast appears only when it succeeds.
            DataUpdater.update(mView.getContext(), "11", new DataUpdateListener() {
              @Override public void onResult(final boolean success) {
                // The sync reports on its worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override public void run() {
                    mView.hideProgressDialog();
                    if(success){
                      mView.showToast("已收藏");
                    }
                  }
                });
              }
            });
          }
        });

    mSubscriptions.add(subscription);
  }

  /**
   * Queues one "101" message carrying the url for each conversation, with no attachments and no
   * saveMessage call. Instead it updates each conversation through SQLs.updateConversation.
   */
  @Override public void shareUrl(List<Conversation> conversationVOs, String url) {
    for(Conversation conversation: conversationVOs){
      String userId = Cache.getConstant(mView.getContext(), "userId");
      Message message = new Message(null, userId, conversation.getId(),
          null, "101", null, url, System.currentTimeMillis(),
          "0", "0", null);
      SQLs.updateConversation(conversation.getId());
      MessageSendService.startSendMessage(mView.getContext(), message, null);
    }

    // The toast appears as soon as the messages are queued, not when they are delivered.
    mView.showToast("已分享");
  }

  /**
   * Copies the lowercase keys of data (appid, partnerid, prepayid, noncestr, timestamp, package,
   * sign) into a PayReq. Any missing key throws JSONException before sendReq, so no request is
   * sent.
   */
  @Override public void requestWeiXinPay(Object targetData,IWXAPI weiXinAPI) {
    try {
      JSONObject object = new JSONObject(targetData.toString()).getJSONObject("data");
      PayReq request = new PayReq();
      request.appId = object.getString("appid");
      request.partnerId = object.getString("partnerid");
      request.prepayId = object.getString("prepayid");
      request.nonceStr = object.getString("noncestr");
      request.timeStamp = object.getString("timestamp");
      request.packageValue = object.getString("package");
      request.sign = object.getString("sign");
      weiXinAPI.sendReq(request);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
