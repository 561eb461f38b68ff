/*
 * Shows one GIF full screen and offers a bottom-sheet menu of actions on it. initData reads the
 * message id, GIF URL and remote-collect flag from the launch extras and, for a valid id, loads
 * the message and its image attachment. initWidget then builds the menu from that flag and shows
 * the GIF either from the sender's own local file or through the image loader. Menu taps go to
 * onItemClick, which acts at once or opens a picker whose result comes back through
 * onActivityResult. Relay, collect and upload requests are kept in mSubscriptions, which onPause
 * clears.
 */
package com.eltevel.wechat.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.forNetDisk.NetDiskResult;
import com.eltevel.imagebrowser.transfer.ImageOperationAdapter;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.netdisk.NetDiskFileListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class GifBrowser extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    @BindView(id = R.id.gif_picture)
    private GifImageView gifImageView;
    @BindView(id = R.id.blackView)
    private View blackView;
    @BindView(id = R.id.btn_cancel)
    public Button btn_cancel;
    @BindView(id = R.id.layout_imageOperations)
    private LinearLayout layout_imageOperations;
    @BindView(id = R.id.rcv_imageOperations)
    private RecyclerView rcv_imageOperations;
    /**
     * Used only when no attachment is found; otherwise the attachment's own URL or local file is
     * shown.
     */
    private String gifUrl;
    /**
     * Set to -1 when the extra is missing, which skips the database lookups in initData.
     */
    private int messageId;
    private BottomSheetBehavior operationBehavior;
    private ImageOperationAdapter imageOperationAdapter;
    private Message message;
    /**
     * Stays null unless a message id was passed and SQLs finds an image attachment for it; null
     * selects the plain gifUrl path in initWidget and skips the local-path update in requestGif.
     */
    private Attachment attachment = null;
    private CompositeSubscription mSubscriptions;
    /**
     * When true the menu leaves out the collect and locate-in-chat actions.
     */
    private boolean isRemoteCollect = false;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_gif_browser);
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            messageId = bundle.getInt("messageId", -1);
            //获取跳转到GifBrowser页面携带的图片的Url
            gifUrl = bundle.getString("gifUrl", null);
            //标识是否远程收藏的
            isRemoteCollect = bundle.getBoolean("isRemoteCollect", false);
            if (messageId != -1) {
                // initWidget and the menu actions read message and attachment, so they must be
                // loaded before initWidget runs.
                message = DBManager.getInstance().findById(messageId, Message.class);
                attachment = SQLs.getImageAttachment(messageId);
            }
        }
        // One composite for the whole screen, so onPause can cancel every pending call at once.
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("");
        //点击阴影背景的事件处理，让底部弹出的菜单(operationBehavior)收起
        blackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dimmed backdrop collapses the sheet; BottomSheetCallback then hides
                // the backdrop.
                operationBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        //底部弹出菜单事件绑定
        operationBehavior = BottomSheetBehavior.from(layout_imageOperations);
        // The callback drives the backdrop's visibility and alpha as the sheet moves.
        operationBehavior.setBottomSheetCallback(new BottomSheetCallback());

        //显示菜单的界面，根据是不是收藏界面做不同处理
        List<String> datas = new ArrayList<>();
        // Remote-collect view gets three actions (forward, save to album, save to net disk);
        // otherwise five, adding collect and locate-in-chat. The labels must match the strings
        // tested in onItemClick exactly.
        if (isRemoteCollect) {
            datas.add("转发");
            datas.add("存入相册");
            datas.add("存入网盘");
        } else {
            datas.add("转发");
            datas.add("收藏");
            datas.add("存入相册");
            datas.add("存入网盘");
            datas.add("定位到聊天位置");
        }
        imageOperationAdapter = new ImageOperationAdapter(datas);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rcv_imageOperations.setLayoutManager(llm);
        DividerDecoration divider = new DividerDecoration(this, llm.getOrientation(),
                DensityUtils.px2dip(this, 6), R.color.divider, true);
        rcv_imageOperations.addItemDecoration(divider);
        rcv_imageOperations.setAdapter(imageOperationAdapter);
        //菜单点击事件响应
        imageOperationAdapter.setOnItemClickListener(this);

        //加载图片
        if (attachment != null) {
            String userId = Cache.getConstant(this, "userId");
            // Reloads the message by the attachment's own message id so its sender can be compared
            // with the cached user id.
            Message msg = DBManager.getInstance().findById(attachment.getMessageId(), Message.class);
            //自己发送的图片且本地文件存在时直接加载本地文件，否则加载网络图片
            if (msg.getSenderId().equals(userId) && !TextUtils.isEmpty(attachment.getLocalPath())
                    && new File(attachment.getLocalPath()).exists()) {
                try {
                    // Decoding straight from the file keeps the animation; an IOException leaves a
                    // solid accent-colour placeholder instead.
                    GifDrawable gifFromFile = new GifDrawable(new File(attachment.getLocalPath()));
                    gifImageView.setImageDrawable(gifFromFile);
                } catch (IOException e) {
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.text_colorAccent));
                    gifImageView.setImageDrawable(colorDrawable);
                    e.printStackTrace();
                }
            } else {
                // Other senders' images, or a missing local file, go through the loader, which
                // also records the cached file as the new local path.
                requestGif(attachment.getUrl());
            }
            // Long-press is wired only when an attachment exists, so a screen opened with just
            // gifUrl offers no way to open the menu.
            gifImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //长按展开底部操作菜单
                    operationBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        } else {
            // Without an attachment the URL passed in the extras is loaded.
            requestGif(gifUrl);
        }

    }

    /**
     * Shows the accent colour while loading or on failure; on success the GIF is decoded from the
     * loader's disk-cache file instead of the delivered Bitmap, since a Bitmap holds only a single
     * frame.
     */
    private void requestGif(String url) {
        ImageLoaderUtil.getInstance().loadImage(url, R.color.text_colorAccent, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(GifBrowser.this, R.color.text_colorAccent));
                gifImageView.setImageDrawable(colorDrawable);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(GifBrowser.this, R.color.text_colorAccent));
                gifImageView.setImageDrawable(colorDrawable);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Assumes the loader has written imageUri to its disk cache; this file is both the
                // decoding source and the path stored below.
                File loadedFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                try {
                    GifDrawable gifFromStream = new GifDrawable(loadedFile);
                    gifImageView.setImageDrawable(gifFromStream);
                } catch (IOException e) {
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(GifBrowser.this, R.color.text_colorAccent));
                    gifImageView.setImageDrawable(colorDrawable);
                    e.printStackTrace();
                }
                //附件图片加载完成后更新数据库中的本地路径
                if (attachment != null && !TextUtils.equals(attachment.getLocalPath(), loadedFile.getAbsolutePath())) {
                    // Runs whether or not decoding above succeeded. The stored path is the cache
                    // file path.
                    attachment.setLocalPath(loadedFile.getAbsolutePath());
                    // Persisting the path lets the save-to-album action and the net-disk upload,
                    // which both read the local path, find the downloaded file.
                    DBManager.getInstance().update(attachment);
                }
            }

            // Cancellation keeps whatever placeholder onLoadingStarted set.
            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * 显示底部操作菜单的监听事件
     */
    private class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Only the hidden and collapsed states hide the backdrop; other states leave it as
            // onSlide set it.
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                case BottomSheetBehavior.STATE_COLLAPSED:
                    blackView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // slideOffset becomes the backdrop alpha, for example 0 when collapsed, 0.5 halfway
            // and 1 fully expanded, so the dimming tracks the sheet.
            blackView.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(blackView, slideOffset);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // clear() unsubscribes pending relay, collect and upload calls but keeps the composite
        // usable, so requests started after returning from a picker can still be added; the dialog
        // is hidden here because a cancelled upload never reaches its own hide calls.
        mSubscriptions.clear();
        hideProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Result from the PickActivity opened by the forward action; a missing or empty selection
        // does nothing.
        if (data != null && requestCode == Constant.pickType.CONVERSATION_RELAY_MESSAGE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            List<Conversation> selectedConversations = extras.getParcelableArrayList("selectedConversations");
            if (selectedConversations == null || selectedConversations.isEmpty()) {
                return;
            }
            //执行转发任务
            relayMessage(selectedConversations, message, true);
        } else if (data != null && requestCode == Constant.pickType.NETDISK_FILE_SAVE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // Folder id chosen in NetDiskFileListActivity; Bundle.getLong gives 0 if the extra is
            // absent.
            long fid = bundle.getLong("fid");
            String token = Cache.getConstant(this, "netdiskToken");
            // Uploads with the cached net-disk token and the message loaded in initData.
            saveImageToNetDisk(token, fid, message);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * isRelay only picks the success toast: true gives the forwarded wording used by this screen,
     * false the sent wording.
     */
    public void relayMessage(List<Conversation> selectedConversations, Message message, final boolean isRelay) {
        Subscription subscription = Api.relayMessage(this, message.getMessageId(), getSelectedConversationIds(selectedConversations))
                .subscribe(new ResultObserver<PagingResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        ActivityUtil.showToast(e.getMessage());
                    }

                    @Override
                    public void onNext(PagingResult result) {
                        if (isRelay) {
                            ActivityUtil.showToast("已转发");
                        } else {
                            ActivityUtil.showToast("已发送");
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        // Tracked so onPause can cancel it.
        mSubscriptions.add(subscription);
    }

    /**
     * 连接选中的会话ID为字符串
     *
     * @param selectedConversations 选中的会话列表
     * @return 选中的会话的ID列表，例如 'id1,id2,id3,id4,id5'
     */
    public static String getSelectedConversationIds(List<Conversation> selectedConversations) {
        // Each id is prefixed with a comma and the first character is dropped: ids 3 and 7 give
        // ",3,7", then "3,7". An empty list leaves the buffer empty and substring(1) throws
        // StringIndexOutOfBoundsException, so callers must pass at least one conversation.
        StringBuffer ids = new StringBuffer();
        for (Conversation c : selectedConversations) {
            ids.append(',').append(c.getId());
        }
        return ids.substring(1);
    }

    /**
     * 收藏表情
     */

    public void collectMessage(final Message message) {
        // Sends the message id and content to the server's collect API.
        Subscription subscription = Api.addCollections(this, message.getMessageId(),
                message.getContent(), "103")
                .subscribe(new ResultObserver<PagingResult>() {
                    @Override
                    public void onNext(PagingResult result) {
                        //主动向服务器请求收藏数据，并更新本地收藏数据
                        DataUpdater.update(GifBrowser.this, "11", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean success) {
                                // runOnUiThread moves the toast onto the main thread whichever
                                // thread calls the listener; a failed refresh shows no message
                                // even though the server call succeeded.
                                if (success) {
                                    GifBrowser.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityUtil.showToast("已收藏");
                                        }
                                    });

                                }
                            }
                        });
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // Every API error gets the same fixed failure toast, not the exception's
                        // message.
                        ActivityUtil.showToast("收藏失败");
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        mSubscriptions.add(subscription);
    }

    /**
     * 保存本地收藏图片至网盘
     */

    private void saveImageToNetDisk(String token, long fid, Message message) {
        // The dialog stays up until the upload reports success or error, the early return below,
        // or onPause.
        showProgressDialog("正在保存");
        // Reads the attachment fresh from the database, which holds the local path requestGif
        // stores after a download.
        Attachment attachment = SQLs.getImageAttachment(message.getId());
        String localPath = attachment.getLocalPath();
        // With no local path recorded nothing is uploaded, so an image never downloaded here
        // cannot be saved.
        if (TextUtils.isEmpty(localPath)) {
            hideProgressDialog();
            ActivityUtil.showToast(GifBrowser.this, "存入网盘失败");
            return;
        }
        File file = new File(localPath);
        // The upload name comes from the attachment URL, not the local cache file name.
        String fileName = FileUtil.getImageNameByUrl(attachment.getUrl());
        String diskUrl = SQLs.getGlobalSettingValueByName("netDiscUrl", "http://netdisk.example/");
        Subscription subscribe = Api.uploadFileToNetDisk(this, diskUrl, token, fileName, fid, file)
                .subscribe(new ResultObserver<NetDiskResult>() {
                               @Override
                               protected void onError(ApiException e) {
                                   hideProgressDialog();
                                   ActivityUtil.showToast(GifBrowser.this, e.getMessage());
                               }

                               @Override
                               public void onNext(NetDiskResult result) {
                                   hideProgressDialog();
                                   ActivityUtil.showToast(GifBrowser.this, "已存入网盘");
                               }

                               @Override
                               public void onCompleted() {

                               }
                           }
                );
        // Added so onPause can cancel the upload.
        mSubscriptions.add(subscribe);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Actions are chosen by label text, so these cases must match the strings added in
        // initWidget; an unknown label leaves -1 and only collapses the sheet.
        String item = imageOperationAdapter.getItem(position);
        int operationType = -1;
        switch (item) {
            case "转发":
                operationType = 0;
                break;
            case "收藏":
                operationType = 1;
                break;
            case "存入相册":
                operationType = 2;
                break;
            case "存入网盘":
                operationType = 3;
                break;
            case "定位到聊天位置":
                operationType = 4;
                break;
        }
        switch (operationType) {
            case 4:
                // finish() only schedules this screen to close, so the chat screen below is still
                // started, opened at this message through messageId and conversationId.
                finish();
                Bundle bundle = new Bundle();
                bundle.putInt("messageId", messageId);
                bundle.putString("conversationId", message.getConversationId());
                ActivityUtil.showActivity(this, ChatActivity.class, bundle);
                break;
            case 0:
                Bundle pickBundle = new Bundle();
                pickBundle.putInt("pickType", Constant.pickType.CONVERSATION_RELAY_MESSAGE);
                // Started for a result; the chosen conversations come back in onActivityResult.
                ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_RELAY_MESSAGE, pickBundle);
                break;
            case 1:
                // Skips the server call when the message is already in the local collection table
                // and just reports it as collected.
                if (SQLs.getCollection(message.getMessageId()) == null) {
                    collectMessage(message);
                } else {
                    ActivityUtil.showToast("已收藏");
                }
                break;
            case 2:

                // Only a local file recorded for the attachment can be saved; otherwise the tap
                // does nothing.
                String path = attachment.getLocalPath();
                if (!TextUtils.isEmpty(path) && (new File(path).exists())) {
                    PicUtil.saveGifImageInputStream(this, path);
                }
                break;
            case 3:
                Bundle netDiskBundle = new Bundle();
                netDiskBundle.putInt("type", Constant.pickType.NETDISK_FILE_SAVE);
                // Picks a target folder; onActivityResult then uploads with the returned fid.
                ActivityUtil.showActivity(this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE, netDiskBundle);
                break;
        }
        // Runs for every item, so the sheet closes after any choice.
        operationBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
