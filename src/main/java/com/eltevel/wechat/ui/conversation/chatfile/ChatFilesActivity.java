/*
 * Shows a conversation's chat attachments in a four-column grid of sections with header rows,
 * loaded through a Loader keyed by the conversation id. A tap either toggles an item's checked
 * state in edit mode, opens a GIF in its own browser, or fills parallel lists for the Transferee
 * image viewer. The selection is copied into selectedChatFiles when a toolbar button is pressed,
 * or set to one entry by a long press in the viewer. The forward and net-disk pickers return to
 * onActivityResult, which reads that field. Deleting removes messages from the local database,
 * reloads the grid and reports the removed ids when the user goes back.
 */
package com.eltevel.wechat.ui.conversation.chatfile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.MessageResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.forNetDisk.NetDiskResult;
import com.eltevel.imagebrowser.style.index.NumberIndexIndicator;
import com.eltevel.imagebrowser.style.origin.OriginLoadIndicator;
import com.eltevel.imagebrowser.style.progress.ProgressIndicator;
import com.eltevel.imagebrowser.transfer.TransferConfig;
import com.eltevel.imagebrowser.transfer.Transferee;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.GifBrowser;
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
import com.kennyc.view.MultiStateView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Acts as its own loader callback, grid click listener and viewer long-press listener, so all
 * three paths share the fields below.
 */
public class ChatFilesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<ChatFileSection>>
        , BaseQuickAdapter.OnItemClickListener, Transferee.OnTransfereeLongClickListener {

    /**
     * Switched between the content and empty states in onLoadFinished, depending on whether the
     * loaded list has any sections.
     */
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.rcv_conversation_chatFile)
    private RecyclerView rcv_conversation_chatFile;
    @BindView(id = R.id.layout_chatFileOperation)
    private LinearLayout layout_chatFileOperation;
    /**
     * The three operation buttons are handled in onClick and are enabled only while at least one
     * grid item is checked.
     */
    @BindView(id = R.id.ib_chat_file_upload, click = true)
    private ImageButton ib_chat_file_upload;
    @BindView(id = R.id.ib_chat_file_forward, click = true)
    private ImageButton ib_chat_file_forward;
    @BindView(id = R.id.ib_chat_file_delete, click = true)
    private ImageButton ib_chat_file_delete;

    private ChatFilesAdapter chatFilesAdapter;
    private Transferee transferee;
    private TransferConfig config;
    /**
     * Holds the files an operation acts on. It is filled before a picker opens and read again when
     * that picker returns, so it must not be cleared in between.
     */
    private SparseArray<ChatFile> selectedChatFiles;
    /**
     * Message ids removed by the last deleteChatFiles call. That method clears the list first, so
     * only the most recent batch is handed back in onBackPressed.
     */
    private ArrayList<String> deletedMessageIds;
    private String conversationId;

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_conversation_chat_file);
    }

    @Override
    protected void initData() {
        super.initData();
        // The launching intent must carry a "conversationId" extra. getExtras() returns null when
        // there are none, and the chained call would then throw.
        conversationId = getIntent().getExtras().getString("conversationId");
        // The adapter starts empty; real sections arrive through setNewData in onLoadFinished.
        chatFilesAdapter = new ChatFilesAdapter(R.layout.item_chat_file_content,
                R.layout.item_chat_file_time, new ArrayList<ChatFileSection>(), false);
        transferee = Transferee.getDefault(this);
        selectedChatFiles = new SparseArray<>();
        deletedMessageIds = new ArrayList<>();
        // Order matters: the position of each entry is the viewID received in onLongClick. Forward
        // is 0, collect 1, save to album 2, save to net disk 3 and locate in chat 4.
        List<String> imageOperationList = new ArrayList<>();
        imageOperationList.add("转发");
        imageOperationList.add("收藏");
        imageOperationList.add("存入相册");
        imageOperationList.add("存入网盘");
        imageOperationList.add("定位到聊天位置");
        // Built once and reused. onItemClick replaces its image lists and start index before every
        // show.
        config = TransferConfig.build()
                .setMissPlaceHolder(R.drawable.load_error_image)
                .setErrorPlaceHolder(R.drawable.load_error_image)
                .setOriginIndicator(new OriginLoadIndicator())
                .setProgressIndicator(new ProgressIndicator())
                .setIndexIndicator(new NumberIndexIndicator())
                .setJustLoadHitImage(true)
                .setOnLongClcikListener(this)
                .setImageLoader(ImageLoaderUtil.getInstance())
                .setImageOperationList(imageOperationList)
                .create();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("聊天文件");
        setRightText("编辑");
        GridLayoutManager glm = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        glm.setAutoMeasureEnabled(true);
        rcv_conversation_chatFile.setHasFixedSize(true);
        rcv_conversation_chatFile.setLayoutManager(glm);
        // Without an item animator, the notifyItemChanged call made on each selection toggle
        // redraws the cell without the default change animation.
        rcv_conversation_chatFile.setItemAnimator(null);
        rcv_conversation_chatFile.setAdapter(chatFilesAdapter);
        chatFilesAdapter.setOnItemClickListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", conversationId);
        // Loader id 0 is reused by restartLoader in deleteChatFiles, which replaces this loader
        // and reloads the grid.
        getSupportLoaderManager().initLoader(0, bundle, this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ChatFileSection chatFileSection = chatFilesAdapter.getItem(position);
        boolean multiChoiceMode = chatFilesAdapter.isMultiChoiceMode();
        if (multiChoiceMode) {
            if (!chatFileSection.isHeader) {
                if (chatFilesAdapter.isItemChecked(chatFileSection.t)) {
                    chatFilesAdapter.setItemChecked(chatFileSection.t, false);
                } else {
                    chatFilesAdapter.setItemChecked(chatFileSection.t, true);
                }
                chatFilesAdapter.notifyItemChanged(position);
                // Buttons follow the checked count after every toggle, so unchecking the last item
                // disables them again.
                if (chatFilesAdapter.getCheckedItemCount() > 0) {
                    enableChatFileOperationButtons(true);
                } else {
                    enableChatFileOperationButtons(false);
                }
            }
        } else if (!chatFileSection.isHeader) {
            Attachment attachment = chatFileSection.t.attachment;
            // An attachment counts as a GIF when either its remote URL or its local path does. Its
            // message id must be numeric, or Integer.valueOf throws.
            boolean urlGif = PicUtil.isGifImage(attachment.getUrl());
            boolean b = urlGif || PicUtil.isGifImage(attachment.getLocalPath());
            if (b) {
                Bundle bundle = new Bundle();
                bundle.putInt("messageId", Integer.valueOf(attachment.getMessageId()));
                ActivityUtil.showActivity(this, GifBrowser.class, bundle);
            } else {
                RecyclerView.LayoutManager layoutManager = rcv_conversation_chatFile.getLayoutManager();
                List<ImageView> originImagesList = new ArrayList<>();
                int nowThumbnailIndex = 0;
                int index = 0;
                List<String> sourceImageList = new ArrayList<>();
                List<String> thumbnailList = new ArrayList<>();
                List<String> originImageUrlList = new ArrayList<>();
                List<Integer> messageIdList = new ArrayList<>();
                // Walks every adapter row and adds exactly one entry to each of the six lists for
                // each non-header, non-GIF attachment, so index k means the same image in all of
                // them.
                for (int i = 0; i < chatFilesAdapter.getItemCount(); i++) {
                    if (!chatFilesAdapter.getItem(i).isHeader) {
                        Attachment attachment1 = chatFilesAdapter.getItem(i).t.attachment;
                        if (attachment1 != null) {
                            // The match test runs before the GIF filter, but the clicked item is
                            // never a GIF here, so its index is its position among non-GIF images.
                            // For example, with rows [header, A gif, B, header, C], B gets 0 and C
                            // gets 1; clicking C gives nowThumbnailIndex 1.
                            if (TextUtils.equals(attachment1.getMessageId(), attachment.getMessageId())) {
                                nowThumbnailIndex = index;
                            }
                            boolean result = (attachment1 != null && !PicUtil.isGifImage(attachment1.getUrl())
                                    && !PicUtil.isGifImage(attachment1.getLocalPath()));
                            if (result) {
                                // For the user's own messages, a local file is used for both the
                                // thumbnail and the source when it still exists on disk. Otherwise
                                // the remote URL is used.
                                if (TextUtils.equals(Cache.getConstant(this, "userId"), chatFilesAdapter.getItem(i).t.senderId)) {
                                    if (!TextUtils.isEmpty(attachment1.getLocalPath()) &&
                                            new File(attachment1.getLocalPath()).exists()) { //本地存在图片文件
                                        thumbnailList.add("file://" + attachment1.getLocalPath());
                                        sourceImageList.add("file://" + attachment1.getLocalPath());
                                    } else {//下载图片
                                        thumbnailList.add(attachment1.getUrl());
                                        sourceImageList.add(attachment1.getUrl());
                                    }
                                } else { //自己没发，别人发了
                                    // For others' messages whose original flag is not 1, the plain
                                    // URL serves as both thumbnail and source. With flag 1, a
                                    // derived small thumbnail URL is shown in the grid. The full
                                    // URL is used as source only if the image loader already has
                                    // it; otherwise a thumbnail URL built with factor 1.5f is
                                    // used.
                                    if (attachment1.getOriginal() != 1) { //不是原图
                                        thumbnailList.add(attachment1.getUrl());
                                        sourceImageList.add(attachment1.getUrl());
                                    } else {
                                        String thumbnailImageUrl_small = FileUtil.getThumbnailImageUrl(this, attachment1.getUrl());
                                        thumbnailList.add(thumbnailImageUrl_small);
                                        if (ImageLoaderUtil.getInstance().isLoaded(attachment1.getUrl())) { //如果加载过原图
                                            sourceImageList.add(attachment1.getUrl());
                                        } else {
                                            String thumbnailImageUrl_big = FileUtil.getThumbnailImageUrl(attachment1.getUrl(), 1.5f);
                                            sourceImageList.add(thumbnailImageUrl_big);
                                        }
                                    }
                                }
                                // The remote URL is always recorded here, even when the entries
                                // above use a local file.
                                originImageUrlList.add(attachment1.getUrl());
                                // findViewByPosition returns null for rows scrolled off screen.
                                // The null placeholder keeps this list aligned with the others.
                                View viewByPosition = layoutManager.findViewByPosition(i);
                                if (viewByPosition != null) {
                                    ImageView imageView = (ImageView) viewByPosition.findViewById(R.id.iv_chat_file_content);
                                    originImagesList.add(imageView);
                                } else {
                                    originImagesList.add(null);
                                }
                                messageIdList.add(Integer.valueOf(attachment1.getMessageId()));
                                index++;
                            }
                        }
                    }
                }
                // All lists and the start index must be set before apply() so the viewer opens on
                // the tapped image.
                config.setThumbnailImageList(thumbnailList);
                config.setSourceImageList(sourceImageList);
                config.setOriginImageUrlList(originImageUrlList);
                config.setNowThumbnailIndex(nowThumbnailIndex);
                config.setOriginImageList(originImagesList);
                config.setMessageIdlist(messageIdList);
                transferee.apply(config).show();
            }
        }
    }

    @Override
    public Loader<List<ChatFileSection>> onCreateLoader(int id, Bundle args) {
        // The loader reads the conversation from the bundle passed to initLoader or restartLoader,
        // not from the field.
        String conversationId = args.getString("conversationId");
        return new ChaFilesLoader(this, conversationId);
    }

    @Override
    public void onLoadFinished(Loader<List<ChatFileSection>> loader, List<ChatFileSection> data) {
        // An empty result shows the empty view; the adapter still receives the empty list so any
        // old rows disappear.
        if (data.size() > 0) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        }
        chatFilesAdapter.setNewData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ChatFileSection>> loader) {

    }

    @Override
    public void onClick(View v) {
        // The toolbar's right text toggles edit mode. Each operation button first copies the
        // current selection, because the pickers return later and the adapter's selection is not
        // read again. super.onClick runs for every id after the switch.
        switch (v.getId()) {
            case R.id.toolbar_right:
                updateViews(chatFilesAdapter.isMultiChoiceMode());
                break;
            case R.id.ib_chat_file_forward:
                selectedChatFiles = chatFilesAdapter.getSelectedChatFiles();
                Bundle bundle = new Bundle();
                bundle.putInt("pickType", Constant.pickType.CONVERSATION_RELAY_MESSAGE);
                // The pick type doubles as the request code so onActivityResult can tell the two
                // pickers apart.
                ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_RELAY_MESSAGE, bundle);
                break;
            case R.id.ib_chat_file_delete:
                selectedChatFiles = chatFilesAdapter.getSelectedChatFiles();
                deleteChatFiles();
                break;
            case R.id.ib_chat_file_upload:
                selectedChatFiles = chatFilesAdapter.getSelectedChatFiles();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("type", Constant.pickType.NETDISK_FILE_SAVE);
                ActivityUtil.showActivity(this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE, bundle1);
                break;
        }
        super.onClick(v);
    }

    /**
     * Takes the current mode and switches to the opposite one. false enters edit mode: it shows
     * the bar and sets the Cancel text. true leaves it. Operations call updateViews(true) to exit
     * edit mode once they have acted.
     */
    private void updateViews(boolean multiChoiceMode) {
        if (!multiChoiceMode) {
            showChatFileOperationLayout();
            setRightText(R.string.cancel);
        } else {
            hideChatFileOperationLayout();
            setRightText(R.string.conversation_info_edit_text);
        }
        chatFilesAdapter.enableMultiChoice(!multiChoiceMode);
    }

    public void showChatFileOperationLayout() {
        // Slides the bar up from one parent height below its place over 250 ms. The buttons are
        // disabled first, because nothing is checked yet when edit mode opens.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setDuration(250);
        enableChatFileOperationButtons(false);
        layout_chatFileOperation.setVisibility(View.VISIBLE);
        layout_chatFileOperation.startAnimation(translateAnimation);
    }

    public void hideChatFileOperationLayout() {
        layout_chatFileOperation.setVisibility(View.GONE);
    }

    /**
     * Keeps the enabled state and the ok/no icon of all three buttons in step.
     */
    public void enableChatFileOperationButtons(boolean enable) {
        ib_chat_file_upload.setEnabled(enable);
        ib_chat_file_forward.setEnabled(enable);
        ib_chat_file_delete.setEnabled(enable);
        ib_chat_file_forward.setImageResource(enable ? R.drawable.group_forward_ok : R.drawable.group_forward_no);
        ib_chat_file_delete.setImageResource(enable ? R.drawable.group_delete_ok : R.drawable.group_delete_no);
        ib_chat_file_upload.setImageResource(enable ? R.drawable.group_upload_ok : R.drawable.group_upload_no);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without a result can deliver null data, so nothing is done.
        if (data == null) {
            return;
        }
        if (requestCode == Constant.pickType.CONVERSATION_RELAY_MESSAGE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // An empty or missing conversation list means nothing was picked, and the selection is
            // left as it was.
            ArrayList<Conversation> selectedConversations = bundle.getParcelableArrayList("selectedConversations");
            if (selectedConversations == null || selectedConversations.isEmpty()) {
                return;
            }
            forwardChatFiles(selectedConversations);
        } else if (requestCode == Constant.pickType.NETDISK_FILE_SAVE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // getLong returns 0 when "fid" is absent.
            long fid = bundle.getLong("fid");
            // Attachments are queued in selection order, and entries without an attachment are
            // skipped. Edit mode is closed before the uploads start.
            Queue<Attachment> selectedAttachmentList = new LinkedList<>();
            for (int i = 0; i < selectedChatFiles.size(); i++) {
                Attachment attachment = selectedChatFiles.valueAt(i).attachment;
                if (attachment != null) {
                    selectedAttachmentList.add(attachment);
                }
            }
            updateViews(true);
            saveChatFileToNetDisk(fid, selectedAttachmentList);
        }
    }

    /**
     * Builds both comma-joined id strings with a leading comma and strips it with substring(1).
     * For example, conversations 5 and 9 give ",5,9", which becomes "5,9". The caller never passes
     * an empty list, and the early return prevents an empty message string from reaching
     * substring.
     */
    private void forwardChatFiles(List<Conversation> selectedConversations) {
        String mIds = "";
        String cIds = "";
        for (Conversation conversation : selectedConversations) {
            cIds += "," + conversation.getId();
        }
        if (selectedChatFiles == null || selectedChatFiles.size() == 0) {
            return;
        }
        for (int i = 0; i < selectedChatFiles.size(); i++) {
            // Forwarding uses each file's remote message id rather than the local attachment
            // message id.
            mIds += "," + selectedChatFiles.valueAt(i).remoteMessageId;
        }
        // Edit mode is closed as soon as the request is sent, before the server answers.
        updateViews(true);
        Api.relayMessage(this, mIds.substring(1), cIds.substring(1))
                .subscribe(new ResultObserver<PagingResult<MessageResult>>() {
                    @Override
                    public void onNext(PagingResult<MessageResult> result) {
                        Toast.makeText(ChatFilesActivity.this, "已转发", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        Toast.makeText(ChatFilesActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    // Uploads the queued attachments one after another, polling the next one after each response.
    private void saveChatFileToNetDisk(long fid, Queue<Attachment> selectedAttachmentList) {
        // The token and the progress dialog call are repeated on every step of the chain.
        String token = Cache.getConstant(this, "netdiskToken");
        showProgressDialog("正在保存...");
        if (!selectedAttachmentList.isEmpty()) {
            Attachment attachment = selectedAttachmentList.poll();
            String localPath = attachment.getLocalPath();
            // An attachment with no local file cannot be uploaded. It is reported as failed and
            // the chain moves straight on, recursing synchronously, so a run of such items deepens
            // the call stack.
            if (TextUtils.isEmpty(localPath)) {
                Toast.makeText(this, "存入网盘失败", Toast.LENGTH_SHORT).show();
                if (selectedAttachmentList.size() == 0) {
                    hideProgressDialog();
                } else {
                    saveChatFileToNetDisk(fid, selectedAttachmentList);
                }
                return;
            }
            File file = new File(localPath);
            // The upload name comes from the remote URL. The server address comes from the
            // "netDiscUrl" global setting, with a default when it is unset.
            String imageNameByUrl = FileUtil.getImageNameByUrl(attachment.getUrl());
            Api.uploadFileToNetDisk(this, SQLs.getGlobalSettingValueByName("netDiscUrl", "http://pan.netdisk.example/"),
                    token, imageNameByUrl, fid, file)
                    .subscribe(new ResultObserver<NetDiskResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onNext(NetDiskResult result) {
                            Toast.makeText(ChatFilesActivity.this, "已存入网盘", Toast.LENGTH_SHORT).show();
                            if (selectedAttachmentList.size() == 0) {
                                hideProgressDialog();
                            } else {
                                saveChatFileToNetDisk(fid, selectedAttachmentList);
                            }
                        }

                        @Override
                        protected void onError(ApiException e) {
                            Toast.makeText(ChatFilesActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            if (selectedAttachmentList.size() == 0) {
                                hideProgressDialog();
                            } else {
                                saveChatFileToNetDisk(fid, selectedAttachmentList);
                            }
                        }
                    });
        }
    }

    /**
     * Deletes each selected message row locally and records its id, then restarts loader 0 so the
     * grid reloads without them. Finally it leaves edit mode.
     */
    private void deleteChatFiles() {
        deletedMessageIds.clear();
        for (int i = 0; i < selectedChatFiles.size(); i++) {
            deletedMessageIds.add(selectedChatFiles.valueAt(i).attachment.getMessageId());
            // Message ids must be numeric strings; Integer.valueOf throws otherwise.
            SQLs.deleteMessage(Integer.valueOf(selectedChatFiles.valueAt(i).attachment.getMessageId()));
        }
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", conversationId);
        getSupportLoaderManager().restartLoader(0, bundle, this);
        updateViews(true);
    }

    @Override
    protected void onDestroy() {
        // Both collections are nulled here, which is why onBackPressed checks deletedMessageIds
        // for null.
        super.onDestroy();
        selectedChatFiles.clear();
        selectedChatFiles = null;
        deletedMessageIds.clear();
        deletedMessageIds = null;
    }

    @Override
    public void onLongClick(int position, int viewID) {
        if (position != -1) {
            Message message = DBManager.getInstance().findById(position, Message.class);
            Attachment imageAttachment = SQLs.getImageAttachment(position);
            if (imageAttachment == null) {
                return;
            }
            // viewID is the index in the image operation list built in initData()
            switch (viewID) {
                case 0:
                    // Messages in state "3" can be neither forwarded nor collected.
                    if (TextUtils.equals("3", message.getState())) {
                        Toast.makeText(this, "该条消息无法转发", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    transferee.dismiss();
                    // The selection is replaced by this single image, keyed by attachment id. It
                    // is stored with the message's id as remoteMessageId, which forwardChatFiles
                    // later sends.
                    selectedChatFiles.clear();
                    selectedChatFiles.put(imageAttachment.getId(), new ChatFile(message.getSenderId(), message.getMessageId(), imageAttachment));
                    Bundle bundle = new Bundle();
                    bundle.putInt("pickType", Constant.pickType.CONVERSATION_RELAY_MESSAGE);
                    ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_RELAY_MESSAGE, bundle);
                    break;
                case 1:
                    if (TextUtils.equals("3", message.getState())) {
                        Toast.makeText(this, "该条消息无法收藏", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The local collection table is checked first, so an image already collected
                    // only shows a toast.
                    if (SQLs.getCollection("" + position) == null) {
                        collectMessage(message.getMessageId());
                    } else {
                        Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    String localPath = imageAttachment.getLocalPath();
                    // Decodes the local file synchronously on the calling thread before saving it
                    // to the gallery.
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + localPath);
                    PicUtil.saveImageToGallery(this, bitmap);
                    break;
                case 3:
                    transferee.dismiss();
                    selectedChatFiles.clear();
                    // Same single-item selection as forwarding. The net-disk picker's result then
                    // goes through the upload queue in onActivityResult.
                    selectedChatFiles.put(imageAttachment.getId(), new ChatFile(message.getSenderId(), message.getMessageId(), imageAttachment));
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("type", Constant.pickType.NETDISK_FILE_SAVE);
                    ActivityUtil.showActivity(this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE, bundle1);
                    transferee.dismiss();
                    break;
                case 4:
                    transferee.dismiss();
                    Bundle bundle2 = new Bundle();
                    // Opens the chat screen at this message in its own conversation.
                    bundle2.putInt("messageId", position);
                    bundle2.putString("conversationId", message.getConversationId());
                    ActivityUtil.showActivity(this, ChatActivity.class, bundle2);
                    break;
            }
        }
    }

    private void collectMessage(String messageId) {
        // After the server accepts the collection, a local data refresh runs, and the toast
        // appears only if that refresh succeeds.
        Api.addCollections(this, messageId, null, "103")
                .subscribe(new ResultObserver<PagingResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(PagingResult result) {
                        DataUpdater.update(ChatFilesActivity.this, "11", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                if (isSuccess) {
                                    // The toast is posted with runOnUiThread so it runs on the
                                    // main thread whichever thread calls onResult.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ChatFilesActivity.this, "已收藏", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    protected void onError(ApiException e) {
                        Toast.makeText(ChatFilesActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        if (deletedMessageIds != null && !deletedMessageIds.isEmpty()) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("deletedMessageIds", deletedMessageIds);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
