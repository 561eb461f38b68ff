/*
 * Shows one conversation and handles everything done inside it. Messages come from the local
 * database in pages of 20 through a Loader. They are prepended to a RecyclerView adapter that
 * supports upward fetching and multi-select. Sending, deleting, collecting and forwarding go to
 * ChatPresenter, which answers through the ChatContract.View callbacks here. Live traffic comes
 * from the XmppService, which is bound only while the screen is resumed, and from a local
 * broadcast sent when a send finishes; both update rows found by indexOf. Shared state ties the
 * flows together: offset and messageId drive paging and jumping to a message; selectedMessageList
 * holds messages chosen before a picker opens and is read back in onActivityResult;
 * unReadMessageList drives the unread-count popup.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.SystemTool;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.imagebrowser.style.index.NumberIndexIndicator;
import com.eltevel.imagebrowser.style.origin.OriginLoadIndicator;
import com.eltevel.imagebrowser.style.progress.ProgressIndicator;
import com.eltevel.imagebrowser.transfer.TransferConfig;
import com.eltevel.imagebrowser.transfer.Transferee;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.audio.AudioPlayerManager;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.service.XmppService;
import com.eltevel.wechat.ui.GifBrowser;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.ImagePicker.ui.ImagePreviewActivity;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.Voice2TextActivity;
import com.eltevel.wechat.ui.collection.CollectionListActivity;
import com.eltevel.wechat.ui.conversation.info.ConversationInfoActivity;
import com.eltevel.wechat.ui.conversation.member.GroupMemberActivity;
import com.eltevel.wechat.ui.netdisk.NetDiskFileListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.eltevel.wechat.widget.BubbleView.BubbleTextView;
import com.eltevel.wechat.widget.ChatInputBox.ChatInputBox;
import com.eltevel.wechat.widget.ChatInputBox.OnOperationListener;
import com.eltevel.wechat.widget.ChatInputBox.SoftKeyboardStateHelper;
import com.eltevel.wechat.widget.NoUnderLineClickSpan;
import com.eltevel.wechat.widget.RecordButton;
import com.eltevel.wechat.xmpp.XmppConnectionListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Message>>,
        XmppConnectionListener, BaseQuickAdapter.UpFetchListener,
        OnOperationListener, ChatContract.View, BaseQuickAdapter.OnItemChildLongClickListener,
        BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener,
        SoftKeyboardStateHelper.SoftKeyboardStateListener, ChatInputBox.InputLayoutStateListener,
        SensorEventListener, Transferee.OnTransfereeLongClickListener {
    /**
     * Request code for ConversationInfoActivity; when it returns RESULT_OK, its extras may list
     * deletedMessageIds, which are removed from the list.
     */
    public static final int REQUEST_CODE_CHECK_CONVERSATION_INFO = 1000;
    private XmppService xmppService = null;
    /**
     * -1 means open at the newest messages; otherwise it is the database id of a message to scroll
     * to. onUpFetch resets it to -1, so the jump applies to one load only.
     */
    private int messageId = -1;
    /**
     * Number of rows the next older-page load skips. It grows by 20 per up-fetch and by one per
     * new message appended, and loadMessages sets it to the whole jump limit.
     */
    private int offset = 0;
    /**
     * Adapter index of the message the list was scrolled to after a jump load.
     */
    private int locatePosition = -1;
    /**
     * True only between onResume and onPause; new messages count as unread only while it is true,
     * and it is passed on to loadReceivedMessage.
     */
    private boolean isVisible = false;
    /**
     * Records whether bindService succeeded, so that onPause unbinds only a connection that exists
     * and onResume never binds twice.
     */
    private boolean isBounded = false;
    private ChatPresenter chatPresenter;
    @BindView(id = R.id.chat_inputBox)
    private ChatInputBox chatInputBox;
    @BindView(id = R.id.rv_chat_messages)
    private RecyclerView rv_chat_messages;
    @BindView(id = R.id.include_chat_voice_mode)
    private LinearLayout include_chat_voice_mode;
    @BindView(id = R.id.iv_chat_bg)
    private ImageView iv_chat_bg;
    /**
     * Incoming messages from other senders that arrived while the bottom of the list was out of
     * view; its size is the number on the unread popup.
     */
    private List<Message> unReadMessageList;
    /**
     * Messages picked for forwarding or saving before a picker activity opens; onActivityResult
     * reads them back, so they must be filled before the picker starts.
     */
    private List<Message> selectedMessageList;
    private String conversationId;
    private ChatMessageListAdapter chatMessageListAdapter;
    /**
     * Small floating badge above the input box that shows the unread count; it is created once in
     * initUnReadMsgCountView.
     */
    private PopupWindow popupWindow;
    private SensorManager mSensorManager = null;
    /**
     * Proximity sensor; onSensorChanged compares its readings with its maximum range to choose
     * speaker or earpiece.
     */
    private Sensor mProximiny = null;
    private AudioPlayerManager audioPlayerManager;
    private TransferConfig config;
    private Transferee transferee;
    /**
     * Non-null once onCreateLoader has run; loadMessages uses this to choose restartLoader over
     * initLoader.
     */
    private ChatMessageListLoader chatMessageListLoader;
    private SoftKeyboardStateHelper mKeyboardHelper;

    /**
     * On connect, keeps the service, registers this activity for XMPP callbacks, and logs in with
     * the cached userId if the session is not authenticated yet.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xmppService = ((XmppService.XmppBinder) service).getService();
            xmppService.registerXmppConnectionListener(ChatActivity.this);
            if (!xmppService.isAuthenticated()) {
                String username = Cache.getConstant(ChatActivity.this, "userId");
                xmppService.login(username);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            xmppService = null;
        }
    };

    /**
     * Receives the send-finished local broadcast; it refreshes the matching row, and a resend
     * moves that row to the bottom.
     */
    private BroadcastReceiver messageSendedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Message message = (Message) intent.getExtras().getSerializable("message");
            boolean isReSend = intent.getExtras().getBoolean("isReSend", false);
            updateMessage(message, isReSend);
        }
    };

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_chat);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses this instance for another conversation: it rereads the target ids, restarts
        // paging at offset 0, drops selections and unread state, then rebuilds the adapter and
        // resubscribes the presenter.
        this.conversationId = intent.getExtras().getString("conversationId");
        this.messageId = intent.getExtras().getInt("messageId", -1);
        this.offset = 0;
        selectedMessageList.clear();
        unReadMessageList.clear();
        intChatMessageListAdapter(conversationId);
        chatPresenter.subscribe();
    }

    @Override
    protected void initData() {
        super.initData();
        // The messageId extra is optional; without it, -1 opens the conversation at its newest
        // messages.
        this.conversationId = getIntent().getExtras().getString("conversationId");
        this.messageId = getIntent().getExtras().getInt("messageId", -1);
        selectedMessageList = new ArrayList<>();
        unReadMessageList = new ArrayList<>();
        chatPresenter = new ChatPresenter(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // initUnReadMsgCountView runs before the adapter is built, because the scroll listener
        // attached in intChatMessageListAdapter shows and dismisses popupWindow.
        initTransferee();
        initUnReadMsgCountView();
        // Fills urlOpenService; it must run before selectedFunction or a rich-content click can
        // call open on it.
        ARouter.getInstance().inject(this);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximiny = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        audioPlayerManager = AudioPlayerManager.getInstance();
        mKeyboardHelper = new SoftKeyboardStateHelper(((Activity) getContext()).getWindow()
                .getDecorView());
        mKeyboardHelper.addSoftKeyboardStateListener(this);
        chatInputBox.setOnOperationListener(this);
        chatInputBox.setInputLayoutStateListener(this);
        // The adapter is built before the presenter subscribes, because the loader and message
        // callbacks it triggers write into chatMessageListAdapter.
        intChatMessageListAdapter(conversationId);
        chatPresenter.subscribe();
        // Paired with the unregisterReceiver call in onDestroy.
        registerMessageSendedReceiver();
    }

    /**
     * Scrolls so the last message sits at the top edge of the viewport once the keyboard opens,
     * which keeps the newest message in view; onInputLayoutOpened below does the same for the
     * input panel.
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        ((LinearLayoutManager) rv_chat_messages.getLayoutManager())
                .scrollToPositionWithOffset(chatMessageListAdapter.getItemCount() - 1, 0);
    }

    @Override
    public void onSoftKeyboardClosed() {

    }

    @Override
    public void onInputLayoutOpened() {
        ((LinearLayoutManager) rv_chat_messages.getLayoutManager())
                .scrollToPositionWithOffset(chatMessageListAdapter.getItemCount() - 1, 0);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Message message = (Message) adapter.getItem(position);
        // Rows of type "201" or "401" are never toggled. For every other row a tap only does
        // something in multi-choice mode, where it flips the checked state.
        if (!message.getType().equals("201")
        && !message.getType().equals("401")){
            if (chatMessageListAdapter.isEnableMultichoice()) {
                if (chatMessageListAdapter.isItemChecked(message)) {
                    chatMessageListAdapter.setItemChecked(message, false);
                } else {
                    chatMessageListAdapter.setItemChecked(message, true);
                }
                chatMessageListAdapter.notifyItemChanged(position);
                // The operation buttons are enabled only while at least one message is checked.
                // For example, unchecking the last checked row gives a count of 0 and disables
                // them.
                if (chatMessageListAdapter.getCheckedItemCount() > 0) {
                    chatInputBox.enableMessageOperationBtns(true);
                } else {
                    chatInputBox.enableMessageOperationBtns(false);
                }
            }
        }
    }

    @Override
    public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
        // Long presses are ignored in multi-choice mode. An avatar long press inserts an @-mention
        // of the sender; a press on any content view opens the message operation dialog.
        if (!chatMessageListAdapter.isEnableMultichoice()) {
            Message message = (Message) adapter.getItem(position);
            switch (view.getId()) {
                case R.id.iv_avatar:
                    Person person = DBManager.getInstance().findById(message.getSenderId(), Person.class);
                    getOnChatItemClickListener().onAvatarLongClick(person, true);
                    break;
                case R.id.tv_message:
                case R.id.tv_message_voice:
                case R.id.rl_rich_content:
                case R.id.iv_picture:
                case R.id.giv_picture:
                    getOnChatItemClickListener().onMessageLongClick(message);
                    break;
            }
        }
        // Always reports the event as consumed, even when nothing was done.
        return true;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // In multi-choice mode, taps on row parts do nothing; onItemClick handles selection
        // instead.
        if (!chatMessageListAdapter.isEnableMultichoice()) {
            Message message = (Message) adapter.getItem(position);
            switch (view.getId()) {
                case R.id.iv_avatar:
                    Person person = DBManager.getInstance().findById(message.getSenderId(), Person.class);
                    getOnChatItemClickListener().onAvatarClick(person);
                    break;
                case R.id.tv_message_state:
                    getOnChatItemClickListener().onErrorStateBtnClick(message);
                    break;
                case R.id.tv_message_voice:
                    TextView tv_message_voice = (TextView) view;
                    final Attachment attachment = SQLs.getVoiceAttachment(message.getId());
                    // Plays from the attachment's local path when that file exists. Otherwise it
                    // downloads into the user's voice cache directory and plays only after the
                    // download arrives; a failed download does nothing.
                    if (TextUtils.isEmpty(attachment.getLocalPath()) || !new File(attachment.getLocalPath()).exists()) {
                        // voice file not cached locally yet: download it first, then play
                        String userId = Cache.getConstant(this, "userId");
                        Api.downloadFile(this, attachment.getUrl(), ImageLoaderUtil.getInstance().getVoiceCacheDir(userId)).subscribe(new ResultObserver<File>() {
                            @Override
                            protected void onError(ApiException ex) {
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onNext(File file) {
                                // Saves the downloaded path to the database, so the next tap finds
                                // the file and plays without downloading again.
                                attachment.setLocalPath(file.getAbsolutePath());
                                DBManager.getInstance().update(attachment);
                                // The view is tagged with the message id before playback starts.
                                tv_message_voice.setTag(message.getId());
                                getOnChatItemClickListener().onVoiceTextClick(file.getAbsolutePath(), message, tv_message_voice);
                            }
                        });
                    } else {
                        tv_message_voice.setTag(message.getId());
                        getOnChatItemClickListener().onVoiceTextClick(attachment.getLocalPath(), message, tv_message_voice);
                    }
                    break;
                case R.id.rl_rich_content:
                    // The URL depends on type: "107" uses the file attachment URL with the cached
                    // netdiskToken appended as a token query; "105" uses the link attachment URL;
                    // any other type passes an empty URL.
                    String url = "";
                    if (message.getType().equals("107")) {
                        Attachment attachment2 = SQLs.getFileAttachment(message.getId());
                        String netdiskToken = Cache.getConstant(this, "netdiskToken", "");
                        url = attachment2.getUrl() + "?token=" + netdiskToken;
                    } else if (message.getType().equals("105")) {
                        Attachment attachment2 = SQLs.getLinkAttachment(message.getId());
                        url = attachment2.getUrl();
                    }
                    getOnChatItemClickListener().onRichContentClick(message.getFromAppId() + "", url);
                    break;
                case R.id.iv_picture:
                    getOnChatItemClickListener().onPhotoClick(message);
                    break;
                case R.id.giv_picture:
                    // GIF images open in GifBrowser, keyed by message id, instead of the
                    // Transferee browser that onPhotoClick uses.
                    Attachment imageAttachment = SQLs.getImageAttachment(message.getId());
                    getOnChatItemClickListener().onGifClick(imageAttachment);
                    break;
            }
        }
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    /**
     * Builds the unread badge once. Tapping the badge dismisses it, and the dismiss listener
     * clears the unread list and jumps to the newest message, so every dismissal path also resets
     * the count.
     */
    private void initUnReadMsgCountView() {
        popupWindow = new PopupWindow(this);
        popupWindow.setWidth(DensityUtils.dip2px(this, 42));
        popupWindow.setHeight(DensityUtils.dip2px(this, 32));
        View view = LayoutInflater.from(this).inflate(R.layout.layout_message_unread, null);
        popupWindow.setContentView(view);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                unReadMessageList.clear();
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages.getLayoutManager();
                linearLayoutManager.scrollToPositionWithOffset(chatMessageListAdapter.getItemCount() - 1, 0);
            }
        });
    }

    /**
     * Creates a new, empty adapter bound to the RecyclerView. It is called again from onNewIntent,
     * so any earlier rows are dropped and the loader refills the list.
     */
    private void intChatMessageListAdapter(String conversationId) {
        rv_chat_messages.setLayoutManager(new LinearLayoutManager(this));
        rv_chat_messages.addOnScrollListener(getScrollListener());
        ((SimpleItemAnimator) rv_chat_messages.getItemAnimator()).setSupportsChangeAnimations(false);
        chatMessageListAdapter = new ChatMessageListAdapter(this, conversationId, new ArrayList<Message>(),
                getOnUrlClickListener());
        // With up-fetch on, reaching the top calls onUpFetch to load the next older page;
        // onLoadFinished turns it off once a page comes back empty.
        chatMessageListAdapter.setUpFetchEnable(true);
        chatMessageListAdapter.setUpFetchListener(this);
        chatMessageListAdapter.setOnItemChildLongClickListener(this);
        chatMessageListAdapter.setOnItemChildClickListener(this);
        chatMessageListAdapter.setOnItemClickListener(this);
        chatMessageListAdapter.bindToRecyclerView(rv_chat_messages);
    }


    /**
     * The order of the five image operations fixes the longClickPosition values 0 to 4 that
     * onLongClick handles, so changing one list means changing the other.
     */
    private void initTransferee() {
        List<String> imageOperationList = new ArrayList<>();
        imageOperationList.add("转发");
        imageOperationList.add("收藏");
        imageOperationList.add("存入相册");
        imageOperationList.add("存入网盘");
        imageOperationList.add("定位到聊天位置");
        transferee = Transferee.getDefault(this);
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

    /**
     * Looks up a per-conversation background under the key "converstionBackage" plus the
     * conversation id. A value that names an existing file is loaded and rotated by its EXIF
     * degree when that degree is non-zero.
     */
    private void setBackgroundSkin() {
        findViewById(R.id.root_layout).setBackground(null);
        int[] conversationBackes = PicUtil.getDefaultConversationBgRes();
        String converstionBackage = Cache.getConstant(this, "converstionBackage" + conversationId);
        if (converstionBackage != null && new File(converstionBackage).exists()) {
            int degree = PicUtil.readPictureDegree(converstionBackage);
            BitmapDrawable bitmapDrawable;
            if (degree != 0) {
                Bitmap bitmap = PicUtil.rotateBitmap(ImageLoader.getInstance().loadImageSync("file://" + converstionBackage),
                        degree);
                bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            } else {
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + converstionBackage);
                bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            }
            iv_chat_bg.setImageDrawable(bitmapDrawable);
        } else {
            // a single character value is the index of a built-in background
            if (!TextUtils.isEmpty(converstionBackage) && converstionBackage.length() == 1) {
                // A one-character value is parsed as an index into the built-in backgrounds; null,
                // an empty value or any longer value that is not a file falls back to entry 6.
                iv_chat_bg.setImageResource(conversationBackes[Integer.parseInt(converstionBackage)]);
            } else {
                iv_chat_bg.setImageResource(conversationBackes[6]);
            }
        }
    }

    /**
     * The receiver goes through LocalBroadcastManager, so it sees only broadcasts sent inside this
     * process.
     */
    private void registerMessageSendedReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eltevel.wechat.action.MESSAGE_SEND_FINISHED");
        localBroadcastManager.registerReceiver(messageSendedReceiver, intentFilter);
    }

    @Override
    public void updateCustomEmojiFragment() {
        chatInputBox.updateEmojiFragment();
    }

    /**
     * Opens the member list with request code 200; onActivityResult handles that code by inserting
     * the chosen person's name without an @ prefix.
     */
    @Override
    public void goToGroupMemberActivity(Conversation conversation) {
        Bundle bundle = new Bundle();
        bundle.putString("workGroupId", conversation.getTargetId());
        bundle.putInt("type", 200);
        ActivityUtil.showActivity(this, GroupMemberActivity.class, 200, bundle);
    }

    /**
     * Starts the conversation picker. Its result, handled under CONVERSATION_RELAY_MESSAGE, relays
     * whatever selectedMessageList holds at that moment.
     */
    @Override
    public void goToPickActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("pickType", Constant.pickType.CONVERSATION_RELAY_MESSAGE);
        ActivityUtil.showActivity(ChatActivity.this, PickActivity.class, Constant.pickType.CONVERSATION_RELAY_MESSAGE, bundle);
    }

    /**
     * Posts the toast to the UI thread, so presenter code may call it from any thread.
     */
    @Override
    public void showToast(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChatActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Switches the adapter, the toolbar texts and the input box between normal mode and
     * multi-choice mode on the UI thread. The right toolbar button is hidden while selecting.
     */
    @Override
    public void enableMultiChoice(final boolean state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessageListAdapter.setEnableMultichoice(state);
                if (state) {
                    setLeftText("取消");
                    setRightButtonVisible(false);
                    chatInputBox.showMessageOperationLayout();
                } else {
                    setLeftText("返回");
                    setRightButtonVisible(true);
                    chatInputBox.hideMessageOperationLayout();
                }
            }
        });
    }

    /**
     * Dispatches the input box's function grid by index: 0 and 1 pick an image from the gallery or
     * the camera after a permission check; 2 opens the net-disk picker, whose result comes back
     * under NETDISK_FILE_SEND; 3 shows the SMS view; 4 opens the collection list for this
     * conversation. Any other index is ignored.
     */
    @Override
    public void selectedFunction(int index) {
        switch (index) {
            case 0:
                ChatActivityPermissionsDispatcher.selectImageFromLocalWithPermissionCheck(this);
                break;
            case 1:
                ChatActivityPermissionsDispatcher.selectImageFromCameraWithPermissionCheck(this);
                break;
            case 2:
                Bundle bundle = new Bundle();
                bundle.putInt("type", Constant.pickType.NETDISK_FILE_SEND);
                ActivityUtil.showActivity(this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SEND, bundle);
                break;
            case 3:
                chatInputBox.showSmsView(true);
                break;
            case 4:
                Bundle bundle1 = new Bundle();
                bundle1.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, CollectionListActivity.class, bundle1);
                break;
        }
    }

    /**
     * Relies on urlOpenService having been set by ARouter.inject in initWidget.
     */
    @Override
    public void selectedFunction(String appId, String url) {
        urlOpenService.open(appId, url, null, this);
    }

    @Override
    public void selectedEmoji(Emoji emoji) {
        chatPresenter.sendEmojiMessage(emoji);
    }

    /**
     * A null emoji is ignored; otherwise the presenter deletes it only after the user confirms in
     * the dialog.
     */
    @Override
    public void deleteEmoji(final Emoji emoji) {
        if (emoji != null) {
            new MaterialDialog.Builder(this)
                    .content("确定要删除该表情吗？")
                    .canceledOnTouchOutside(false)
                    .negativeText(R.string.cancel)
                    .negativeColorRes(R.color.active)
                    .positiveText(R.string.confirm)
                    .positiveColorRes(R.color.active)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            chatPresenter.deleteEmoji(emoji);
                        }
                    })
                    .build()
                    .show();
        }
    }

    @Override
    public void pickPersons() {
        chatPresenter.pickPersons();
    }

    @Override
    public void sendSms(String sms) {
        chatPresenter.sendSms(sms);
    }

    /**
     * Starts or restarts loader 0 for the first page, 20 messages by default. When a target
     * message is set, the limit grows to whole pages that reach back to it, and offset is set so
     * the next up-fetch continues beyond them.
     */
    @Override
    public void loadMessages() {
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);
        int limit = 20;
        if (messageId != -1) {
            // load enough whole pages to include the message to locate
            Message message = DBManager.getInstance().findById(messageId, Message.class);
            int count = DBManager.getInstance().findDbModelBySQL("select count(*) from message where cast (sendTime as long)>="
                    + message.getSendTime() + " and conversationId='"
                    + String.valueOf(conversationId).replace("'", "''")
                    + "' and type<>'402' and isRemoteCollect<>'1'").getInt("count(*)");
            // Rounds the count of messages at or after the target up to whole pages, always adding
            // one page. For example, count 45 gives 45/20 = 2, so (2+1)*20 = 60, and count 40 also
            // gives 60.
            limit = (count / 20 + 1) * 20;
            args.putInt("limit", limit);
            // Makes the next up-fetch skip all the rows this load already brought in.
            offset = limit;
        }
        if(chatMessageListLoader != null){
            getSupportLoaderManager().restartLoader(0,args,this);
        }else {
            getSupportLoaderManager().initLoader(0, args, this);
        }
    }

    /**
     * Limit and offset default to 20 and 0. onUpFetch never puts a limit in its bundle, so each
     * older page has 20 rows.
     */
    @Override
    public Loader<List<Message>> onCreateLoader(int i, Bundle bundle) {
        String conversationId = bundle.getString("conversationId");
        int limit = bundle != null ? bundle.getInt("limit", 20) : 20;
        int offset = bundle != null ? bundle.getInt("offset", 0) : 0;
        chatMessageListLoader = new ChatMessageListLoader(this, conversationId, limit, offset);
        return chatMessageListLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> messages) {
        // Each result is inserted at index 0, so older pages stack above the rows already shown.
        chatMessageListAdapter.addData(0, messages);
        if (messageId != -1) {
            Message message = DBManager.getInstance().findById(messageId, Message.class);
            int count = DBManager.getInstance().findDbModelBySQL("select count(*) from message where cast (sendTime as long)>="
                    + message.getSendTime() + " and conversationId='"
                    + String.valueOf(conversationId).replace("'", "''")
                    + "' and type<>'402' and isRemoteCollect<>'1'").getInt("count(*)");
            // count covers the target and every later message, so the distance from the end gives
            // the target's row. For example, 60 rows loaded with count 45 gives position 15.
            locatePosition = chatMessageListAdapter.getItemCount() - count;
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(locatePosition, 0);
        } else {
            // After an up-fetch the scroll position is kept; otherwise, such as on a first load,
            // the list jumps to the newest message.
            if (!chatMessageListAdapter.isUpFetching()) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages
                        .getLayoutManager();
                linearLayoutManager.scrollToPositionWithOffset(
                        chatMessageListAdapter.getItemCount() - 1, 0);
            }
        }
        chatMessageListAdapter.setUpFetching(false);
        // An empty page means nothing older is left, so up-fetching stops for this adapter.
        if (messages.isEmpty()) {
            chatMessageListAdapter.setUpFetchEnable(false);
        }
    }


    @Override
    public void onLoaderReset(Loader<List<Message>> loader) {
    }

    /**
     * Sets the title, the right icon and whether the input box shows, from the conversation's
     * target type. A conversation marked deleted hides input and the right button, and clears the
     * draft before returning.
     */
    @Override
    public void showChatHeaderAndFooter(Conversation conversation) {
        String conversationType = conversation.getTargetType();
        String title = conversation.getTitle();
        if (conversation.getDeleted().equals("1")) {
            chatInputBox.setVisibility(View.GONE);
            hideRightButton();
            setTitle("该群已不存在");
            chatPresenter.saveDraftMessage(null);
            return;
        }
        if (conversationType.equals("1")) {
            setRightIcon(R.drawable.login_username_done);
            chatInputBox.setVisibility(View.VISIBLE);
        } else if (conversationType.equals("3")
                || conversationType.equals("2")) {
            setRightIcon(R.drawable.group_msg_setting);
            chatInputBox.setVisibility(View.VISIBLE);
            String sql = SQLs.getGroupPersonCountSql(conversation.getTargetId());
            int count = DBManager.getInstance().getReadyCount(sql);
            title = conversation.getTitle() + "(" + count + ")";
            // Group titles include the member count and are shortened once longer than 10
            // characters. For example, "ProjectTeamAlpha(12)" becomes "Proje..(12)".
            if (title.length() > 10) {
                String name = title.substring(0, 5) + "..(" + count + ")";
                title = name;
            }
        } else if (conversationType.equals("4")
                || conversationType.equals("5")) {
            chatInputBox.setVisibility(View.GONE);
            setRightIcon(R.drawable.login_username_done);
        } else if (conversationType.equals("6")) {
            hideRightButton();
            chatInputBox.setVisibility(View.VISIBLE);
        }
        setTitle(title);
    }

    /**
     * A non-empty draft is restored with the cursor at its end; an empty or null draft clears the
     * box.
     */
    @Override
    public void showDraftMessage(String draftMessage) {
        if (!TextUtils.isEmpty(draftMessage)) {
            chatInputBox.getEditTextBox().setText(draftMessage);
            chatInputBox.getEditTextBox().setSelection(draftMessage.length());
        } else {
            chatInputBox.getEditTextBox().setText(null);
        }
    }

    /**
     * Loads the next older page through loader 0 with the current offset. After a jump load,
     * offset already points beyond the loaded pages, so it is not advanced; messageId is then
     * reset so later fetches advance by 20.
     */
    @Override
    public void onUpFetch() {
        if (messageId == -1) {
            offset += 20;
        }
        chatMessageListAdapter.setUpFetching(true);
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        bundle.putString("conversationId", conversationId);
        getSupportLoaderManager().restartLoader(0, bundle, this);
        messageId = -1;
    }

    /**
     * "202" marks a matching loaded row with state "2"; "201" replaces the row through
     * withdrawMessage and stops audio. Any other type is used only if it belongs to this
     * conversation, and "401" also refreshes the conversation info before the message is loaded.
     */
    @Override
    public void onMessageReceived(Message message) {
        if (message.getType().equals("202")) {
            int index = chatMessageListAdapter.getData().indexOf(message);
            if (index != -1) {
                Message m = chatMessageListAdapter.getItem(index);
                m.setState("2");
                chatMessageListAdapter.notifyItemChanged(index);
            }
        } else if (message.getType().equals("201")) {
            withdrawMessage(message);
            audioPlayerManager.stop();
        } else {
            if (conversationId.equals(message.getConversationId())) {
                if (message.getType().equals("401")) {
                    chatPresenter.updateConversationInfo(conversationId);
                }
                chatPresenter.loadReceivedMessage(message, isVisible);
            }
        }
    }

    /**
     * Appends the message and follows it only if the previous last row was visible. For example,
     * 30 rows with last visible index 29 become 31 rows, and 31-2 = 29 scrolls down. Otherwise a
     * message from someone else, arriving while the screen is visible, joins the unread count.
     */
    @Override
    public void showNewMessage(Message message) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages.getLayoutManager();
        chatMessageListAdapter.addData(message);
        if (chatMessageListAdapter.getItemCount() - 2 == linearLayoutManager.findLastVisibleItemPosition()) {
            linearLayoutManager.scrollToPositionWithOffset(chatMessageListAdapter.getItemCount() - 1, 0);
        } else {
            if (isVisible && !TextUtils.equals(Cache.getConstant(ChatActivity.this, "userId"), message.getSenderId())) {
                unReadMessageList.add(message);
                showUnReadMsgCountView(unReadMessageList.size());
            }
        }
        // Each appended row moves the paging window by one, so the next older page does not repeat
        // a row.
        offset++;
    }

    /**
     * Recording is enabled only after audio and storage permissions are granted.
     */
    @Override
    public void onStartRecord() {
        ChatActivityPermissionsDispatcher.enableRecordButtonWithPermissionCheck(this);
    }

    @Override
    public void sendTextMessage(String text, String emailAddress) {
        chatPresenter.sendTextMessage(text, emailAddress);
    }

    @Override
    public void sendVoiceMessage(final String audioPath, final long time) {
        // Posted to the UI thread so the presenter runs there, whatever thread the recorder
        // reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatPresenter.sendVoiceMessage(audioPath, time);
            }
        });
    }

    /**
     * Copies the checked messages except type "102". If any were dropped, the user confirms first,
     * and an empty result shows a toast instead of opening the picker.
     */
    @Override
    public void forwardMessages() {
        selectedMessageList.clear();
        for (int i = 0; i < chatMessageListAdapter.getCheckedItems().size(); i++) {
            Message message = chatMessageListAdapter.getCheckedItems().valueAt(i);
            if (!TextUtils.equals("102",message.getType())) {
                selectedMessageList.add(message);
            }
        }

        if (selectedMessageList.size() != chatMessageListAdapter.getCheckedItems().size()) {
            new MaterialDialog.Builder(this)
                    .content("你选择的消息中，语音消息不能转发，是否继续？")
                    .canceledOnTouchOutside(false)
                    .negativeText(R.string.cancel)
                    .negativeColorRes(R.color.active)
                    .positiveText(R.string.confirm)
                    .positiveColorRes(R.color.active)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (selectedMessageList.size() > 0) {
                                goToPickActivity();
                            } else {
                                showToast("没有可转发的消息！");
                            }
                        }
                    })
                    .build()
                    .show();

        } else {
            goToPickActivity();
        }


    }

    /**
     * Asks the presenter to delete each checked message, then leaves multi-choice mode; the rows
     * disappear later when the presenter calls removeMessage or removeMessages.
     */
    @Override
    public void deleteMessages() {
        for (int i = 0; i < chatMessageListAdapter.getCheckedItems().size(); i++) {
            Message message = chatMessageListAdapter.getCheckedItems().valueAt(i);
            chatPresenter.deleteMessage(message);
        }
        enableMultiChoice(false);
    }

    @Override
    public void favouriteMessages() {
        chatPresenter.collectMessages(chatMessageListAdapter.getCheckedItems());
    }

    @Override
    public void sendEmailMessages() {
        chatPresenter.sendEmail(chatMessageListAdapter.getCheckedItems());
        enableMultiChoice(false);
    }


    /**
     * A non-empty names value lists people whose numbers are invalid. The user is warned, and on
     * confirm the SMS still goes to the valid numbers, prefixed with the cached userName.
     */
    @Override
    public void sendSms(String sms, String phoneNumbers, String names) {
        if (!TextUtils.isEmpty(names)) {
            new MaterialDialog.Builder(this)
                    .title("提示")
                    .content("您选择的人员：" + names + " 填写的号码无效，无法发送短信.")
                    .canceledOnTouchOutside(false)
                    .positiveText(R.string.confirm)
                    .positiveColorRes(R.color.active)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            String smscontent = "企业微信(NBLink)联系人"
                                    + Cache.getConstant(getApplicationContext(), "userName")
                                    + "发来的会话消息：" + sms;
                            ActivityUtil.sendSms(ChatActivity.this, phoneNumbers, smscontent, 0);
                        }
                    })
                    .build()
                    .show();
        } else {
            String smscontent = "企业微信(NBLink)联系人"
                    + Cache.getConstant(getApplicationContext(), "userName")
                    + "发来的会话消息：" + sms;
            ActivityUtil.sendSms(ChatActivity.this, phoneNumbers, smscontent, 0);
        }
    }

    /**
     * Sets the same push_state and update_state flags as a camera capture before the mail app
     * opens; onActivityResult restores them only when request code 1001 returns.
     */
    @Override
    public void sendEmail(String recipients, String subject, String content, ArrayList<Uri> imageUris) {
        Cache.addConstant(ChatActivity.this, "push_state", "true");
        Cache.addConstant(ChatActivity.this, "update_state", "off");
        String smsubject = getResources().getString(R.string.app_name) + subject;
        ActivityUtil.sendEmail(ChatActivity.this, recipients, smsubject, content, imageUris);
    }

    /**
     * Replaces the row in place with the recalled version; a message that is not loaded is
     * ignored.
     */
    @Override
    public void withdrawMessage(Message recallMessage) {
        int index = chatMessageListAdapter.getData().indexOf(recallMessage);
        if (index != -1) {
            chatMessageListAdapter.setData(index, recallMessage);
            chatMessageListAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Acts only while the image browser is showing. A target that is loaded is scrolled to 250 ms
     * later, after the dismiss below. A target that is not loaded clears the list and reloads
     * enough pages to contain it, then onLoadFinished scrolls there.
     */
    @Override
    public void locateMessage(final Message message) {
        if (transferee.isShown()) {
            final int messagePosition = chatMessageListAdapter.getData().indexOf(message);
            if (messagePosition == -1) {
                messageId = message.getId();
                chatMessageListAdapter.setNewData(null);
                loadMessages();
            } else {
                rv_chat_messages.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages.getLayoutManager();
                        linearLayoutManager.scrollToPositionWithOffset(messagePosition, 0);
                    }
                }, 250);
            }
            transferee.dismiss();
        }
    }

    @Override
    public void removeMessages(List<Message> deletedMessages) {
        for (Message message:deletedMessages){
            removeMessage(message);
        }
        enableMultiChoice(false);
    }

    /**
     * Messages not in the loaded list are skipped.
     */
    @Override
    public void removeMessage(Message deletedMessage) {
        int index = chatMessageListAdapter.getData().indexOf(deletedMessage);
        if (index != -1) {
            chatMessageListAdapter.remove(index);
            chatMessageListAdapter.notifyItemRemoved(index);
        }
    }

    /**
     * A resend moves the row to the bottom and refreshes every row from its old index. For
     * example, index 5 of 10 is removed and appended at 9, then rows 5 onward are notified. A
     * plain update replaces the row in place.
     */
    @Override
    public void updateMessage(Message updateMessage, boolean isResend) {
        int index = chatMessageListAdapter.getData().indexOf(updateMessage);
        if (index != -1) {
            if (isResend) {
                chatMessageListAdapter.remove(index);
                chatMessageListAdapter.addData(updateMessage);
                chatMessageListAdapter.notifyItemRangeChanged(index, chatMessageListAdapter.getItemCount());
            } else {
                chatMessageListAdapter.setData(index, updateMessage);
                chatMessageListAdapter.notifyItemChanged(index);
            }
        }
    }


    /**
     * Tapping the title dismisses the unread badge, clears the unread list and jumps to the newest
     * message.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
            case R.id.toolbar_right:
                Bundle bundle = new Bundle();
                bundle.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, ConversationInfoActivity.class, REQUEST_CODE_CHECK_CONVERSATION_INFO, bundle);
                break;
            case R.id.toolbar_title:
                popupWindow.dismiss();
                unReadMessageList.clear();
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages.getLayoutManager();
                linearLayoutManager.scrollToPositionWithOffset(chatMessageListAdapter.getItemCount() - 1, 0);
                break;
        }
    }

    /**
     * Stops any recording in progress. While the message operation layout is shown, Back only
     * leaves multi-choice mode instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        RecordButton recordButton = chatInputBox.getmBtnSpeak();
        if (recordButton != null) {
            recordButton.stopRecording();
        }
        if (chatInputBox.isMessageOperationLayoutShow()) {
            enableMultiChoice(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the XMPP service only when an access token is cached and no binding exists yet, and
     * reapplies the background in case it changed on another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        mSensorManager.registerListener(this, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
        if (!TextUtils.isEmpty(Cache.getConstant(this, "accesstoken"))
                && !isBounded) {
            isBounded = bindService(new Intent(this, XmppService.class),
                    serviceConnection, BIND_AUTO_CREATE);
        }
        setBackgroundSkin();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        chatPresenter.viewMessages();
    }

    /**
     * Undoes onResume: stops sensor updates and unbinds. It also saves the current input text as
     * the draft and stops any voice playback.
     */
    @Override
    protected void onPause() {
        isVisible = false;
        mSensorManager.unregisterListener(this);
        if (isBounded) {
            unbindService(serviceConnection);
            isBounded = false;
        }
        String draftMessage = chatInputBox.getEditTextBox().getText().toString();
        chatPresenter.saveDraftMessage(draftMessage);
        audioPlayerManager.stop();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RecordButton recordButton = chatInputBox.getmBtnSpeak();
        if (recordButton != null) {
            recordButton.stopRecording();
        }
    }

    /**
     * Cancels the earpiece-mode timer, dismisses the badge and unregisters the send-finished
     * receiver registered in initWidget.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        popupWindow.dismiss();
        if (unReadMessageList != null) {
            unReadMessageList.clear();
            unReadMessageList = null;
        }
        if (selectedMessageList != null) {
            selectedMessageList.clear();
            selectedMessageList = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageSendedReceiver);
    }

    /**
     * Keeps the image picker singleton's state across recreation; the 1001 branch of
     * onActivityResult reads the capture file from it through getTakeImageFile.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ImagePicker.getInstance().saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ImagePicker.getInstance().restoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from request 1001 restores the flags set before the camera or mail app
        // opened, whatever the result code.
        if (requestCode == 1001) {
            Cache.addConstant(ChatActivity.this, "push_state", "false");
            Cache.addConstant(ChatActivity.this, "update_state", "on");
        }
        // The result-code branches come first, so picked images, a cleared history or a group
        // leave are handled whatever the request code; the request-code switch runs only for
        // RESULT_OK.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                boolean isOriginal = data.getBooleanExtra(ImagePicker.EXTRA_ORIGIN, false);
                chatPresenter.sendImageMessage(images, isOriginal);
            }
        } else if (resultCode == ConversationInfoActivity.RESULT_CODE_CLEAR_CONVERSATION_MESSAGES) {
            chatMessageListAdapter.setNewData(null);
        } else if (resultCode == ConversationInfoActivity.RESULT_CODE_LEAVE_WORKGROUP) {
            chatPresenter.updateConversationInfo(conversationId);
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Waits 100 ms before inserting the chosen member as a plain name (no @), and
                // hides the keyboard before the insert.
                case 200:
                    chatInputBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Person selectedPerson = data.getExtras().getParcelable("selectedPerson");
                            chatInputBox.hideKeyboard(ChatActivity.this);
                            getOnChatItemClickListener().onAvatarLongClick(selectedPerson, false);
                        }
                    }, 100);
                    break;
                case REQUEST_CODE_CHECK_CONVERSATION_INFO:
                    if (data != null) {
                        List<String> deletedMessages = data.getExtras().getStringArrayList("deletedMessageIds");
                        if (deletedMessages != null && !deletedMessages.isEmpty()) {
                            chatPresenter.removeMessages(deletedMessages);
                        }
                    }
                    break;
                // Camera capture: builds an ImageItem from the captured file's size, dimensions
                // and EXIF orientation, then opens the preview with request 1004. Sending happens
                // when the preview returns the RESULT_CODE_ITEMS result.
                case 1001:
                    File pictureFile = ImagePicker.getInstance().getTakeImageFile();
                    if (pictureFile == null) break;
                    ImageItem imageItem = new ImageItem();
                    imageItem.path = pictureFile.getAbsolutePath();
                    Bitmap bitmap = BitmapFactory.decodeFile(imageItem.path);
                    imageItem.width = bitmap.getWidth();
                    imageItem.height = bitmap.getHeight();
                    imageItem.size = pictureFile.length();
                    imageItem.orientation = PicUtil.readPictureDegree(imageItem.path);
                    ImagePicker.getInstance().addSelectedImageItem(imageItem, true);
                    Intent intent = new Intent(ChatActivity.this, ImagePreviewActivity.class);
                    intent.putExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0);
                    intent.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, ImagePicker.getInstance().getSelectedImages());
                    startActivityForResult(intent, 1004);
                    break;
                // Multi-choice ends, and the messages stored in selectedMessageList before the
                // picker opened are relayed to each chosen conversation.
                case Constant.pickType.CONVERSATION_RELAY_MESSAGE:
                    enableMultiChoice(false);
                    List<Conversation> conversations = data.getExtras().getParcelableArrayList("selectedConversations");
                    if (conversations != null && !conversations.isEmpty()) {
                        chatPresenter.relayMessage(conversations, selectedMessageList);
                    }
                    break;
                case 108:
                    String content = data.getExtras().getString("scheduleContent");
                    if (!TextUtils.isEmpty(content)) {
                        chatPresenter.sendScheduleShareMessage(conversationId, content);
                    }
                    break;
                case Constant.pickType.NETDISK_FILE_SEND:
                    String adress = data.getExtras().getString("fileUrl");
                    String fileName = data.getExtras().getString("fileName");
                    long fid = data.getExtras().getLong("fid");
                    chatPresenter.sendFileShareMessage(conversationId, adress, fileName, fid);
                    break;
                // Both net-disk save branches use the single message that was stored in
                // selectedMessageList before the picker opened.
                case Constant.pickType.NETDISK_FILE_SAVE:
                    Message message = selectedMessageList.get(0);
                    chatPresenter.saveImageToNetDisk(data.getExtras().getLong("fid"), message);
                    break;
                case Constant.pickType.NETDISK_FILE_SAVE_FORWARD:
                    Message otherMessage = selectedMessageList.get(0);
                    chatPresenter.saveSharedFileToNetDisk(data.getExtras().getLong("fid"), otherMessage);
                    break;
            }
        }
    }

    /**
     * Handles the image browser's long-press menu. currentPosition is used as a message id, taken
     * from the messageIdList given to the config. longClickPosition follows the order set in
     * initTransferee: 0 forwards, 1 collects, 2 saves to the gallery, 3 picks a net-disk folder, 4
     * jumps to the message.
     */
    @Override
    public void onLongClick(int currentPosition, int longClickPosition) {
        if (currentPosition != -1) {
            Message message = DBManager.getInstance().findById(currentPosition, Message.class);
            if (message != null) {
                if (longClickPosition == 0) {
                    // Messages in state "3" cannot be forwarded or collected; a toast says so.
                    if (TextUtils.equals("3", message.getState())) {
                        Toast.makeText(this, "该条消息无法转发", Toast.LENGTH_SHORT).show();
                    } else {
                        selectedMessageList.clear();
                        selectedMessageList.add(message);
                        goToPickActivity();
                    }
                } else if (longClickPosition == 1) {
                    if (TextUtils.equals("3", message.getState())) {
                        Toast.makeText(this, "该条消息无法收藏", Toast.LENGTH_SHORT).show();
                    } else {
                        // Collecting is skipped when a collection already exists for this
                        // message's messageId.
                        if (SQLs.getCollection(message.getMessageId()) == null) {
                            SparseArray<Message> messages = new SparseArray<>();
                            messages.put(message.getId(), message);
                            chatPresenter.collectMessages(messages);
                        } else {
                            showToast("已收藏");
                        }
                    }
                } else if (longClickPosition == 2) {
                    Attachment attachment = SQLs.getImageAttachment(message.getId());
                    String path = attachment.getLocalPath();
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + path);
                    PicUtil.saveImageToGallery(this, bitmap);
                } else if (longClickPosition == 3) {
                    selectedMessageList.clear();
                    selectedMessageList.add(message);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", Constant.pickType.NETDISK_FILE_SAVE);
                    ActivityUtil.showActivity(this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE, bundle);
                } else if (longClickPosition == 4) {
                    locateMessage(message);
                }
            }
        }
    }

    /**
     * Acts only when speakerPhoneOn is enabled, which is its default. A reading equal to the
     * sensor's maximum range switches to the speaker. Any other reading switches to the earpiece,
     * but only while audio is playing.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (Cache.getConstant(this, "speakerPhoneOn", true)) {
            float distance = event.values[0];
            if (audioPlayerManager.isPlaying()) {
                if (distance == mProximiny.getMaximumRange()) {
                    audioPlayerManager.changeToSpeakerMode();
                } else {
                    audioPlayerManager.changeToEarpieceMode();
                }
            }else {
                if (distance == mProximiny.getMaximumRange()) {
                    audioPlayerManager.changeToSpeakerMode();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public ChatInputBox getChatInputBox() {
        return chatInputBox;
    }

    /**
     * Dispatches links tapped in message text by scheme. http and https open through the
     * "/app/openUrl" route; other schemes are ignored.
     */
    private NoUnderLineClickSpan.OnUrlClickListener getOnUrlClickListener() {
        return new NoUnderLineClickSpan.OnUrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                if (url.startsWith("tel:")) {
                    // The part after the first colon is the number; for example, "tel:10086" gives
                    // "10086".
                    String tel = url.split(":")[1];
                    String[] items = {"呼叫", "复制", "保存到通讯录", "取消"};
                    showPhoneOperationDialog(ChatActivity.this, tel, items, null);
                } else if (url.startsWith("mailto:")) {
                    String mail = url.split(":")[1];
                    ActivityUtil.sendEmail(ChatActivity.this, mail, "", "", null);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    ARouter.getInstance().build("/app/openUrl").withString("rootUrl",url)
                            .withBoolean("operational",true).navigation();
                }
            }
        };
    }

    /**
     * A positive count shows the badge, capped at "99+" above 99. The badge sits 60 dp left of the
     * input box's right edge, one box height above the box's top. A count of 0 dismisses it, and
     * the dismiss listener then also scrolls to the bottom.
     */
    private void showUnReadMsgCountView(int count) {
        if (count > 0) {
            BubbleTextView tv_count = popupWindow.getContentView().findViewById(R.id.btv_count);
            tv_count.setText(count > 99 ? "99+" : "" + count);
            int[] pos = new int[2];
            chatInputBox.getLocationOnScreen(pos);
            popupWindow.showAtLocation(chatInputBox, Gravity.NO_GRAVITY, chatInputBox.getWidth() - DensityUtils.dip2px(this, 60),
                    pos[1] - chatInputBox.getHeight());
        } else {
            popupWindow.dismiss();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Any change in scroll state hides the keyboard and the input panel. As rows scroll into view,
     * unread messages that become the last visible row are removed from the count, and reaching
     * the last row clears it.
     */
    private RecyclerView.OnScrollListener getScrollListener() {
        final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                chatInputBox.hideKeyboard(ChatActivity.this);
                chatInputBox.hideInputLayout();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages.getLayoutManager();
                if (linearLayoutManager.findLastVisibleItemPosition() != -1 && !chatMessageListAdapter.getData().isEmpty()) {
                    if (linearLayoutManager.findLastVisibleItemPosition() == chatMessageListAdapter.getData().size() - 1) {
                        unReadMessageList.clear();
                        showUnReadMsgCountView(0);
                    } else {
                        Message currentMsg = chatMessageListAdapter.getItem(linearLayoutManager.findLastVisibleItemPosition());
                        if (unReadMessageList.contains(currentMsg)) {
                            unReadMessageList.remove(currentMsg);
                            showUnReadMsgCountView(unReadMessageList.size());
                        }
                    }
                }
            }
        };
        return onScrollListener;
    }

    /**
     * Builds the long-press menu. Each type adds its own entries first, then forward, unless the
     * type is "102" or the state is "3". Withdraw follows only for the user's own messages not in
     * state "3", and collect, delete and more always come last. For example, an own "101" message
     * in state "2" gives copy, forward, withdraw, collect, delete, more.
     */
    private String[] getMessageOperations(Message message) {
        List<String> operations = new ArrayList<>();
        int type = -1;
        switch (message.getType()) {
            case "101":
                type = 0;
                break;
            case "106":
                type = 1;
                break;
            case "103":
                type = 2;
                break;
            case "107":
                type = 3;
                break;
            case "102":
                type = 4;
                break;
        }
        switch (type) {
            case 0:
            case 1:
                operations.add(getString(R.string.msg_operation_copy));
                break;
            case 2:
                Attachment attachment = SQLs.getImageAttachment(message.getId());
                // The add-to-emoji entry is left out when the image is already a custom emoji.
                if (!SQLs.isCustomEmoji(attachment.getUrl())) {
                    operations.add(getString(R.string.msg_operation_add_emoji));
                }
                operations.add(getString(R.string.msg_operation_save2netdisk));
                operations.add(getString(R.string.msg_operation_save2local));
                break;
            case 3:
                operations.add(getString(R.string.msg_operation_relay2netdisk));
                break;
            case 4:
                if (Cache.getConstant(this, "speakerPhoneOn", true)) {
                    operations.add(getString(R.string.msg_operation_voice_play_receiver));
                } else {
                    operations.add(getString(R.string.msg_operation_voice_play_speaker));
                }
                operations.add(getString(R.string.msg_operation_voice2text));
                break;
        }
        boolean sendByme = Message.isSendByme(this, message);
        if (!TextUtils.equals("102", message.getType()) && !TextUtils.equals("3", message.getState())) {
            operations.add(getString(R.string.msg_operation_forward));
        }
        if (sendByme && !TextUtils.equals("3", message.getState())) {
            operations.add(getString(R.string.msg_operation_draw));
        }
        operations.add(getString(R.string.msg_operation_collect));
        operations.add(getString(R.string.msg_operation_delete));
        operations.add(getString(R.string.msg_operation_more));
        return operations.toArray(new String[0]);

    }

    /**
     * The callback matches the tapped label text, so each R.string.msg_operation_* value must
     * equal its case literal, or that choice silently does nothing.
     */
    private void showMessageOperationDialog(final Message message) {
        new MaterialDialog.Builder(this)
                .items(getMessageOperations(message))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        switch (text.toString()) {
                            case "复制":
                                SystemTool.putTextDataIntoClipboard(
                                        message.getContent(), "msgText_"
                                                + message.getId(), ChatActivity.this);
                                showToast("已经复制到剪贴板");
                                break;
                            case "转发":
                                selectedMessageList.clear();
                                selectedMessageList.add(message);
                                goToPickActivity();
                                break;
                            case "撤回":
                                long time = new Date().getTime() - message.getSendTime();
                                String msgDrawSeconds = SQLs.getGlobalSettingValueByName("msgDrawSeconds");
                                // Refuses the withdraw once the allowed seconds have passed. For
                                // example, a setting of "120" against a message sent 150000 ms ago
                                // gives 120000 <= 150000, so it is refused. An empty setting never
                                // refuses.
                                if (!TextUtils.isEmpty(msgDrawSeconds) && Integer.parseInt(msgDrawSeconds) * 1000 <= time) {
                                    showToast(msgDrawSeconds + "秒以内的消息才能撤回哦!");
                                } else {
                                    chatPresenter.withDrawMessage(message);
                                    audioPlayerManager.stop();
                                }
                                break;
                            case "删除":
                                chatPresenter.deleteMessage(message);
                                audioPlayerManager.stop();
                                break;
                            case "收藏":
                                if (SQLs.getCollection(message.getMessageId()) == null) {
                                    SparseArray<Message> messages = new SparseArray<>();
                                    messages.put(message.getId(), message);
                                    chatPresenter.collectMessages(messages);
                                } else {
                                    showToast("已收藏");
                                }
                                break;
                            case "转存网盘":
                                selectedMessageList.clear();
                                selectedMessageList.add(message);
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("type", Constant.pickType.NETDISK_FILE_SAVE_FORWARD);
                                ActivityUtil.showActivity(ChatActivity.this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE_FORWARD, bundle1);
                                break;
                            case "添加到表情":
                                chatPresenter.addEmoji(message);
                                break;
                            case "存入相册":
                                Attachment attachment = SQLs.getImageAttachment(message.getId());
                                String path = attachment.getLocalPath();
                                // GIFs are saved from the file stream so the animation is kept;
                                // other images are decoded through ImageLoader and saved as a
                                // bitmap.
                                boolean isGif = PicUtil.isGifImage(attachment.getUrl())
                                        || PicUtil.isGifImage(attachment.getLocalPath());
                                if (isGif) {
                                    PicUtil.saveGifImageInputStream(ChatActivity.this, path);
                                } else {
                                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                                            "file://" + path);
                                    PicUtil.saveImageToGallery(ChatActivity.this, bitmap);
                                }
                                break;
                            case "存入网盘":
                                selectedMessageList.clear();
                                selectedMessageList.add(message);
                                Bundle bundle = new Bundle();
                                bundle.putInt("type", Constant.pickType.NETDISK_FILE_SAVE);
                                ActivityUtil.showActivity(ChatActivity.this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE, bundle);
                                break;
                            case "转文字(仅普通话)":
                                Attachment attachment1 = SQLs.getVoiceAttachment(message.getId());
                                if (attachment1 != null && !TextUtils.isEmpty(attachment1.getUrl())) {
                                    startActivity(new Intent(ChatActivity.this, Voice2TextActivity.class).putExtra("voiceUrl", attachment1.getUrl()));
                                }
                                break;
                            case "使用扬声器模式":
                                Cache.addConstant(ChatActivity.this, "speakerPhoneOn", true);
                                audioPlayerManager.changeToSpeakerMode();
                                showToast("已切换为扬声器播放模式");
                                break;
                            case "使用听筒模式":
                                Cache.addConstant(ChatActivity.this, "speakerPhoneOn", false);
                                audioPlayerManager.changeToEarpieceMode();
                                showToast("已切换为听筒播放模式");
                                break;
                            case "更多":
                                enableMultiChoice(true);
                                break;
                            default:break;
                        }
                    }
                })
                .show();
    }

    /**
     * Each call returns a new listener, so it holds no state between clicks; it uses the
     * activity's fields directly.
     */
    private OnChatItemClickListener getOnChatItemClickListener() {
        return new OnChatItemClickListener() {
            @Override
            public void onVoiceTextClick(String url, final Message message, final TextView tv_message_voice) {
                String userId = Cache.getConstant(ChatActivity.this, "userId");
                final boolean isSelf = message.getSenderId().equals(userId);
                // Playing someone else's unheard voice message marks it viewed on the server and
                // redraws its row.
                if(!isSelf && message.getHasViewed().equals("0")){
                    chatPresenter.viewMessages(message.getMessageId());
                    message.setHasViewed("1");
                    updateMessage(message,false);
                }
                // In earpiece mode the 3-second timer shows the voice-mode banner; in speaker mode
                // the timer is cancelled.
                if(!Cache.getConstant(ChatActivity.this,"speakerPhoneOn",true)){
                    countDownTimer.start();
                    audioPlayerManager.changeToEarpieceModeNoStop();
                }else {
                    countDownTimer.cancel();
                    audioPlayerManager.changeToSpeakerModeNoStop();
                }
                // The animation is the row's left compound drawable for incoming messages and the
                // right one (index 2) for the user's own messages.
                audioPlayerManager.play(url, (AnimationDrawable) tv_message_voice.getCompoundDrawables()[isSelf ? 2 : 0], new AudioPlayerManager.OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        // continue with the next unread voice message if it is on screen
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages
                                .getLayoutManager();
                        // Auto-plays the next unread voice message only when its row is loaded and
                        // currently on screen, by clicking that row's voice view.
                        Message nextMessage = SQLs.getNextUnReadVoiceMessage(message);
                        int index = chatMessageListAdapter.getData().indexOf(nextMessage);
                        if (index != -1
                                && index >= linearLayoutManager.findFirstVisibleItemPosition()
                                && index <= linearLayoutManager.findLastVisibleItemPosition()) {
                            View view = linearLayoutManager.findViewByPosition(index);
                            TextView tv_message_voice = view.findViewById(R.id.tv_message_voice);
                            tv_message_voice.performClick();
                        }
                    }
                });
            }

            @Override
            public void onAvatarClick(Person person) {
                if (person.getDeleted().equals("1")) {
                    showToast("该用户已不存在");
                } else {
                    if (person.getVisible().equals("0")) {
                        showToast("您无权限查看该成员信息");
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("personId", person.getId());
                        ActivityUtil.showActivity(ChatActivity.this, PersonInfoActivity.class, bundle);
                    }
                }
            }

            @Override
            public void onAvatarLongClick(Person person, boolean atMention) {
                // Nothing is inserted for an empty name or for the current user. Each inserted
                // person's id is added to the edit box's comma-separated tag. For example, a tag
                // of "a" becomes "a,b".
                if (!TextUtils.isEmpty(person.getName())
                        && !person.getId().equals(Cache.getConstant(ChatActivity.this, "userId"))) {
                    String name = atMention ? "@" + person.getName() + "\b" : person.getName() + "\b";
                    chatInputBox.getEditTextBox().append(name);
                    if(chatInputBox.getEditTextBox().getTag() == null){
                        chatInputBox.getEditTextBox().setTag(person.getId());
                    }else {
                        chatInputBox.getEditTextBox().setTag(chatInputBox.getEditTextBox().getTag()+","+person.getId());
                    }
                    chatInputBox.showKeyboard(ChatActivity.this);
                }

            }

            @Override
            public void onMessageLongClick(Message message) {
                showMessageOperationDialog(message);
            }

            @Override
            public void onRichContentClick(String appId, String url) {
                urlOpenService.open(appId, url, null, ChatActivity.this);
            }

            @Override
            public void onErrorStateBtnClick(final Message message) {
                new MaterialDialog.Builder(ChatActivity.this)
                        .content("重发该消息？")
                        .contentColorRes(R.color.text_colorPrimary)
                        .positiveText(R.string.confirm)
                        .positiveColorRes(R.color.active)
                        .negativeText(R.string.cancel)
                        .negativeColorRes(R.color.active)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                chatPresenter.resendMessage(message);
                            }
                        })
                        .show();
            }

            @Override
            public void onPhotoClick(Message message) {
                // Builds parallel lists with one entry per image in the conversation. Views are
                // filled only for rows on screen; the rest are null.
                final List<ImageView> imageItemViews = new ArrayList<>();
                final List<String> thumbnailImageUrls = new ArrayList<>();
                final List<String> sourceImageUrls = new ArrayList<>();
                final List<String> originImageUrls = new ArrayList<>();
                final List<Integer> messageIdList = new ArrayList<>();
                Attachment attachment = SQLs.getImageAttachment(message.getId());
                List<Attachment> images = SQLs.getConversationImageAttachments(conversationId);
                for (Attachment a : images) {
                    View view = null;
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_chat_messages
                            .getLayoutManager();
                    int index = chatMessageListAdapter.getData().indexOf(
                            new Message(Integer.valueOf(a.getMessageId())));
                    if (index != -1
                            && index >= linearLayoutManager.findFirstVisibleItemPosition()
                            && index <= linearLayoutManager.findLastVisibleItemPosition()) {
                        View chileView = linearLayoutManager.findViewByPosition(index);
                        view = chileView.findViewById(R.id.iv_picture);
                    }
                    String userId = Cache.getConstant(
                            ChatActivity.this, "userId");
                    Message m = DBManager.getInstance().findById(a.getMessageId(), Message.class);
                    // The user's own images use the local file when it still exists. Other
                    // people's images use the URL; for originals, the thumbnail is used unless the
                    // full image is already cached, and a 1.5 scaled thumbnail stands in as the
                    // source.
                    if (TextUtils.equals(userId, m.getSenderId())) {
                        if (!TextUtils.isEmpty(a.getLocalPath())
                                && new File(a.getLocalPath()).exists()) {
                            thumbnailImageUrls.add("file://" + a.getLocalPath());
                            sourceImageUrls.add("file://" + a.getLocalPath());
                        } else {
                            thumbnailImageUrls.add(a.getUrl());
                            sourceImageUrls.add(a.getUrl());
                        }
                    } else {
                        if (a.getOriginal() != 1) {
                            thumbnailImageUrls.add(a.getUrl());
                            sourceImageUrls.add(a.getUrl());
                        } else {
                            thumbnailImageUrls.add(FileUtil.getThumbnailImageUrl(ChatActivity.this, a.getUrl()));
                            if (ImageLoaderUtil.getInstance().isLoaded(a.getUrl())) {
                                sourceImageUrls.add(a.getUrl());
                            } else {
                                sourceImageUrls.add(FileUtil.getThumbnailImageUrl(a.getUrl(), 1.5f));
                            }
                        }
                    }
                    originImageUrls.add(a.getUrl());
                    imageItemViews.add((ImageView) view);
                    messageIdList.add(Integer.valueOf(a.getMessageId()));
                }
                if (!images.isEmpty()) {
                    config.setThumbnailImageList(thumbnailImageUrls);
                    config.setSourceImageList(sourceImageUrls);
                    config.setOriginImageUrlList(originImageUrls);
                    // The browser opens at the tapped attachment's index in the conversation list.
                    // With no images in the conversation, it does not open.
                    config.setNowThumbnailIndex(images.indexOf(attachment));
                    config.setOriginImageList(imageItemViews);
                    config.setMessageIdlist(messageIdList);
                    transferee.apply(config).show();
                }
            }

            @Override
            public void onGifClick(Attachment attachment) {
                Bundle bundle = new Bundle();
                bundle.putInt("messageId", Integer.valueOf(attachment.getMessageId()));
                ActivityUtil.showActivity(ChatActivity.this, GifBrowser.class, bundle);
            }
        };
    }

    /**
     * Opens the gallery in multi-select mode with up to 9 images and original quality on, under
     * request 1002.
     */
    @NeedsPermission({Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE})
    public void selectImageFromLocal() {
        ImagePicker.getInstance().setOriginal(false);
        ImagePicker.getInstance().setCrop(false);
        ImagePicker.getInstance().setOriginal(true);
        ImagePicker.getInstance().setSelectLimit(9);
        ImagePicker.getInstance().setMultiMode(true);
        ImagePicker.getInstance().chooseLocalPicture(ChatActivity.this, 1002);
    }

    /**
     * Takes one photo under request 1001 after clearing earlier selections. The flags set first
     * are restored when that request returns.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void selectImageFromCamera() {
        Cache.addConstant(ChatActivity.this, "push_state", "true");
        Cache.addConstant(ChatActivity.this, "update_state", "off");
        ImagePicker.getInstance().setOriginal(false);
        ImagePicker.getInstance().setCrop(false);
        ImagePicker.getInstance().setSelectLimit(1);
        ImagePicker.getInstance().setOriginal(true);
        ImagePicker.getInstance().clearSelectedImages();
        ImagePicker.getInstance().setMultiMode(false);
        ImagePicker.getInstance().takePicture(ChatActivity.this, 1001);
    }

    @NeedsPermission({Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void enableRecordButton() {
        chatInputBox.getmBtnSpeak().enableRecord();
    }

    /**
     * Each never-ask handler explains which permission is missing and offers to open the app's
     * settings page.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void cameraPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取相机权限和读写手机存储权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限和读写手机存储权限");
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void storagePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取访问存储空间权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启读写手机存储权限");
    }

    /**
     * phone arrives already prefixed with "tel:" from showPhoneOperationDialog.
     */
    @NeedsPermission({Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void callPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
        startActivity(intent);
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    void recordAudioPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取麦克风权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启麦克风权限");
    }

    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void callPhonePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取拨打电话权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启电话权限");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChatActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Confirming opens the system details page for this app, where permissions can be changed.
     */
    void showNeverAskDialog(String content) {
        new MaterialDialog.Builder(this)
                .title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(content)
                .positiveText("授权")
                .negativeText("取消")
                .negativeColorRes(R.color.active)
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        })
                .build()
                .show();
    }

    /**
     * Maps the tapped label to an action. The save-to-contacts item reopens this dialog with the
     * new-contact and existing-contact choices. Any other label, such as cancel, maps to -1 and
     * does nothing.
     */
    void showPhoneOperationDialog(final Activity context, final String phone, final String[] items, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int type = -1;
                        switch (items[i]) {
                            case "呼叫":
                                type = 0;
                                break;
                            case "复制":
                                type = 1;
                                break;
                            case "保存到通讯录":
                                type = 2;
                                break;
                            case "创建新的联系人":
                                type = 3;
                                break;
                            case "添加到现有联系人":
                                type = 4;
                                break;
                        }
                        switch (type) {
                            case 0:
                                ChatActivityPermissionsDispatcher.callPhoneWithPermissionCheck(ChatActivity.this, "tel:" + phone);
                                break;
                            case 1:
                                SystemTool.putTextDataIntoClipboard(phone, "msgText_" + name, context);
                                ActivityUtil.showToast("已经复制到剪贴板");
                                break;
                            case 2:
                                String[] items = {"创建新的联系人", "添加到现有联系人", "取消"};
                                showPhoneOperationDialog(context, phone, items, name);
                                break;
                            case 3:
                                ActivityUtil.newContact(context, name, phone);
                                break;
                            case 4:
                                ActivityUtil.existingContact(context, name, phone);
                                break;
                        }
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Shows the voice-mode banner on each 1-second tick and hides it when the 3 seconds end; it is
     * started or cancelled in onVoiceTextClick.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(3000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            include_chat_voice_mode.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            include_chat_voice_mode.setVisibility(View.GONE);
        }
    };


    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
    }

    /**
     * Row-level click callbacks, implemented by getOnChatItemClickListener and called from the
     * adapter click handlers and onActivityResult.
     */
    public interface OnChatItemClickListener {
        void onMessageLongClick(Message message);

        void onVoiceTextClick(String url, Message message, TextView tv_message_voice);

        void onAvatarClick(Person person);

        void onAvatarLongClick(Person person, boolean atMention);

        void onRichContentClick(String appId, String url);

        void onErrorStateBtnClick(Message message);

        void onPhotoClick(Message message);

        void onGifClick(Attachment attachment);
    }

    /**
     * Set through ARouter injection in initWidget; it stays null until then.
     */
    UrlOpenService urlOpenService;

}
