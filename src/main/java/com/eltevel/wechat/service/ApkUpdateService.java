/*
 * Downloads an APK from the URL in each start intent on its own thread, shows its progress in an
 * ongoing custom-layout notification, and offers the file to the system installer. loadFile
 * streams the response to one file on external storage and reports progress, success or failure
 * through sendMsg. sendMsg posts these as Messages to the handler, which runs on the service's
 * main thread and updates notifications cached by URL in notificationCache. Each start command
 * takes a fresh notification id from the flag counter. The file is installed only if its
 * signatures match the installed app's; otherwise it is deleted and an error is reported.
 */
package com.eltevel.wechat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.eltevel.wechat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApkUpdateService extends Service {
    /**
     * Maps a download URL to the notification last shown for it, so later progress messages for
     * that URL redraw the same object; read and written only inside the handler.
     */
    private final Map<String, Notification> notificationCache = new HashMap<>();

    private NotificationManager notificationMgr;
    /**
     * These three values are the Message.what codes that sendMsg posts and handleMessage switches
     * on.
     */
    private final int DownLoading = 1;// 正在下载
    private final int DownLoadFinished = 2;// 下载结束
    private final int DownLoadError = -1;// 下载错误
    /**
     * Incremented before use in onStartCommand, so the first download gets id 1.
     */
    int flag = 0;// notification的标记
    private MsgObj msgObj;

    /**
     * Payload carried in Message.obj: percent done, source URL, notification id, the notification
     * to draw first, and the APK Uri for the finished case.
     */
    public class MsgObj {
        int count;
        String url;
        int flag;
        Uri Uri;
        Notification notify;
    }

    /**
     * Created on the thread that builds the service, so notification updates, toasts and the
     * installer launch all run there rather than on the download thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MsgObj msgObj = (MsgObj) msg.obj;
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case DownLoading:
                        // At 99 percent or more the progress notification is removed instead of
                        // redrawn, e.g. a message with count 99 cancels id msgObj.flag.
                        if (msgObj.count >= 99) {
                            notificationMgr.cancel(msgObj.flag);
                        } else if (notificationCache.containsKey(msgObj.url)) {
                            Notification notification = notificationCache.get(msgObj.url);
                            Notification message = displayNotificationMessage(notification, msgObj.count, msgObj.flag);
                            ApkUpdateService.this.notificationCache.put(msgObj.url, message);
                        } else {
                            Notification notification = displayNotificationMessage(msgObj.notify, msgObj.count, msgObj.flag);
                            ApkUpdateService.this.notificationCache.put(msgObj.url, notification);
                        }
                        break;
                    // Only this case carries a file Uri, which is passed on to the installer.
                    case DownLoadFinished:
                        stopSelf();
                        Toast.makeText(getApplication(), "轨道通下载成功", Toast.LENGTH_SHORT).show();
                        openfile(msgObj.Uri);
                        break;
                    case DownLoadError:
                        Toast.makeText(getApplication(), "下载失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            super.handleMessage(msg);

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any handler message arrives, because both the redraw and cancel paths
        // use it.
        notificationMgr = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        final String url = intent.getStringExtra("downloadUrl");
        // Copied into a final local so the worker thread keeps this request's id even if later
        // start commands raise the counter.
        final int notifyId = ++flag;
        Runnable runnable = new Runnable() {
            public void run() {
                loadFile(url, notifyId);
            }
        };
        Thread thread = new Thread(runnable) {
        };
        thread.start();
        // The system redelivers this same intent if the process is killed, so a restart repeats
        // the download with its URL.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rewrites the title, percent text and progress bar in the notification's existing RemoteViews
     * and reposts it under id flag, replacing the earlier one. A count of 42 shows 42 of 100 on
     * the bar. Returns the same object for caching.
     */
    private Notification displayNotificationMessage(Notification notification, final int count, final int flag) {
        RemoteViews contentView = notification.contentView;
        Log.i("TAG", "updata   flag==" + flag);
        Log.i("TAG", "updata   count==" + count);
        contentView.setTextViewText(R.id.n_title, "轨道通");
        contentView.setTextViewText(R.id.n_text, "当前进度：" + count + "% ");
        contentView.setProgressBar(R.id.n_progress, 100, count, false);
        notification.contentView = contentView;
        notificationMgr.notify(flag, notification);
        return notification;
    }

    /**
     * Runs on the worker thread and returns nothing; every outcome reaches the main thread only as
     * a message posted by sendMsg.
     */
    public void loadFile(String url, int flag) {
        final String downloadUrl = url;
        final int notifyFlag = flag;
        // Fraction of the body that must be read before the next progress message; raised by 0.01
        // each time one is sent.
        double nextReportedProgress = 0.00;
        // Tapping the notification brings the app's launch activity forward; an empty intent is
        // used when the package has none.
        Intent mIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (mIntent == null) {
            mIntent = new Intent();
        }
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
        final Notification notification = new Notification(R.mipmap.app_icon, "轨道通开始下载", System.currentTimeMillis());
        // Marks the notification ongoing, so the user cannot swipe it away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_detail);
        contentView.setTextViewText(R.id.n_title, "准备下载");
        contentView.setTextViewText(R.id.n_text, "当前进度：0% ");
        contentView.setProgressBar(R.id.n_progress, 100, 0, false);
        notification.contentView = contentView;
        notification.contentIntent = mPendingIntent;

        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpResponse response;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try {
            response = client.execute(get);
            HttpEntity entity = response.getEntity();
            // getContentLength is -1 when the server sends no length; then every fraction is
            // negative, never reaches the threshold, and no progress messages are sent.
            double length = (double) entity.getContentLength();
            is = entity.getContent();
            if (is != null) {
                // Fixed file name, so each download overwrites the previous file.
                File file = new File(Environment.getExternalStorageDirectory(), "wechat-android.apk");
                fileOutputStream = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int ch;
                int count = 0;
                while ((ch = is.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, ch);
                    count += ch;
                    double countDouble = (double) count;
                    double count1 = countDouble / length;
                    // Example with length 200000: after the first 1024-byte read the fraction is
                    // 0.00512, which meets 0.00, so 0% is sent and the threshold becomes 0.01. At
                    // 2048 bytes the fraction is 0.01024, which sends (int) 1.024 = 1%. A read
                    // that jumps several percent still raises the threshold by only 0.01, so the
                    // following reads keep sending messages until it catches up.
                    if (count1 >= nextReportedProgress) {
                        Log.i("TAG", "读取字节循环中的count" + count1);
                        nextReportedProgress += 0.01;
                        sendMsg(DownLoading, (int) (count * 100.0 / length), downloadUrl, notification, notifyFlag, null);
                    }
                }
                fileOutputStream.flush();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                // The archive is offered for install only when its signer set matches the
                // installed app's.
                if (isSignedLikeThisApp(file)) {
                    // The finished and error messages carry id 0, which the handler does not use
                    // for those cases.
                    sendMsg(DownLoadFinished, 0, downloadUrl, notification, 0, Uri.fromFile(file));
                } else {
                    file.delete();
                    sendMsg(DownLoadError, 0, downloadUrl, notification, 0, null);
                }
            } else {
                // nothing to save, reported as a failed download
                sendMsg(DownLoadError, 0, downloadUrl, notification, 0, null);
            }
        } catch (Exception e) {
            // Any failure while requesting, reading or writing is reported as a download error;
            // the finally block still closes both streams.
            sendMsg(DownLoadError, 0, downloadUrl, notification, 0, null);
            return;
        } finally {
            try {
                // The stream may already be closed on the success path; closing it again has no
                // effect.
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns false if the archive cannot be parsed, has no signatures, or the app's own package
     * info is missing. Otherwise the two signature arrays are compared as sets, ignoring order and
     * duplicates.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // Example: archive {A} against installed {A} gives true; archive {A, B} against
            // installed {A} gives false.
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Called from the download thread. It builds a new MsgObj for every message, so each queued
     * message keeps its own values after later calls; the handler processes it later on its own
     * thread.
     */
    private void sendMsg(int flag, int count, String url, Notification notification, int notifyFlag, Uri Uri) {
        Message msg = handler.obtainMessage();
        msg.what = flag;
        msgObj = new MsgObj();
        msgObj.count = count;
        msgObj.url = url;
        msgObj.flag = notifyFlag;
        msgObj.notify = notification;
        msgObj.Uri = Uri;
        msg.obj = msgObj;
        handler.sendMessage(msg);
    }

    public void openfile(Uri Uri) {
        Intent intent1 = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from a Service context rather than
        // from an activity.
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.setDataAndType(Uri, "application/vnd.android.package-archive");
        startActivity(intent1);
    }

}
