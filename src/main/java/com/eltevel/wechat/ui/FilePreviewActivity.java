/*
 * Shows a file's icon and name and either opens a local file or downloads it from a URL through
 * the system DownloadManager into a fixed folder on external storage. initData reads the three
 * intent extras, and initWidget uses them to choose between the open panel and the download panel.
 * While downloading, a single-thread scheduled executor polls getBytesAndStatus every second and
 * posts progress to the UI thread. When progress reaches 100 it stops polling and switches to the
 * open panel. downloadId is shared by the poller, the cancel button and onDestroy, which removes
 * an unfinished download and stops the poller.
 */
package com.eltevel.wechat.ui;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltevel.common.BindView;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.utils.FileUtil;

import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Describe: 根据文件路径或者文件url，下载浏览文件信息
 */

public class FilePreviewActivity extends BaseActivity {
    /**
     * iv_fileIcon:文件icon
     * tv_fileName:文件名
     * layout_file_download:文件下载
     * layout_file_open:打开文件
     * pb_file_download_progress:下载进度
     * tv_file_download_status:下载状态
     * btn_fileOpen:打开文件
     * btn_file_download_cancel:取消文件下载
     */
    @BindView(id = R.id.iv_file_icon)
    private ImageView iv_fileIcon;
    @BindView(id = R.id.tv_file_name)
    private TextView tv_fileName;

    @BindView(id = R.id.layout_file_download)
    private LinearLayout layout_file_download;
    @BindView(id = R.id.pb_file_download_progress)
    private ProgressBar pb_file_download_progress;
    @BindView(id = R.id.tv_file_download_status)
    private TextView tv_file_download_status;
    @BindView(id = R.id.btn_file_download_cancel, click = true)
    private Button btn_file_download_cancel;

    @BindView(id = R.id.layout_file_open)
    private LinearLayout layout_file_open;
    @BindView(id = R.id.btn_file_open, click = true)
    private Button btn_fileOpen;

    private String fileName;
    private String filePath;
    private String fileUrl;
    private DownloadManager downloadManager;
    /**
     * A value of -1 means nothing has been enqueued; onClick and onDestroy check for it before
     * calling DownloadManager with this id.
     */
    private long downloadId = -1;
    private ScheduledExecutorService scheduledExecutorService;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_file_preview);
    }

    @Override
    protected void initData() {
        super.initData();

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // One thread is enough because the only task it runs is the one-second progress poll
        // started in initWidget.
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        fileName = getIntent().getStringExtra("fileName");
        filePath = getIntent().getStringExtra("filePath");
        fileUrl = getIntent().getStringExtra("fileUrl");
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("文件预览");

        //设置文件icon
        iv_fileIcon.setImageResource(FileUtil.getFileIcon(fileName));
        tv_fileName.setText(fileName);

        // A non-empty local path takes priority over the URL: the open panel is shown at once, and
        // the button is disabled if the file is missing.
        if (!TextUtils.isEmpty(filePath)) { //打开文件
            layout_file_open.setVisibility(View.VISIBLE);
            layout_file_download.setVisibility(View.GONE);

            File file = new File(filePath);
            if (!file.exists()) {
                btn_fileOpen.setText("文件不存在");
                // Clearing the listener keeps onClick from trying to open a file that does not
                // exist.
                btn_fileOpen.setOnClickListener(null);
            }
        } else if (!TextUtils.isEmpty(fileUrl)) { //下载文件

            //查看文件是否已经存在
            if (TextUtils.isEmpty(filePath)
                    && getDownloadFile(fileName).exists()) {
                // A file with the same name already in the download folder is opened directly
                // instead of being downloaded again.
                layout_file_open.setVisibility(View.VISIBLE);
                layout_file_download.setVisibility(View.GONE);
            } else {
                layout_file_open.setVisibility(View.GONE);
                layout_file_download.setVisibility(View.VISIBLE);
                // The id returned by enqueue is the one the poller, the cancel button and
                // onDestroy all use.
                downloadId = downloadFile(fileName, fileUrl);
                // Runs immediately and then every 1000 ms on the executor thread, so every view
                // update goes through runOnUiThread.
                scheduledExecutorService.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        int[] bytesAndStatus = getBytesAndStatus(downloadId);
                        final int status = bytesAndStatus[2];
                        if (status == DownloadManager.STATUS_FAILED
                                || status == DownloadManager.STATUS_PAUSED) {
                            // A paused download keeps being polled so the text can update when it
                            // resumes; only a failed one stops the executor.
                            if (status == DownloadManager.STATUS_FAILED)
                                scheduledExecutorService.shutdownNow();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_file_download_status.setText(
                                            status == DownloadManager.STATUS_FAILED ? "下载失败" : "下载暂停");
                                }
                            });
                            return;
                        }
                        final int bytes_downloaded = bytesAndStatus[0];
                        final int bytes_total = bytesAndStatus[1];
                        // For example, 512000 of 1024000 bytes gives 50. The UI update below is
                        // skipped until both counts are positive.
                        final int progress = (int) (bytes_downloaded * 100.0 / bytes_total);
                        if (bytes_downloaded > 0 && bytes_total > 0)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_file_download_status.setText("正在下载...(" +
                                            FileUtil.getFormatSize(bytes_downloaded) + "/"
                                            + FileUtil.getFormatSize(bytes_total) + ")");
                                    pb_file_download_progress.setProgress(progress);
                                    // Progress is truncated, so it reaches 100 only when the
                                    // downloaded count equals the total.
                                    if (progress == 100) {
                                        scheduledExecutorService.shutdownNow();
                                        layout_file_open.setVisibility(View.VISIBLE);
                                        layout_file_download.setVisibility(View.GONE);
                                    }
                                }
                            });
                    }
                }, 0, 1000, TimeUnit.MILLISECONDS);
            }
        } else {
            layout_file_open.setVisibility(View.VISIBLE);
            layout_file_download.setVisibility(View.GONE);
            File file = new File(filePath);
            if (!file.exists()) {
                btn_fileOpen.setText("文件已失效");
                btn_fileOpen.setOnClickListener(null);
            }

        }

    }

    /**
     * 根据url下载文件
     */
    private long downloadFile(String fileName, String url){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The system notification is hidden, so progress appears only in this screen's progress
        // bar.
        request .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // The destination comes from getDownloadFile, the same location initWidget checks for an
        // existing file and onClick opens.
        request.setDestinationUri(Uri.fromFile(getDownloadFile(fileName)));
        // Also stores the id in the field, so the field is set even before the caller assigns the
        // return value.
        downloadId = downloadManager.enqueue(request);
        return downloadId;
    }

    /**
     * 下载目录中的文件，只取文件名部分
     */
    private File getDownloadFile(String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/icwechat/download");
        // Only the last path segment of fileName is kept, so "a/b/report.pdf" is saved as
        // report.pdf inside the download folder.
        return new File(dir, new File(fileName).getName());
    }

    // return [0,1,2]:0-已经下载的bytes，1-总bytes，2-status
    private int[] getBytesAndStatus(long downloadId) {

        // These defaults are returned when no row matches the id; status 0 equals none of the
        // DownloadManager status constants the callers compare against.
        int[] bytesAndStatus = new int[]{-1, -1, 0};

        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);

        Cursor c = null;

        try {
            c = downloadManager.query(query);

            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }

        } finally {
            if (c != null) {
                // Closing in finally releases the cursor even when getColumnIndexOrThrow throws.
                c.close();
            }
        }

        return bytesAndStatus;

    }



    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_file_download_cancel://取消下载
                if (downloadId != -1) {
                    // DownloadManager.remove stops the download and deletes any partial file; the
                    // button does nothing if no download was enqueued.
                    downloadManager.remove(downloadId);
                    finish();
                }
                break;
            case R.id.btn_file_open://打开文件
                // Opens the given local path if there is one, otherwise the file derived from
                // fileName in the download folder.
                FileUtil.openFile(this, !TextUtils.isEmpty(filePath) ? new File(filePath) : getDownloadFile(fileName));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes an unfinished download from DownloadManager when the screen is destroyed.
        if (downloadId != -1
                && getBytesAndStatus(downloadId)[2] != DownloadManager.STATUS_SUCCESSFUL)
            downloadManager.remove(downloadId);//取消下载
        // The poller is stopped here as well, so it never keeps running after the screen is gone.
        scheduledExecutorService.shutdownNow();
        scheduledExecutorService = null;
    }
}
