/*
 * Checks the server for a newer app version, then downloads and installs the update package.
 * checkVersion compares the installed versionCode with the server's and hands the result to
 * ActivityUtil.setForcedUpdate. downloadApk streams the file to external storage on a background
 * thread and checks that its package name and signatures match the installed app. Progress,
 * success or failure is posted as Messages to a Handler, which updates the ProgressDialog, shows
 * toasts and starts installation. The Handler is bound to the thread that builds the instance, so
 * the constructor must run on a thread with a Looper.
 */
package com.eltevel.wechat.updater;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.eltevel.common.utils.SystemTool;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.AppVersionResult;
import com.eltevel.wechat.utils.ActivityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *
 * 应用升级工具类
 */
public class ApkUpdater {

    private static final int DownLoading = 1; // 下载中

    private static final int DownLoadFinished = 2;// 下载完成

    private static final int DownLoadError = -1;// 下载失败

    /**
     * Static, so one threshold is shared by every instance. loadFile resets it to 0 at the start
     * of each download and raises it by 0.01 per progress report.
     */
    private static double nextReportedProgress = 0; // 下载进度

    private Context myContext;

    private ProgressDialog downloadDialog;

    public ApkUpdater(Context context, ProgressDialog pd) {
        this.myContext = context;
        this.downloadDialog = pd;
    }

    /**
     * 检查版本
     */
    public static void checkVersion(Context context) {
        Api.getLatestApkVersion(context).subscribe(new ResultObserver<AppVersionResult>() {
            @Override
            protected void onError(ApiException ex) {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(AppVersionResult appVersionResult) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // Only a strictly lower installed versionCode triggers the prompt. The update
                    // is forced only when isForcedUpdate is exactly the string "true".
                    if (packageInfo.versionCode < Integer.valueOf(appVersionResult.versionCode)) {
                        ActivityUtil
                                .setForcedUpdate(
                                        context,
                                        appVersionResult,
                                        TextUtils.equals(appVersionResult.isForcedUpdate, "true")
                                );
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(this.getClass().getName(), e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 下载apk文件
     *
     * @param url apk地址
     */
    public void downloadApk(final String url) {
        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                loadFile(url);
            }
        };

        // The download runs off the calling thread, and results come back only through the
        // Handler.
        Thread thread = new Thread(downloadRunnable) {
        };
        thread.start();
    }

    /**
     * 下载APK
     *
     * @param filePath apk地址
     */
    private void loadFile(String filePath) {
        HttpEntity entity = null;
        FileOutputStream fos = null;
        InputStream is = null;
        nextReportedProgress = 0;
        File file = null;
        double count = 0;  // 文件总字节数
        int readTemp = 0; // 每次读取大小
        int readTotal = 0;// 每次读取总数，用于记录已经下载字节数
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(filePath);
            HttpResponse response;
            response = httpClient.execute(httpGet);
            entity = response.getEntity();
            count = entity.getContentLength();  //获取APK文件总字节数
            is = entity.getContent();
            if (is != null) {
                // 创建文件 wechat-android.apk
                file = new File(Environment.getExternalStorageDirectory(), "wechat-android.apk");
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                double loadPersent;

                for (; ; ) {
                    readTemp = is.read(buf);
                    if (readTemp == -1) {
                        // 读取完毕，终止循环
                        break;
                    }
                    fos.write(buf, 0, readTemp);
                    readTotal += readTemp;
                    // 已下载字节数除以APK文件总字节数
                    loadPersent = (readTotal / count);

                    // Reports roughly once per percent. With count 200000, the first 1024-byte
                    // chunk gives 0.00512 ≥ 0, sends 0 and moves the threshold to 0.01; after 2048
                    // bytes, 0.01024 ≥ 0.01 sends 1 and the threshold becomes 0.02. The threshold
                    // rises only 0.01 per report, so a jump of several percent is reported again
                    // on each following chunk until the threshold catches up.
                    if (loadPersent >= nextReportedProgress) {
                        nextReportedProgress = nextReportedProgress + 0.01;

                        sendMsg(DownLoading, (int) (readTotal * 100 / count), null);
                    }
                }
                fos.flush();
                if (fos != null) {
                    fos.close();
                }

                // The file is kept only when it passes hasInstalledSignatures. Otherwise it is
                // deleted and the error message is sent instead of the install.
                if (hasInstalledSignatures(file)) {
                    sendMsg(DownLoadFinished, 0, Uri.fromFile(file));
                } else {
                    file.delete();
                    sendMsg(DownLoadError, 0, null);
                }
            } else {
                sendMsg(DownLoadError, 0, null);
            }
        } catch (Exception e) {
            // 发生异常
            sendMsg(DownLoadError, 0, null);
        } finally {
            // Closes both streams on every path. Close errors are ignored so they cannot replace
            // the message already sent.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns true only when the downloaded archive parses, has this app's package name, carries
     * at least one signature and has a signature array equal, in order, to the installed
     * package's. Any lookup failure yields false.
     */
    private boolean hasInstalledSignatures(File apk) {
        try {
            PackageManager pm = myContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !TextUtils.equals(archive.packageName, myContext.getPackageName())) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(myContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archive.signatures;
            return archiveSignatures != null && archiveSignatures.length > 0
                    && Arrays.equals(archiveSignatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Packs the progress percent and file Uri into a MsgObj and posts it, so the download thread
     * never touches the dialog directly.
     */
    private void sendMsg(int flag, int count, Uri uri) {
        Message msg = handler.obtainMessage();
        msg.what = flag;
        MsgObj obj = new MsgObj();
        obj.count = count;
        obj.Uri = uri;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs ApkUpdater, and
     * every case below runs on that thread.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            MsgObj msgObj = (MsgObj) msg.obj;
            // Messages are dropped when the handling thread has been interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case DownLoading:
                        // count here is the percent computed in loadFile.
                        downloadDialog.setProgress(msgObj.count);
                        break;
                    case DownLoadFinished:
                        downloadDialog.dismiss();

                        ActivityUtil.showToast("轨道通下载成功");
                        // 安装apk文件
                        SystemTool.installApk(myContext, msgObj.Uri);
                        break;
                    case DownLoadError:
                        ActivityUtil.showToast("下载失败");
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Payload for handler messages: count carries the progress percent and Uri carries the saved
     * file for installation.
     */
    public class MsgObj {
        String url;
        int count;
        Uri Uri;
    }


}
