/*
 * Browses network-disk folders page by page and returns either a chosen folder id or a shared file
 * link to the caller. getFileList is the single loader: it records the requested folder and
 * fetches one page with the cached netdiskToken. Its reply either replaces or appends the list,
 * advances pageIndex and sets currentFid. A Stack of entered folder rows drives back navigation
 * and the folder id that is saved; an empty stack means the root, fid 0. All requests go into one
 * CompositeSubscription, which is cleared on pause and before each folder change, and onResume
 * reloads.
 */
package com.eltevel.wechat.ui.netdisk;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.forNetDisk.DirectoryResult;
import com.eltevel.data.remote.vos.forNetDisk.FileResult;
import com.eltevel.data.remote.vos.forNetDisk.ShareResult;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.utils.Cache;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 网盘文件列表
 */
public class NetDiskFileListActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Fallback base address, used whenever the global setting netDiscUrl is absent.
     */
    private static final String DEFAULT_NETDISC_URL = "http://netdisk.example/";

    @BindView(id = R.id.rcv_netDisk_files)
    private RecyclerView rcv_netDisk_files;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    private CompositeSubscription mSubscriptions;
    private NetDiskFileListAdapter netDiskFileListAdapter;
    /**
     * Rows of the folders entered, deepest on top. The top's fid is the folder being browsed, and
     * popping a row lists that row's parent.
     */
    private Stack<FileResult> fileResultStack;
    /**
     * Next page to request for the shown folder, counted from 1. It is reset to 1 on each folder
     * change and raised by one after each non-empty page.
     */
    private int pageIndex = 1;
    /**
     * Folder whose rows the adapter holds. It is set only when a reply arrives, so while a request
     * is pending it still names the previous folder.
     */
    private long currentFid = 0;
    /**
     * Folder of the most recent list request.
     */
    private long requestedFid = 0;
    private String netdiskToken;
    private int type;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_netdisk);
    }

    @Override
    protected void initData() {
        super.initData();
        fileResultStack = new Stack<>();
        mSubscriptions = new CompositeSubscription();
        // The caller must pass extras with "type". It selects between picking a file to share
        // (NETDISK_FILE_SEND) and picking a folder to save into.
        type = getIntent().getExtras().getInt("type");
        netdiskToken = Cache.getConstant(this, "netdiskToken", "");
        netDiskFileListAdapter = new NetDiskFileListAdapter(R.layout.item_netdisk_file, new ArrayList<>());
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("网盘文件");
        // Share mode has no save button; any other type shows one that returns the folder
        // currently being browsed.
        if(type == Constant.pickType.NETDISK_FILE_SEND) {
            hideRightButton();
        } else {
            setRightText("保存");
        }
        netDiskFileListAdapter.setOnItemClickListener(this);
        rcv_netDisk_files.setLayoutManager(new LinearLayoutManager(this));
        rcv_netDisk_files.addItemDecoration(new DividerDecoration(this, 1,
                DensityUtils.dip2px(this, 0.5F), R.color.divider, false));
        rcv_netDisk_files.setAdapter(netDiskFileListAdapter);
        netDiskFileListAdapter.setOnLoadMoreListener(this, rcv_netDisk_files);

        // view states: 0 content, 1 error, 2 empty, 3 loading
        View errorView = multiStateView.getView(1);
        errorView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the shown folder at the page it had reached.
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                getFileList(currentFid, pageIndex, 20);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSubscriptions.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cancels in-flight requests, so this request restarts loading of the folder last
        // requested. For the shown folder pageIndex already points past loaded pages, so the rows
        // returned are appended, not repeated.
        getFileList(requestedFid, pageIndex, 20);
    }

    private void getFileList(final long fid, int pageIndex, int pageSize) {
        // Recorded before the request so that onResume can restart it after onPause has cancelled
        // it.
        requestedFid = fid;
        Subscription subscription = Api.getFileList(this,
                SQLs.getGlobalSettingValueByName("netDiscUrl", DEFAULT_NETDISC_URL),
                netdiskToken, fid, pageIndex, pageSize)
                .subscribe(new ResultObserver<DirectoryResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        // Any failure, including a failed later page, shows the empty state and a
                        // dialog whose only button closes the activity.
                        multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
                        new MaterialDialog.Builder(NetDiskFileListActivity.this)
                                .content("您没有开通网盘功能")
                                .canceledOnTouchOutside(false)
                                .positiveText("返回")
                                .positiveColorRes(R.color.active)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        finish();
                                    }
                                }).build().show();
                    }

                    @Override
                    public void onNext(DirectoryResult directoryResult) {
                        if(directoryResult != null && directoryResult.rows != null) {
                            List<FileResult> fileResults = directoryResult.rows;
                            // Here pageIndex is the argument, not the field. Rows are appended
                            // only for a later page of the folder already shown. E.g. with folder
                            // 7 on screen after page 1, a page-2 reply for folder 7 appends, while
                            // a page-1 reply for folder 9 replaces.
                            if(currentFid == fid && pageIndex > 1) {
                                netDiskFileListAdapter.addData(directoryResult.rows);
                            } else {
                                netDiskFileListAdapter.setNewData(directoryResult.rows);
                            }
                            // An empty page ends load-more and leaves the field pageIndex
                            // unchanged; a non-empty page moves it on to the next page.
                            if(!fileResults.isEmpty()) {
                                NetDiskFileListActivity.this.pageIndex++;
                                netDiskFileListAdapter.loadMoreComplete();
                            } else {
                                netDiskFileListAdapter.loadMoreEnd();
                            }
                        }
                        // The state is chosen from the adapter's total count, so a reply with null
                        // rows keeps the earlier rows on screen.
                        if(netDiskFileListAdapter.getItemCount() == 0) {
                            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
                        } else {
                            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
                        }
                        NetDiskFileListActivity.this.currentFid = fid;
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_left){
            //返回
            if(fileResultStack.isEmpty()) {
                finish();
            } else {
                FileResult fileResult = fileResultStack.pop();

                // Pending requests are dropped so a late reply for the folder being left cannot
                // overwrite the parent's list.
                mSubscriptions.clear();
                pageIndex = 1;
                getFileList(fileResult.parent, pageIndex, 20);
            }
        } else if(v.getId() == R.id.toolbar_right){
            //保存
            new MaterialDialog.Builder(this).content("是否保存在该文件夹？").
                    canceledOnTouchOutside(false).
                    negativeText(R.string.cancel).
                    negativeColorRes(R.color.active).
                    positiveText(R.string.confirm).
                    positiveColorRes(R.color.active).
                    onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // With no folder entered, the root fid 0 is returned; otherwise the
                            // stack top, which is the folder currently being browsed.
                            if(fileResultStack.isEmpty()){
                                NetDiskFileListActivity.this.setResult(RESULT_OK, new Intent().
                                        putExtra("fid", 0));
                            } else {
                                FileResult fileResult = fileResultStack.peek();
                                NetDiskFileListActivity.this.setResult(RESULT_OK, new Intent().
                                        putExtra("fid", fileResult.fid));

                            }
                            finish();
                        }
                    }).build().show();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        final FileResult fileResult = netDiskFileListAdapter.getItem(position);
        // A row with attr 16 is opened as a folder: it is pushed on the stack and listed from page
        // 1. Other rows are handled as files.
        if(fileResult.attr == 16) {
            mSubscriptions.clear();
            pageIndex = 1;
            fileResultStack.add(fileResult);
            getFileList(fileResult.fid, pageIndex, 20);
        } else {
            // Files react only in share mode; in any other mode tapping one does nothing.
            if(type == Constant.pickType.NETDISK_FILE_SEND) {
                //获取分享文件外链
                final String netDiscUrl = SQLs.getGlobalSettingValueByName("netDiscUrl", DEFAULT_NETDISC_URL);
                new MaterialDialog.Builder(this).content("确定要分享该文件吗？").
                        canceledOnTouchOutside(false).
                        negativeText(R.string.cancel).
                        negativeColorRes(R.color.active).
                        positiveText(R.string.confirm).
                        positiveColorRes(R.color.active).
                        onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // After confirmation a share is created for the file's fid. The
                                // caller receives the link in fileUrl, along with fileName and
                                // fid; a failure only shows a toast and keeps the list open.
                                Subscription subscription = Api.createShare(NetDiskFileListActivity.this, netDiscUrl,
                                        netdiskToken, 0L, fileResult.fid, 0)
                                        .subscribe(new ResultObserver<ShareResult>() {
                                            @Override
                                            public void onNext(ShareResult shareResult) {
                                                String fileName = fileResult.name;
                                                String fileUrl = shareResult.url;
                                                long fid = fileResult.fid;
                                                NetDiskFileListActivity.this.setResult(RESULT_OK, new Intent().
                                                        putExtra("fileUrl", fileUrl).
                                                        putExtra("fileName", fileName).putExtra("fid", fid));
                                                finish();
                                            }

                                            @Override
                                            protected void onError(ApiException e) {
                                                Toast.makeText(NetDiskFileListActivity.this, "未能获取文件的外链",
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onCompleted() {

                                            }
                                        });
                                // Kept in the same container, so pausing or changing folders
                                // before the reply arrives cancels the share request.
                                mSubscriptions.add(subscription);
                            }
                        }).build().show();
            }
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Asks for the next page of the shown folder. Once a first page has loaded, pageIndex is
        // above 1 and currentFid matches, so the reply appends.
        getFileList(currentFid, pageIndex, 20);
    }
}
