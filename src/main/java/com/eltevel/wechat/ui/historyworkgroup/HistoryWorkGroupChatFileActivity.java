/*
 * Shows a work group's chat images in a four-column grid, loading message history in pages and
 * opening a viewer when a cell is tapped. initData reads the group id and builds the adapter and
 * the shared viewer config. initWidget wires the grid and requests the first page, and later pages
 * are requested when the adapter asks for more. Each page's result is appended to the adapter and
 * sets the empty, content or error state. onPause drops an in-flight request and onResume issues
 * it again. Taps open GIFs in GifBrowser and open other images in the Transferee viewer.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.imagebrowser.style.index.NumberIndexIndicator;
import com.eltevel.imagebrowser.style.origin.OriginLoadIndicator;
import com.eltevel.imagebrowser.style.progress.ProgressIndicator;
import com.eltevel.imagebrowser.transfer.TransferConfig;
import com.eltevel.imagebrowser.transfer.Transferee;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.GifBrowser;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class HistoryWorkGroupChatFileActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(id = R.id.rcv_historyWorkGroup_chatFile)
    private RecyclerView rcv_historyWorkGroup_chatFile;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    /**
     * Read from the "workGroupId" intent extra, falling back to -1 when it is absent, and sent to
     * the request as a string.
     */
    private long workGroupId;
    /**
     * 1-based number of the next page to fetch. It is advanced only after a non-empty page
     * arrives, so a failed or dropped request asks for the same page again.
     */
    private int pageIndex = 1;

    private HistoryWorkGroupChatFileAdapter historyWorkGroupChatFileAdapter;
    private CompositeSubscription mSubscriptions;
    /**
     * Most recent page request, which onPause checks to see whether it is still running.
     */
    private Subscription pageSubscription;
    /**
     * Set in onPause when a page request was cut off, so that onResume can issue it again.
     */
    private boolean reloadOnResume;

    private Transferee transferee;
    private TransferConfig config;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_history_workgroup_chatfile);
    }

    @Override
    protected void initData() {
        super.initData();

        workGroupId = getIntent().getExtras().getLong("workGroupId", -1);
        mSubscriptions = new CompositeSubscription();
        historyWorkGroupChatFileAdapter = new HistoryWorkGroupChatFileAdapter(R.layout.item_chat_file_content, new ArrayList<MessageVO>());
        transferee = Transferee.getDefault(this);
        // One viewer config is built once and reused, and onItemClick overwrites its image lists
        // and start index on every tap.
        config = TransferConfig.build()
                .setMissPlaceHolder(R.drawable.load_error_image)
                .setErrorPlaceHolder(R.drawable.load_error_image)
                .setOriginIndicator(new OriginLoadIndicator())
                .setProgressIndicator(new ProgressIndicator())
                .setIndexIndicator(new NumberIndexIndicator())
                .setJustLoadHitImage(true)
                .setImageLoader(ImageLoaderUtil.getInstance())
                .create();
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle("聊天文件");

        // Four columns, which matches the adapter sizing each cell to a quarter of the screen
        // width.
        GridLayoutManager manager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        manager.setAutoMeasureEnabled(true);
        rcv_historyWorkGroup_chatFile.setHasFixedSize(true);
        rcv_historyWorkGroup_chatFile.setLayoutManager(manager);
        // No item animator, so appended pages show up without change animations.
        rcv_historyWorkGroup_chatFile.setItemAnimator(null);
        rcv_historyWorkGroup_chatFile.setAdapter(historyWorkGroupChatFileAdapter);
        historyWorkGroupChatFileAdapter.setOnLoadMoreListener(this, rcv_historyWorkGroup_chatFile);
        historyWorkGroupChatFileAdapter.setOnItemClickListener(this);
        // Only the first page is requested here; later pages come from onLoadMoreRequested.
        getHistoryWorkGroupChatFile();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        //根据点击的位置 取出 MessageVO 列表中对应的那一条数据
        MessageVO clickedMessageVO = historyWorkGroupChatFileAdapter.getItem(position);

        /****      若是gif图，查看之前使用gifBrowser查看      ****/
        AttachmentVO clickedAttachmentVO = clickedMessageVO.attachments.isEmpty() ? null : clickedMessageVO.attachments.get(0);
        // Items without an attachment ignore the tap.
        if (clickedAttachmentVO == null) {
            return;
        }
        // GIFs open on their own in GifBrowser by URL instead of in the image pager.
        if (PicUtil.isGifImage(clickedAttachmentVO.url)) {
            Bundle bundle = new Bundle();
            bundle.putString("gifUrl", clickedAttachmentVO.url);
            ActivityUtil.showActivity(this, GifBrowser.class, bundle);
        } else {
            // Used to find the on-screen view of each item, which serves as the viewer's
            // transition origin.
            RecyclerView.LayoutManager layoutManager = rcv_historyWorkGroup_chatFile.getLayoutManager();
            List<ImageView> imgList = new ArrayList<>();
            List<String> sourceImageList = new ArrayList<>();
            List<String> thumbnailImageList = new ArrayList<>();
            List<String> originImageUrlList = new ArrayList<>();
            // newIndex is the clicked item's position among the non-GIF images only; targetIndex
            // counts those images as the loop advances.
            int newIndex = 0;
            int targetIndex = 0;
            /**
             * 这里一定要遍历整个数组，因为点击的位置与整个列表长度不同，
             * 且需要定位到具体哪一个图片，根据其位置，找到对应的 ImageView
             */
            for (int i = 0; i < historyWorkGroupChatFileAdapter.getItemCount(); i++) {
                MessageVO messageVO = historyWorkGroupChatFileAdapter.getItem(i);
                if (messageVO != null && messageVO.attachments != null) {
                    AttachmentVO attachmentVO = messageVO.attachments.isEmpty() ? null : messageVO.attachments.get(0);
                    if (attachmentVO != null && !PicUtil.isGifImage(attachmentVO.url)) {

                        // Example: for items [image A, gif B, image C], tapping C at adapter
                        // position 2 gives A index 0 and C index 1, so newIndex is 1. B is skipped
                        // entirely.
                        if (clickedMessageVO.messageId == messageVO.messageId) {
                            newIndex = targetIndex;
                        }

                        if (attachmentVO != null && !PicUtil.isGifImage(attachmentVO.url)) {
                            thumbnailImageList.add(attachmentVO.url);
                            sourceImageList.add(attachmentVO.url);
                        }
                        originImageUrlList.add(attachmentVO.url);

                        // Items scrolled off screen have no view, and a null entry is added for
                        // them so that imgList stays aligned index-by-index with the URL lists.
                        View itemView = layoutManager.findViewByPosition(i);
                        if (itemView != null) {
                            ImageView itemImageView = (ImageView) itemView.findViewById(R.id.iv_chat_file_content);
                            imgList.add(itemImageView);
                        } else {
                            imgList.add(null);
                        }
                        targetIndex++;
                    }
                }
            }
            /**
             *  防止没有图片仍然显示信息
             */
            if (!sourceImageList.isEmpty()) {
                // Reached only when at least one non-GIF image exists, so the viewer never opens
                // empty.
                config.setThumbnailImageList(thumbnailImageList);
                config.setSourceImageList(sourceImageList);
                //点击的位置
                config.setNowThumbnailIndex(newIndex);
                //根据 layoutManager 拿到的一堆 imageView 集合列表
                config.setOriginImageList(imgList);
                config.setOriginImageUrlList(originImageUrlList);
                transferee.apply(config).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A subscription that is still active has not delivered its page yet. clear() unsubscribes
        // it and empties the composite, so the flag records that the request must be redone.
        reloadOnResume = pageSubscription != null && !pageSubscription.isUnsubscribed();
        mSubscriptions.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            getHistoryWorkGroupChatFile();
        }
    }

    private void getHistoryWorkGroupChatFile() {
        // Requests page pageIndex with a page size of 24 for this group, passing null and 103 as
        // given.
        Subscription subscription = Api.getWorkGroupHistoryMessage(this, pageIndex, 24, "" + workGroupId, null, 103)
                .subscribe(new ResultObserver<PagingResult<MessageVO>>() {
                    @Override
                    protected void onError(ApiException e) {
                        // Switches the whole screen to the error state, even when earlier pages
                        // are already shown.
                        multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
                    }

                    @Override
                    public void onNext(PagingResult<MessageVO> workGroupChatFiles) {
                        // When the result or its array is null, nothing is appended and the
                        // load-more state is left unchanged.
                        if (workGroupChatFiles != null && workGroupChatFiles.array != null) {
                            List<MessageVO> array = workGroupChatFiles.array;
                            historyWorkGroupChatFileAdapter.addData(array);
                            // An empty page ends load-more for good; a non-empty page advances
                            // pageIndex and lets the next scroll to the end fetch again.
                            if (array == null || array.isEmpty()) {
                                historyWorkGroupChatFileAdapter.loadMoreEnd();
                            } else {
                                pageIndex++;
                                historyWorkGroupChatFileAdapter.loadMoreComplete();
                            }
                        }
                        // The state is chosen from all data accumulated so far, not only from this
                        // page.
                        if (historyWorkGroupChatFileAdapter.getData().isEmpty()) {
                            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
                        } else {
                            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        // Kept separately from the composite so that onPause can test whether this request is
        // still pending.
        pageSubscription = subscription;
        mSubscriptions.add(subscription);
    }

    @Override
    public void onLoadMoreRequested() {
        // Fetches the page that pageIndex currently points to.
        getHistoryWorkGroupChatFile();
    }
}
