/*
 * Shows a work group's past messages in a list, one page at a time, and loads further pages when
 * the user scrolls to the top. It also reacts to taps on avatars, voice clips, pictures, GIFs and
 * rich-content cards. initData reads the group id, name and optional search text from the
 * launching intent and builds the adapter. initWidget binds that adapter to the RecyclerView and
 * requests the current page, and onUpFetch advances the shared page counter for each later
 * request. Each page is reversed and inserted at the top of the list. Links in message text are
 * routed by scheme, and phone calls go through a runtime CALL_PHONE permission check.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.common.utils.SystemTool;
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
import com.eltevel.wechat.audio.AudioPlayerManager;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.GifBrowser;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.eltevel.wechat.widget.NoUnderLineClickSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

@RuntimePermissions
public class HistoryWorkGroupConversationActivity extends BaseActivity implements BaseQuickAdapter.UpFetchListener, BaseQuickAdapter.OnItemChildLongClickListener, BaseQuickAdapter.OnItemChildClickListener {

    /**
     * The 1-based index of the page most recently requested. initWidget, onUpFetch, onNewIntent
     * and the error rollback in getHistoryMessages all read or change it.
     */
    private int page = 1;
    @BindView(id = R.id.rv_history_workGroup_messages)
    private RecyclerView recyclerView;
    /**
     * Recreated with an empty list in both initData and onNewIntent. getHistoryMessages inserts
     * each loaded page at position 0.
     */
    private HistoryWorkGroupMessageAdapter historyWorkGroupMessageAdapter;
    private String workGroupName;
    private AudioPlayerManager audioPlayerManager;
    /**
     * Is -1 when the intent carries no id. It is sent as a string to the history request and
     * passed on to the group info screen.
     */
    private long workGroupId;
    /**
     * Is null when the intent has no search text. A non-empty value filters every page request and
     * hides the settings button.
     */
    private String searchText;
    /**
     * Collects every page request so that onDestroy can unsubscribe them all at once.
     */
    private CompositeSubscription mSubscriptions;
    /**
     * Package-private so the ARouter injector can assign it. Rich-content taps depend on it having
     * been injected in initData.
     */
    UrlOpenService urlOpenService;

    /*图片浏览管理器*/
    private Transferee transferee;
    /**
     * Built once in initWidget. onPhotoClick overwrites its image lists before each time the
     * browser is shown.
     */
    private TransferConfig config;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_history_workgroup_conversation);
    }

    /**
     * Routes a tapped link by its scheme prefix: "tel:" opens the phone options dialog, "mailto:"
     * opens an email composer, and http or https go to the /app/openUrl route. Any other scheme is
     * ignored. Each call returns a new listener.
     */
    private NoUnderLineClickSpan.OnUrlClickListener getOnUrlClickListener() {
        return new NoUnderLineClickSpan.OnUrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                if (url.startsWith("tel:")) {
                    // Takes the text between the first and second colons; for example, "tel:12345"
                    // gives "12345".
                    String phoneNum = url.split(":")[1];
                    String[] options = new String[]{"呼叫", "复制", "保存到通讯录", "取消"};
                    // Passes a null message body, so a later copy action builds the clip label
                    // "msgText_null".
                    showPhoneOperationDialog(HistoryWorkGroupConversationActivity.this, phoneNum, options, null);
                } else if (url.startsWith("mailto:")) {
                    String emailAddr = url.split(":")[1];
                    ActivityUtil.sendEmail(HistoryWorkGroupConversationActivity.this, emailAddr, "", "", null);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Sends the full URL through the ARouter route with operational set to true.
                    ARouter.getInstance().build("/app/openUrl")
                            .withString("rootUrl", url).withBoolean("operational", true)
                            .navigation();
                }
            }
        };
    }

    /**
     * Reuses this activity for a new launch. It resets paging, rereads the extras and swaps in a
     * fresh adapter, then lets initWidget rebind the list and load the first page again. The
     * intent must carry extras, because getExtras() is dereferenced directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Reset before initWidget runs, so the new request starts from page 1 rather than the last
        // page reached.
        page = 1;
        workGroupId = intent.getExtras().getLong("workGroupId", -1);
        workGroupName = intent.getExtras().getString("workGroupName", "工作组");
        searchText = intent.getExtras().getString("searchText", null);
        // A new adapter drops the rows of the previous group before initWidget binds it to the
        // same RecyclerView.
        historyWorkGroupMessageAdapter = new HistoryWorkGroupMessageAdapter(new ArrayList<>(), getOnUrlClickListener());

        initWidget();

    }

    @Override
    protected void initData() {
        super.initData();

        // If a key is absent, the id falls back to -1 and the name falls back to a fixed group
        // label.
        workGroupId = getIntent().getExtras().getLong("workGroupId", -1);
        workGroupName = getIntent().getExtras().getString("workGroupName", "工作组");
        searchText = getIntent().getExtras().getString("searchText", null);
        historyWorkGroupMessageAdapter = new HistoryWorkGroupMessageAdapter(new ArrayList<>(), getOnUrlClickListener());
        mSubscriptions = new CompositeSubscription();

        // Assigns urlOpenService through ARouter's injector for this class.
        ARouter.getInstance().inject(this);

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("历史群组消息");
        // Search results get no settings icon. When the icon is shown, its click is handled in
        // onClick.
        if (TextUtils.isEmpty(searchText)) {
            setRightIcon(R.drawable.group_msg_setting);
        } else {
            hideRightButton();
        }
        // A shared player, which onPause stops.
        audioPlayerManager = AudioPlayerManager.getInstance();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Makes the adapter call onUpFetch when the list reaches its top, so each further page is
        // requested from there.
        historyWorkGroupMessageAdapter.setUpFetchEnable(true);
        historyWorkGroupMessageAdapter.setUpFetchListener(this);
        historyWorkGroupMessageAdapter.setOnItemChildLongClickListener(this);
        historyWorkGroupMessageAdapter.setOnItemChildClickListener(this);
        // Requires recyclerView to be bound already through @BindView.
        historyWorkGroupMessageAdapter.bindToRecyclerView(recyclerView);

        transferee = Transferee.getDefault(this);
        // These settings do not depend on the images. onPhotoClick fills in the image lists for
        // each tap.
        config = TransferConfig.build()
                .setMissPlaceHolder(R.drawable.load_error_image)
                .setErrorPlaceHolder(R.drawable.load_error_image)
                .setOriginIndicator(new OriginLoadIndicator())
                .setProgressIndicator(new ProgressIndicator())
                .setIndexIndicator(new NumberIndexIndicator())
                .setJustLoadHitImage(true)
                .setImageLoader(ImageLoaderUtil.getInstance())
                .create();
        // Uses a page size of 20, the same size onUpFetch requests.
        getHistoryMessages(page, 20);

    }

    @Override
    public void onUpFetch() {
        page++;
        getHistoryMessages(page, 20);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any voice clip so it does not keep playing once the screen is paused.
        audioPlayerManager.stop();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes pending page requests so their callbacks no longer touch the adapter or
        // progress dialog of a destroyed activity.
        mSubscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.toolbar_right) {
            Bundle bundle = new Bundle();
            // Takes the conversation id from the top row. If the list is empty, or that row has no
            // message, the bundle carries no conversationId.
            if (historyWorkGroupMessageAdapter.getItemCount() > 0) {
                HistoryWorkGroupMessage workGroupMessage = historyWorkGroupMessageAdapter.getItem(0);
                if (workGroupMessage.messageVO != null) {
                    bundle.putString("conversationId", "" + workGroupMessage.messageVO.conversationId);
                }
            }
            bundle.putString("workGroupName", workGroupName);
            bundle.putLong("workGroupId", workGroupId);
            ActivityUtil.showActivity(this, HistoryWorkGroupConversationInfoActivity.class, bundle);
        }
        super.onClick(v);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        HistoryWorkGroupMessage message = historyWorkGroupMessageAdapter.getItem(position);
        switch (view.getId()) {
            case R.id.iv_avatar:
                // Looks up the sender in the local database. Nothing happens if the sender is not
                // stored there.
                Person person = DBManager.getInstance().findById(message.messageVO.senderId, Person.class);
                if (person != null) {
                    getOnChatItemClickListener().onAvatarClick(person);
                }
                break;
            case R.id.tv_message_voice:
                TextView tv_message_voice = (TextView) view;
                MessageVO voiceMessageVO = historyWorkGroupMessageAdapter.getItem(position).messageVO;

                // Returns early if the row has no message or no attachment list. Only the first
                // attachment is played.
                if (voiceMessageVO == null || voiceMessageVO.attachments == null)
                    return;

                AttachmentVO attachmentVO = voiceMessageVO.attachments.get(0);
                String id = Cache.getConstant(this, "userId");
                // Downloads into a voice cache directory chosen by the userId stored in Cache. If
                // the download fails, nothing is played.
                Api.downloadFile(this, attachmentVO.url, ImageLoaderUtil.getInstance().getVoiceCacheDir(id))
                        .subscribe(new ResultObserver<File>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            protected void onError(ApiException ex) {

                            }

                            @Override
                            public void onNext(File file) {
                                // Tags the view with the message id before handing it to the
                                // player.
                                tv_message_voice.setTag(voiceMessageVO.messageId);

                                getOnChatItemClickListener().onVoiceTextClick(file.getAbsolutePath(), voiceMessageVO, tv_message_voice);
                            }
                        });
                break;
            case R.id.iv_picture:
                getOnChatItemClickListener().onPhotoClick(position);
                break;
            case R.id.giv_picture:
                getOnChatItemClickListener().onGifClick(position);
                break;
            case R.id.rl_rich_content:
                // Stays empty if no matching attachment is found, and is then passed on as an
                // empty URL.
                String url = "";
                // Type "107" uses the last attachment of type "4" and appends the stored netdisk
                // token, so url U with token T becomes U?token=T. Type "105" uses the last
                // attachment of type "3".
                if (message.messageVO.type.equals("107")) {

                    for (AttachmentVO attachmentVO1 : message.messageVO.attachments) {
                        if (TextUtils.equals("4", attachmentVO1.type)) {
                            String token = Cache.getConstant(this, "netdiskToken", "");
                            url = attachmentVO1.url + "?token=" + token;
                        }
                    }

                } else if (message.messageVO.type.equals("105")) {
                    for (AttachmentVO attachmentVO1 : message.messageVO.attachments) {
                        if (TextUtils.equals("3", attachmentVO1.type)) {
                            url = attachmentVO1.url;
                        }
                    }
                }

                // The app id is turned into a string by concatenation before being handed to the
                // rich-content handler.
                getOnChatItemClickListener().onRichContentClick("" + message.messageVO.fromAppId, url);

                break;
        }
    }

    /**
     * Requests one page of the group's history, filtered by searchText when it is set, and shows a
     * progress dialog until the request ends. Results are reversed and inserted at position 0, so
     * each page lands above the rows already shown. The subscription is kept in mSubscriptions for
     * cleanup.
     */
    private void getHistoryMessages(int pageIndex, int pageSize) {
        showProgressDialog("加载中....");
        Subscription subscription = Api.getWorkGroupHistoryMessage(this, pageIndex, pageSize, "" + workGroupId, searchText, null)
                .subscribe(new ResultObserver<PagingResult<MessageVO>>() {
                    @Override
                    protected void onError(final ApiException e) {
                        hideProgressDialog();
                        // Rolls the counter back only if no later request has moved it and it is
                        // past page 1, so the next up-fetch retries the same page. For example, a
                        // failed page 3 request leaves page at 2.
                        if (page == pageIndex && page > 1) {
                            page--;
                        }
                    }

                    @Override
                    public void onCompleted() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(PagingResult<MessageVO> messageVOPagingResult) {
                        List<MessageVO> mData = messageVOPagingResult.array;
                        // An empty or missing page stops further up-fetching. An empty list still
                        // runs through and adds nothing, while a null list returns at once.
                        if (mData == null || mData.isEmpty()) {
                            historyWorkGroupMessageAdapter.setUpFetchEnable(false);
                            if (mData == null) {
                                return;
                            }
                        }
                        // Reverses in place before inserting, so a page [m3, m2, m1] is inserted
                        // as [m1, m2, m3] above the existing rows.
                        Collections.reverse(mData);
                        List<HistoryWorkGroupMessage> historyWorkGroupMessages = new ArrayList<>();
                        for (MessageVO messageVO : mData) {
                            HistoryWorkGroupMessage historyWorkGroupMessage = new HistoryWorkGroupMessage(messageVO);
                            historyWorkGroupMessages.add(historyWorkGroupMessage);
                        }
                        historyWorkGroupMessageAdapter.addData(0, historyWorkGroupMessages);
                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
        return false;
    }

    /**
     * Creates a new listener on each call. Its handlers use this activity's adapter, recyclerView,
     * config, audio player and urlOpenService.
     */
    private OnChatItemClickListener getOnChatItemClickListener() {

        return new OnChatItemClickListener() {
            @Override
            public void onAvatarClick(Person person) {
                // A deleted flag of "1" blocks the profile first, then a visible flag of "0"
                // blocks it. Otherwise PersonInfoActivity opens with the person id.
                if (person.getDeleted().equals("1")) {
                    showToast("该用户已不存在");
                } else if (person.getVisible().equals("0")) {
                    showToast("您无权限查看该成员信息");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("personId", person.getId());
                    ActivityUtil.showActivity(HistoryWorkGroupConversationActivity.this, PersonInfoActivity.class, bundle);
                }
            }

            @Override
            public void onVoiceTextClick(String filePath, MessageVO messageVO, TextView tv_message_voice) {
                String userId = Cache.getConstant(HistoryWorkGroupConversationActivity.this, "userId");

                // The speaker setting defaults to true, so playback uses the speaker until a
                // stored value says otherwise.
                boolean speakerModeOn = Cache.getConstant(HistoryWorkGroupConversationActivity.this, "speakerPhoneOn", true);
                if (!speakerModeOn) {
                    audioPlayerManager.changeToEarpieceModeNoStop();
                } else {
                    audioPlayerManager.changeToSpeakerModeNoStop();
                }

                // Picks the animation by side. getCompoundDrawables returns left, top, right and
                // bottom, so index 2 is the right drawable used for the current user's messages
                // and index 0 is the left drawable used for others.
                boolean isMsgSentByMe = messageVO.senderId.equals(userId);
                audioPlayerManager.play(filePath, (AnimationDrawable) tv_message_voice.getCompoundDrawables()[isMsgSentByMe ? 2 : 0], null);
            }

            @Override
            public void onRichContentClick(String appId, String url) {
                // Relies on urlOpenService having been injected in initData.
                urlOpenService.open(appId, url, null, HistoryWorkGroupConversationActivity.this);
            }

            // Collects every non-GIF picture message (type "103") in list order into parallel
            // lists, then opens the image browser at the tapped picture. Rows that are off screen
            // contribute a null source view, because findViewByPosition returns null for them.
            @Override
            public void onPhotoClick(int position) {
                MessageVO messageVO = historyWorkGroupMessageAdapter.getItem(position).messageVO;

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                List<ImageView> originImages = new ArrayList<>();
                List<String> sourceList = new ArrayList<>();
                List<String> thumbnailUrls = new ArrayList<>();
                List<String> originUrls = new ArrayList<>();
                // Counts only the collected pictures, so it ends up as the tapped picture's index
                // among them. For example, if rows 0, 2 and 5 are pictures and row 5 was tapped,
                // the index is 2.
                int nowThumbnailIndex = 0;
                int index = 0;
                View v = null;
                for (int j = 0; j < historyWorkGroupMessageAdapter.getItemCount(); j++) {
                    MessageVO message = historyWorkGroupMessageAdapter.getItem(j).messageVO;

                    if (message != null && TextUtils.equals("103", message.type)
                            && message.attachments != null) {

                        List<AttachmentVO> attachments = message.attachments;

                        AttachmentVO attachment = attachments.isEmpty() ? null : attachments.get(0);
                        if (attachment != null && !PicUtil.isGifImage(attachment.url)) {
                            // The tapped row is matched by messageId.
                            if (messageVO.messageId == message.messageId) {
                                nowThumbnailIndex = index;
                            }
                            if (attachment != null) {
                                if (!PicUtil.isGifImage(attachment.url)) {
                                    thumbnailUrls.add(attachment.url);
                                    sourceList.add(attachment.url);
                                }
                            }
                            originUrls.add(attachment.url);
                            // Adds a null entry when the row is not laid out, so originImages
                            // stays aligned with the URL lists by index.
                            v = layoutManager.findViewByPosition(j);
                            if (v != null) {
                                originImages.add((ImageView) v.findViewById(R.id.iv_picture));
                            } else {
                                originImages.add(null);
                            }
                            index++;
                        }
                    }
                }

                // Nothing is shown if the list holds no non-GIF pictures.
                if (sourceList.isEmpty()) {
                    return;
                }

                // All five lists share one index per picture, and nowThumbnailIndex points into
                // them.
                config.setThumbnailImageList(thumbnailUrls);
                config.setSourceImageList(sourceList);
                config.setNowThumbnailIndex(nowThumbnailIndex);
                config.setOriginImageList(originImages);
                config.setOriginImageUrlList(originUrls);

                transferee.apply(config).show();
            }

            @Override
            public void onGifClick(int position) {
                HistoryWorkGroupMessage msg = historyWorkGroupMessageAdapter.getItem(position);
                if (msg != null && msg.messageVO != null && msg.messageVO.attachments != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("gifUrl", msg.messageVO.attachments.get(0).url);
                    ActivityUtil.showActivity(HistoryWorkGroupConversationActivity.this, GifBrowser.class, bundle);
                }
            }
        };
    }

    public void showToast(String text) {

        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

    }

    @NeedsPermission({Manifest.permission.CALL_PHONE})
    void callPhone(String text) {

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(text));
        startActivity(intent);

    }

    /**
     * Actions for taps inside a message row. getOnChatItemClickListener supplies the
     * implementation this activity uses.
     */
    public interface OnChatItemClickListener {
        void onAvatarClick(Person person);

        void onVoiceTextClick(String file, MessageVO messageVO, TextView tv_message_voice);

        void onRichContentClick(String appId, String url);

        void onPhotoClick(int position);

        void onGifClick(int position);
    }

    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void callPhonePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取拨打电话权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启电话权限");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HistoryWorkGroupConversationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * 引导用户前往应用设置开启权限的提示框
     *
     * @param tips
     */
    void showNeverAskDialog(String tips) {
        // The positive button opens this app's own system details page. Touching outside does not
        // close the dialog.
        new MaterialDialog.Builder(this)
                .title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(tips)
                .positiveText("授权")
                .negativeText("取消")
                .negativeColorRes(R.color.active)
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // A package URI built from this app's package name selects its own
                        // settings page.
                        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(localIntent);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }

    /**
     * Shows phoneOperations as a tappable list and maps the tapped label to an action by its exact
     * text, so labels must match the case strings. The save-to-contacts label reopens this dialog
     * with the new-contact, existing-contact and cancel labels, carrying the number and body
     * along. The cancel label, or any label not listed, leaves operationType at -1 and does
     * nothing.
     */
    void showPhoneOperationDialog(Activity activity, String phoneNumber, String[] phoneOperations, String msgBody) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setItems(phoneOperations, new DialogInterface.OnClickListener() {

                    // 控制对话框内部每一项的点击动作
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the index of the tapped row in phoneOperations.
                        String operation = phoneOperations[which];
                        String phone = phoneNumber;
                        String msg = msgBody;

                        // A value of -1 means no action.
                        int operationType = -1;
                        switch (operation) {
                            case "呼叫":
                                operationType = 0;
                                break;
                            case "复制":
                                operationType = 1;
                                break;
                            case "保存到通讯录":
                                operationType = 2;
                                break;
                            case "创建新的联系人":
                                // 保存到通讯录 -> 创建新的联系人
                                operationType = 3;
                                break;
                            case "添加到现有联系人":
                                // 保存到通讯录 -> 添加到现有联系人
                                operationType = 4;
                                break;
                            case "取消":
                                break;
                        }

                        switch (operationType) {
                            case 0:
                                // Goes through the dispatcher so the CALL_PHONE permission is
                                // requested, if needed, before callPhone runs.
                                HistoryWorkGroupConversationActivityPermissionsDispatcher.callPhoneWithPermissionCheck(HistoryWorkGroupConversationActivity.this, "tel:" + phone);
                                break;
                            case 1:
                                // The clip label is built from msgBody, so with the null body from
                                // link taps it becomes "msgText_null".
                                SystemTool.putTextDataIntoClipboard(phone, "msgText" + "_" + msg, activity);
                                ActivityUtil.showToast("已经复制到剪贴板");
                                break;
                            case 2:
                                String[] options = new String[]{"创建新的联系人", "添加到现有联系人", "取消"};
                                // Opens a second dialog of the same kind with the contact
                                // sub-options.
                                showPhoneOperationDialog(activity, phone, options, msg);
                                break;
                            case 3:
                                // 保存到通讯录 -> 创建新的联系人
                                ActivityUtil.newContact(activity, msg, phone);
                                break;
                            case 4:
                                // 保存到通讯录 -> 添加到现有联系人
                                ActivityUtil.existingContact(activity, msg, phone);
                                break;
                        }
                    }

                });
        builder.create();
        builder.show();
    }

}
