/*
 * Receives push SDK callbacks and turns a transmitted JSON payload into a system notification, but
 * only while the app is in the background. onReceiveMessageData parses the payload into Notify and
 * acts only on type "conversation". When the payload has a url, an open id is fetched through Api
 * first and the notification opens WebViewActivity; otherwise it opens ChatActivity for the
 * resolved conversation. showMessageNotification posts the notification through a channel on
 * Android O and later, and otherwise through NotificationCompat with a launcher badge count. The
 * other callbacks do nothing.
 */
package com.eltevel.wechat.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Notify;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.webview.WebViewActivity;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DemoIntentService extends GTIntentService {

    public void onReceiveServicePid(Context context, int pid) {

    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {

    }

    /**
     * Called by the push SDK; when the app is in the foreground, or the payload is null, nothing
     * is shown.
     */
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        if (MyApp.instance.isAppWentToBg()) {
            if (payload != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                // Accepts raw control characters such as newlines inside JSON strings of the
                // payload.
                objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
                try {
                    Notify notify = objectMapper.readValue(new String(payload), Notify.class);
                    if (TextUtils.equals("conversation", notify.type)) {
                        if (!TextUtils.isEmpty(notify.url)) {
                            showAppMessageNotification(context, notify.title, notify.url, notify.content, notify.targetId);
                        } else {
                            Conversation conversation;
                            // isSystem "1" routes to the system notification conversation; any
                            // other value looks up the conversation by targetId.
                            if (TextUtils.equals("1", notify.isSystem)) {
                                conversation = SQLs.getSystemNotificationConversation();
                            } else {
                                conversation = SQLs.getConversation(notify.targetId);
                            }
                            Intent intent = null;
                            // With no matching conversation the intent stays null, and the
                            // notification gets no tap action.
                            if (conversation != null) {
                                intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("conversationId", conversation.getId());
                            }
                            showMessageNotification(context, notify.title, notify.content, intent);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showMessageNotification(Context context, String title, String content, Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling createNotificationChannel again with the same id does not create a second
            // channel, so running this on every message is allowed.
            NotificationChannel channel = new NotificationChannel("id", "name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 100, 200});
            channel.setDescription("description");
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "id");
            builder.setSmallIcon(R.mipmap.app_icon);
            builder.setAutoCancel(true);
            builder.setChannelId("id");
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(content);
            // The unread message count is attached as the notification number, which launchers may
            // show as a badge.
            builder.setNumber(SQLs.getUnreadMsgCnt());
            if (intent != null) {
                // Using the current time as request code keeps each PendingIntent distinct, so
                // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification's
                // intent.
                builder.setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            Notification notification = builder.build();
            // On Android O and later the fixed id 2 makes each new message replace the previous
            // one; the older path below uses the current time as the id, so notifications stack.
            manager.notify(2, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.mipmap.app_icon);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setDefaults(android.app.Notification.DEFAULT_ALL);
            if (intent != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            NotificationManager manager1 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager1.notify((int) System.currentTimeMillis(), builder.build());
            // The badge counter is raised only on this pre-O path.
            applyShortcutBadgerCount();
        }
    }

    /**
     * Adds one to the stored notification count for each notification shown and applies the new
     * value to the launcher icon badge.
     */
    private void applyShortcutBadgerCount() {
        int count = MyApp.instance.getNotificationCount();
        count++;
        MyApp.instance.setNotificationCount(count);
        ShortcutBadger.applyCount(DemoIntentService.this, count);
    }

    private void showAppMessageNotification(final Context context, final String title, final String appUrl, final String content, final String targetId) {
        // The notification is posted from the async callback. On error it is still shown, but
        // without a tap action.
        Api.getMyAppOpenId(context,targetId).subscribe(new ResultObserver<OneValueResult>() {
            @Override
            public void onNext(OneValueResult result) {
                Bundle bundle = new Bundle();
                // Appends openId with "&" when the URL already has a query, e.g. "a?x=1" becomes
                // "a?x=1&openId=v", and with "?" otherwise.
                if (appUrl.contains("?")) {
                    bundle.putString("rootUrl", appUrl + "&openId=" + result.value);
                } else {
                    bundle.putString("rootUrl", appUrl + "?openId=" + result.value);
                }
                bundle.putString("conversationId", targetId);
                bundle.putBoolean("operational", true);
                Intent appIntent = new Intent(context, WebViewActivity.class);
                appIntent.putExtras(bundle);
                showMessageNotification(context, title, content, appIntent);
            }

            @Override
            protected void onError(ApiException e) {
                showMessageNotification(context, title, content, null);
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }
}
