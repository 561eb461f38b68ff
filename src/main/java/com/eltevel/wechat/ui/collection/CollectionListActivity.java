/*
 * Shows the user's saved collection items in a searchable, swipeable list and lets them forward,
 * delete, play, view or send each one. CollectionPresenter loads and changes the data and reports
 * back through the CollectionContract.View methods, which switch the MultiStateView and refill
 * CollectionListAdapter. Forwarding takes two steps. A swipe or an image long-press stores the
 * chosen item or message id in fields and opens a picker for a result, and onActivityResult reads
 * those fields back to call the presenter. When the activity is started with a conversationId
 * extra, tapping a row sends that item to the conversation, and child clicks are ignored.
 */
package com.eltevel.wechat.ui.collection;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.SystemTool;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.imagebrowser.style.index.CircleIndexIndicator;
import com.eltevel.imagebrowser.style.progress.ProgressIndicator;
import com.eltevel.imagebrowser.transfer.TransferConfig;
import com.eltevel.imagebrowser.transfer.Transferee;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.audio.AudioPlayerManager;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.GifBrowser;
import com.eltevel.wechat.ui.netdisk.NetDiskFileListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.PicUtil;
import com.eltevel.wechat.widget.NoUnderLineClickSpan;
import com.kennyc.view.MultiStateView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes PermissionsDispatcher generate CollectionListActivityPermissionsDispatcher,
 * which callPhone, callPhonePermissionNeverAsk and onRequestPermissionsResult depend on.
 */
@RuntimePermissions
public class CollectionListActivity extends BaseActivity implements
        SwipeMenuItemClickListener, CollectionContract.View, SearchView.OnQueryTextListener,
        BaseQuickAdapter.OnItemChildClickListener, SwipeItemClickListener, Transferee.OnTransfereeLongClickListener {
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    @BindView(id = R.id.rcv_collections)
    private SwipeMenuRecyclerView rcv_collections;

    @BindView(id = R.id.searchView)
    private SearchView searchView;

    private CollectionListAdapter collectionListAdapter;
    private CollectionPresenter collectionPresenter;
    /**
     * Holds the item picked with the swipe forward button, kept until onActivityResult decides
     * what to share or relay; a long-press forward in the image viewer resets it to null so the
     * message id is used instead.
     */
    private CollectionItem selectedCollectionItem = null;
    /**
     * Holds the message id of the image long-pressed in the viewer, with -1 meaning none;
     * onActivityResult reads it for relays when no swiped item is set and for every net disk save.
     */
    private int selectedCollectionMessageId = -1;
    private AudioPlayerManager audioPlayerManager;
    /**
     * Package-private so the generated injector can assign it directly; it stays null until
     * initData calls ARouter inject, and row taps on file or link messages dereference it.
     */
    @Autowired
    UrlOpenService urlOpenService;
    /**
     * A non-null value switches the screen into send mode: row taps offer to send the item to this
     * conversation, and onItemChildClick returns early.
     */
    private String conversationId;
    private Transferee transferee;
    /**
     * Built once in initData; onItemChildClick overwrites its image and id lists on each image tap
     * before showing the viewer.
     */
    private TransferConfig config;
    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_collections);
    }

    /**
     * Routes links tapped inside list text by scheme, and ignores any other scheme. For example,
     * "tel:12345" splits on ":" into ["tel", "12345"], so phoneNumber is "12345".
     */
    private NoUnderLineClickSpan.OnUrlClickListener getOnUrlClickListener() {
        return new NoUnderLineClickSpan.OnUrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                if (url.startsWith("tel:")) {
                    String phoneNumber = url.split(":")[1];
                    // showPhoneOperationDialog maps the tapped label back to an action by
                    // comparing text, so these strings must match its case labels exactly.
                    String[] collectionTypeNames = new String[]{"呼叫", "复制", "保存到通讯录", "取消"};
                    showPhoneOperationDialog(CollectionListActivity.this, phoneNumber, collectionTypeNames, null);
                } else if (url.startsWith("mailto:")) {
                    // Only the text between the first and second colon is used as the address.
                    String email = url.split(":")[1];
                    ActivityUtil.sendEmail(CollectionListActivity.this, email, "", "", null);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Web links go to the /app/openUrl route with the full original URL, scheme
                    // included.
                    ARouter.getInstance().build("/app/openUrl")
                            .withString("rootUrl", url)
                            .withBoolean("operational", true)
                            .navigation();
                }
            }
        };
    }

    @Override
    protected void initData() {
        super.initData();

        // The adapter starts with an empty list, and showData later replaces it with the
        // presenter's results.
        collectionListAdapter = new CollectionListAdapter(this, new ArrayList<>(), getOnUrlClickListener());
        collectionPresenter = new CollectionPresenter(this);

        // The value is null when the intent has no extras or no such key, which leaves the screen
        // in normal browse mode.
        conversationId = getIntent().getExtras() != null ?
                getIntent().getExtras().getString("conversationId", null) : null;

        // This must run before any row tap reaches urlOpenService in onItemClick.
        ARouter.getInstance().inject(this);

        // The order of these labels defines the clickItemPosition values in onLongClick: 0
        // forwards, 1 saves to the gallery and 2 saves to the net disk.
        List<String> items = new ArrayList<>();
        items.add("转发");
        items.add("存入相册");
        items.add("存入网盘");
        transferee = Transferee.getDefault(this);
        // Registering this activity as the long-click listener routes the viewer's operation picks
        // to onLongClick.
        config = TransferConfig.build()
                .setProgressIndicator(new ProgressIndicator())
                .setIndexIndicator(new CircleIndexIndicator())
                .setJustLoadHitImage(true)
                .setOnLongClcikListener(this)
                .setImageOperationList(items)
                .setImageLoader(ImageLoaderUtil.getInstance())
                .create();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Applies the stored audio output choice to the shared player instance, defaulting to
        // speaker when nothing is cached.
        audioPlayerManager = AudioPlayerManager.getInstance();
        boolean isSpeaker = Cache.getConstant(this, "speakerPhoneOn", true);
        if (!isSpeaker)
            audioPlayerManager.changeToEarpieceModeNoStop();
        else audioPlayerManager.changeToSpeakerModeNoStop();
        // Reflection reaches SearchView's private mSearchPlate view to remove its background. If
        // the field is missing or inaccessible, the exception is only printed and the default
        // background stays.
        try {
            Class<?> barClass = searchView.getClass();
            Field mSearchPlate = barClass.getDeclaredField("mSearchPlate");
            mSearchPlate.setAccessible(true);
            View mSearchPlateView = (View) mSearchPlate.get(searchView);
            mSearchPlateView.setBackgroundResource(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The search field stays expanded and cannot collapse to an icon, but it starts without
        // focus.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setQueryHint("搜索");
        searchView.setOnQueryTextListener(this);

        // 获取搜索的文本控件
        SearchView.SearchAutoComplete search_text = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        search_text.setTextSize(16F);

        rcv_collections.setLayoutManager(new LinearLayoutManager(this));
        // Rows are separated by a 12dp divider in the bg colour.
        rcv_collections.addItemDecoration(new DividerDecoration(
                this,
                DividerItemDecoration.VERTICAL,
                DensityUtils.dip2px(this, 12),
                R.color.bg, false));
        // Child taps on the voice, image and gif views go to onItemChildClick.
        collectionListAdapter.setOnItemChildClickListener(this);
        // Every row gets the same two right-side buttons, forward first and delete second.
        // onItemClick(SwipeMenuBridge) relies on this order, treating menu position 0 as forward
        // and any other position as delete.
        SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
                SwipeMenuItem refreshItem = new SwipeMenuItem(CollectionListActivity.this)
                        .setWidth(DensityUtils.dip2px(CollectionListActivity.this, 64))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setImage(R.drawable.collection_forward)
                        .setBackground(R.color.bg);
                rightMenu.addMenuItem(refreshItem);
                SwipeMenuItem removeChatItem = new SwipeMenuItem(CollectionListActivity.this)
                        .setWidth(DensityUtils.dip2px(CollectionListActivity.this, 64))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setImage(R.drawable.collection_delete)
                        .setBackground(R.color.bg);
                rightMenu.addMenuItem(removeChatItem);
            }
        };
        // Item animations are disabled, so removes and refreshes redraw without animating.
        rcv_collections.setItemAnimator(null);
        rcv_collections.setSwipeMenuCreator(mSwipeMenuCreator);
        rcv_collections.setSwipeMenuItemClickListener(this);
        rcv_collections.setSwipeItemClickListener(this);
        // The swipe menu creator has to be set before the adapter.
        rcv_collections.setAdapter(collectionListAdapter);

        // Called after the list, adapter and listeners are configured, so whatever the presenter
        // delivers lands in a fully set-up list.
        collectionPresenter.subscribe();
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showData(List<CollectionItem> collectionItems) {
        // Switches to the content state before swapping the data, and does this even when the list
        // is empty.
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        collectionListAdapter.setNewData(collectionItems);
    }

    @Override
    public void removeData(CollectionItem collectionItem) {
        // The item is found with CollectionItem's equals. An item that is no longer in the adapter
        // gives -1 and nothing is removed.
        int index = collectionListAdapter.getData().indexOf(collectionItem);
        if (index != -1) {
            collectionListAdapter.remove(index);
        }
    }

    @Override
    public void showLoadingView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
    }

    @Override
    public void showEmptyView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
    }

    @Override
    public void showErrorView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    @Override
    public void onItemClick(SwipeMenuBridge menuBridge) {
        // The swipe menu closes before the action runs; the adapter position identifies the row
        // and the menu position identifies the button.
        menuBridge.closeMenu();
        int adapterPosition = menuBridge.getAdapterPosition();
        final CollectionItem item = collectionListAdapter.getItem(adapterPosition);
        int direction = menuBridge.getPosition();
        if (direction == 0) {
            Bundle bundle = new Bundle();
            // URL items open the picker in share-URL mode, and other items open it in relay mode.
            // A message of type "201" gets a toast and no picker, and playback is stopped before a
            // relay picker opens.
            if (item.getItemType() == CollectionItem.TYPE_URL) {
                bundle.putInt("pickType", Constant.pickType.CONVERSATION_SHARE_URL);
                ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_SHARE_URL, bundle);
            } else {
                if (!item.message.getType().equals("201")) {
                    audioPlayerManager.stop();
                    bundle.putInt("pickType", Constant.pickType.CONVERSATION_RELAY_MESSAGE);
                    ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_RELAY_MESSAGE, bundle);
                } else {
                    showToast("已被撤回的消息不能转发");
                }
            }
            // The item is stored even when no picker opened, and onActivityResult reads it when a
            // result arrives.
            selectedCollectionItem = item;
        } else {
            // Deletion is left to the presenter, which updates the list through removeData.
            collectionPresenter.deleteCollection(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change reloads the list with the current text as the query. Empty text also
        // drops focus, and returning false leaves default handling to SearchView.
        collectionPresenter.loadCollectionList(newText);
        if (TextUtils.isEmpty(newText)) {
            searchView.clearFocus();
        }
        return false;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View itemView, int position) {
        // In send mode (conversationId set), child taps are ignored entirely.
        if (!TextUtils.equals(conversationId, null))
            return;
        
        Message message = collectionListAdapter.getItem(position).message;
        switch (itemView.getId()) {
            case R.id.tv_item_voice:
                // If the local file is present the voice plays at once. Otherwise it downloads
                // into the user's voice cache directory and stores the new path on the attachment
                // in the database, so later taps play locally. The TextView's left compound
                // drawable (index 0) is the animation handed to the player.
                Attachment attachment = SQLs.getVoiceAttachment(message.getId());

                if (TextUtils.isEmpty(attachment.getLocalPath()) ||
                        !new File(attachment.getLocalPath()).exists()) {
                    String userId = Cache.getConstant(this, "userId");
                    Api.downloadFile(this,attachment.getUrl(),
                            ImageLoaderUtil.getInstance().getVoiceCacheDir(userId)).subscribe(new ResultObserver<File>() {
                        @Override
                        public void onNext(File file) {
                            attachment.setLocalPath(file.getAbsolutePath());
                            DBManager.getInstance().update(attachment);
                            audioPlayerManager.play(attachment.getLocalPath(),
                                    (AnimationDrawable)((TextView)itemView
                                            ).getCompoundDrawables()[0], null);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        protected void onError(ApiException e) {

                        }
                    });
                } else {
                    audioPlayerManager.play(attachment.getLocalPath(),
                            (AnimationDrawable)((TextView) itemView
                            ).getCompoundDrawables()[0], null);
                }
                break;
            case R.id.iv_item_image:
                Attachment image = SQLs.getImageAttachment(message.getId());

                // The viewer gets one-element lists, so thumbnail index 0 is the tapped image.
                // messageIdList carries its message id to onLongClick.
                List<ImageView> originImgList = new ArrayList<>();
                List<String> imgList = new ArrayList<>();
                List<Integer> messageIdList = new ArrayList<>();
                originImgList.add((ImageView) itemView);
                imgList.add(image.getUrl());
                messageIdList.add(message.getId());
                config.setSourceImageList(imgList);
                config.setThumbnailImageList(imgList);
                config.setNowThumbnailIndex(0);
                config.setOriginImageList(originImgList);
                config.setMessageIdlist(messageIdList);
                transferee.apply(config).show();
                break;
            case R.id.giv_item_image:
                // GIF messages open in GifBrowser by message id, with isRemoteCollect set to true.
                Bundle bundle = new Bundle();
                bundle.putInt("messageId", message.getId());
                bundle.putBoolean("isRemoteCollect", true);
                ActivityUtil.showActivity(this, GifBrowser.class, bundle);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled, and every result still reaches
        // super afterwards.
        if (null != data && resultCode == RESULT_OK) {
            // A URL share sends the swiped item's url to the picked conversations; an empty or
            // missing selection does nothing.
            if (requestCode == Constant.pickType.CONVERSATION_SHARE_URL) {
                List<Conversation> conversations = data.getExtras().getParcelableArrayList("selectedConversations");
                if (conversations == null || conversations.isEmpty())
                    return;
                else collectionPresenter.shareUrl(conversations, selectedCollectionItem.url, true);
            } else {
                Message message = null;
                // A relay prefers the swiped item's message and otherwise loads the long-pressed
                // message by id; if neither is set, message stays null when passed on.
                if (requestCode == Constant.pickType.CONVERSATION_RELAY_MESSAGE) {
                    List<Conversation> conversations = data.getExtras().getParcelableArrayList("selectedConversations");
                    if (conversations == null || conversations.isEmpty())
                        return;
                    if (selectedCollectionItem != null) {
                        message = selectedCollectionItem.message;
                    }
                    else if (selectedCollectionMessageId != -1){
                        message = DBManager.getInstance().findById(selectedCollectionMessageId, Message.class);
                    }
                    collectionPresenter.relayMessage(conversations, message, true);
                } else if (requestCode == Constant.pickType.NETDISK_FILE_SAVE) {
                    if (selectedCollectionMessageId != -1){
                        message = DBManager.getInstance().findById(selectedCollectionMessageId, Message.class);
                    }
                    long fid = data.getExtras().getLong("fid");
                    String token = Cache.getConstant(this, "netdiskToken");
                    collectionPresenter.saveImageToNetDisk(token, fid, message);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests still in flight when the screen goes away.
        collectionPresenter.unSubscribe();
        // Stops playback so audio does not continue after the screen is gone, and clears the
        // selection state.
        audioPlayerManager.stop();
        selectedCollectionItem = null;
        conversationId = null;
    }

    /**
     * Returns the search box's current query text as a String.
     */
    public String getSearchText() {
        return searchView.getQuery().toString();
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Send mode: the target conversation is loaded before the dialog, and on confirm the URL
        // is shared or the message relayed to just that one conversation. Type "201" messages get
        // a toast and are not sent.
        if (conversationId != null) {
            final List<Conversation> selectedConversations = new ArrayList<>();
            selectedConversations.add(DBManager.getInstance().findById(conversationId, Conversation.class));
            CollectionItem collectionItem = collectionListAdapter.getItem(position);
            new MaterialDialog.Builder(this)
                    .content("是否要发送这条收藏记录？")
                    .canceledOnTouchOutside(false)
                    .negativeText(R.string.cancel)
                    .negativeColorRes(R.color.active)
                    .positiveText(R.string.confirm)
                    .positiveColorRes(R.color.active)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (collectionItem.getItemType() == CollectionItem.TYPE_URL) {
                                collectionPresenter.shareUrl(selectedConversations, collectionItem.url, false);
                            }
                            else if (!collectionItem.message.getType().equals("201")) {
                                audioPlayerManager.stop();
                                collectionPresenter.relayMessage(selectedConversations, collectionItem.message, false);
                            }
                            else
                                showToast("已被撤回的消息不能发送");
                        }
                    })
                    .build()
                    .show();
        }
        else if (collectionListAdapter.getItem(position).getItemType() == CollectionItem.TYPE_RICH_TEXT) {
            Message message = collectionListAdapter.getItem(position).message;
            if (TextUtils.equals("105", message.getType())
                    || TextUtils.equals("107", message.getType())) {
                String url = "";
                if (message.getType().equals("107")) {
                    Attachment fileAttachment = SQLs.getFileAttachment(message.getId());
                    String token = Cache.getConstant(this, "netdiskToken", "");
                    url = fileAttachment.getUrl() + "?token=" + token;
                } else if (message.getType().equals("105")) {
                    // Type "105" uses the link attachment URL unchanged.
                    Attachment linkAttachment = SQLs.getLinkAttachment(message.getId());
                    url = linkAttachment.getUrl();
                }

                // String concatenation turns the sender app id into a String for the open service.
                urlOpenService.open("" + message.getFromAppId(), url, null, CollectionListActivity.this);
            }

        }
    }

    @Override
    public void onLongClick(int messageId, int clickItemPosition) {
        // A message id of -1 is ignored. Otherwise it is stored first so that onActivityResult can
        // use it after a picker returns.
        if (messageId != -1) {
            selectedCollectionMessageId = messageId;
            switch (clickItemPosition) {
                case 0:
                    // The viewer is dismissed before the conversation picker opens.
                    transferee.dismiss();
                    // forward the long-pressed image, not an item chosen earlier by swiping
                    selectedCollectionItem = null;
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("pickType", Constant.pickType.CONVERSATION_RELAY_MESSAGE);
                    ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_RELAY_MESSAGE, bundle1);
                    break;
                case 1:
                    // The image is read from the attachment's local path as a file URI and decoded
                    // synchronously, then written to the gallery.
                    Attachment attachment = SQLs.getImageAttachment(messageId);
                    PicUtil.saveImageToGallery(this, ImageLoader.getInstance().loadImageSync("file://" + attachment.getLocalPath()));
                    break;
                case 2:
                    // NETDISK_FILE_SAVE is both the screen's type extra and the request code,
                    // which is how onActivityResult recognises the result.
                    transferee.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", Constant.pickType.NETDISK_FILE_SAVE);
                    ActivityUtil.showActivity(this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE, bundle);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reached only through the generated callPhoneWithPermissionCheck once CALL_PHONE is granted.
     * The argument is already a full "tel:" URI because showPhoneOperationDialog adds the prefix.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callPhone(String phoneNumber){
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
        startActivity(callIntent);
    }

    /**
     * Runs when the user has denied CALL_PHONE and chosen not to be asked again, so the only way
     * forward is the system settings.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void callPhonePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取拨打电话权限，为了您能正常使用，" +
                "请前往\"设置-应用-权限管理\"中开启电话权限");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        CollectionListActivityPermissionsDispatcher.onRequestPermissionsResult(
                this, requestCode, grantResults);
    }

    /**
     * The positive button opens this app's system details page, identified by package name, where
     * the permission can be enabled.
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
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * The tapped label's text, not its index, decides the action, so the same method serves both
     * the first menu and the contact submenu. For example, "保存到通讯录" maps to 2 and reopens the
     * dialog with the contact labels, where "添加到现有联系人" maps to 4; "取消" and any unknown label map
     * to -1 and only close the dialog.
     */
    void showPhoneOperationDialog(final Activity activity, final String phoneNumber,
                                  final String[] type, final String textContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true)
                .setItems(type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface content, int which) {
                        String select = type[which];
                        int option;
                        switch (select) {
                            case "呼叫":
                                option = 0;
                                break;
                            case "复制":
                                option = 1;
                                break;
                            case "保存到通讯录":
                                option = 2;
                                break;
                            case "创建新的联系人":
                                option = 3;
                                break;
                            case "添加到现有联系人":
                                option = 4;
                                break;
                            default:
                                option = -1;
                                break;
                        }
                        switch (option) {
                            case 0:
                                CollectionListActivityPermissionsDispatcher.
                                        callPhoneWithPermissionCheck(CollectionListActivity.this, "tel:"
                                                + phoneNumber);
                                break;
                            case 1:
                                // The clip label is built by string concatenation, so a null
                                // textContent, as passed from the link listener, gives
                                // "msgText_null".
                                SystemTool.putTextDataIntoClipboard(phoneNumber, "msgText_" + textContent, activity);
                                ActivityUtil.showToast("已经复制到剪贴板");
                                break;
                            case 2:
                                String[] collectionTypeNames = new String[]{"创建新的联系人", "添加到现有联系人", "取消"};
                                showPhoneOperationDialog(activity, phoneNumber, collectionTypeNames, textContent);
                                break;
                            case 3:
                                ActivityUtil.newContact(activity, textContent,
                                        phoneNumber);
                                break;
                            case 4:
                                ActivityUtil.existingContact(activity, textContent,
                                        phoneNumber);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.create();
        // The dialog is cancelable, so tapping outside or pressing back closes it without any
        // action.
        builder.show();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
