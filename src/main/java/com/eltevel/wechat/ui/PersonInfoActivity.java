/*
 * Shows one person's profile, loading the id from the launch intent and rendering from the local
 * database first and then from a server reply merged into that record. The loaded Person is kept
 * in a shared field that nearly every handler reads, so views bound in initWidget must exist by
 * the time the asynchronous load finishes and calls setViewData. From the profile the user can
 * toggle a favorite (server call plus local collection table), open or create a chat, or invite a
 * person who has not installed the app by SMS. Numbers can be called, texted, copied or saved to
 * contacts, the email can be copied or mailed, and the avatar can be opened full size. Every call
 * passes through the generated CALL_PHONE permission dispatcher, and every request subscription is
 * collected so it can be cleared on destroy.
 */
package com.eltevel.wechat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.common.utils.SystemTool;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.CollectionResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.PersonResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.imagebrowser.style.index.CircleIndexIndicator;
import com.eltevel.imagebrowser.style.progress.ProgressIndicator;
import com.eltevel.imagebrowser.transfer.TransferConfig;
import com.eltevel.imagebrowser.transfer.Transferee;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Collection;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;
import com.eltevel.wechat.widget.NoFastClickListener;
import com.eltevel.wechat.widget.TextTopicClickListener;
import com.eltevel.wechat.widget.TopicTextView;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 个人信息
 */
@RuntimePermissions
public class PersonInfoActivity extends BaseActivity {
    /**
     * Intent extra key for the person id; initData reads it through getIntent().getExtras(), so
     * the launching intent must carry an extras bundle holding this key.
     */
    public static final String PERSON_ID = "personId";
    private CharAvatarView iv_avatar;
    private TextView tv_name, tv_Signature, it_position, it_email, it_room, btn_collection;
    private TopicTextView linearDepartment;
    private LinearLayout ll_sendMsg;
    private Button btn_back;
    /**
     * Null until the load's onStart reads the stored record; then replaced by the merged server
     * record in onNext. Handlers and setViewData read it from here.
     */
    private Person person;
    private String personId;
    /**
     * Local favorite record for this person, refreshed by setCollectionView. Null means not
     * favorited, and that is what makes the favorite button add rather than delete.
     */
    private Collection collection = null;
    private TextView personMobilePhone, personWorkPhone, personShortPhone;
    private ImageView iv_workPhoneCall, iv_mobilePhoneCall, iv_shortPhoneCall, iv_mobilePhoneSms, iv_workPhoneSms;
    /**
     * Holds the profile, favorite and conversation requests so onDestroy can cancel all of them
     * together.
     */
    private CompositeSubscription mSubscriptions;
    private Transferee transferee;
    /**
     * Built once in initData; each avatar tap refills its image lists before the viewer is shown.
     */
    private TransferConfig config;

    /**
     * Shared by the three phone number text views. Each view's tag holds its number, or "" when
     * missing, as set in setViewData, and an empty tag makes the tap do nothing.
     */
    private View.OnClickListener phoneOperation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(v.getTag().toString())) return;

            // showPhoneOperationDialog switches on the label text, not the index, so these strings
            // must match its case labels exactly.
            final String[] items = {"呼叫", "复制", "保存到通讯录", "取消"};
            showPhoneOperationDialog(PersonInfoActivity.this, v.getTag().toString(), items, person.getName());
        }
    };

    /**
     * Sets up the subscription container and the image viewer config, then starts the profile load
     * for the id taken from the intent.
     */
    @Override
    protected void initData() {
        super.initData();
        mSubscriptions = new CompositeSubscription();
        transferee = Transferee.getDefault(this);
        config = TransferConfig.build()
                .setMissPlaceHolder(R.drawable.default_avatar_person)
                .setErrorPlaceHolder(R.drawable.default_avatar_person)
                .setProgressIndicator(new ProgressIndicator())
                .setIndexIndicator(new CircleIndexIndicator())
                .setJustLoadHitImage(true)
                .setImageLoader(ImageLoaderUtil.getInstance()).create();//true为只加载，缩略图默认不加载

        personId = getIntent().getExtras().getString(PERSON_ID);
        getPersonInfo(personId);
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_person_info);
        hideToolbar();
    }

    /**
     * Renders the current person into the views and needs person to be non-null. It runs from the
     * load callbacks, after the cached record or the merged server record is in place.
     */
    private void setViewData() {
        // Reads the favorite state from the local table first, so the button and the collection
        // field match the shown person.
        setCollectionView();
        iv_avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(), iv_avatar);
        tv_name.setText(person.getName());
        if (!TextUtils.isEmpty(person.getSignature())) {
            tv_Signature.setText("签名:" + person.getSignature());
        }
        // Sex code "1" puts the male icon and "2" the female icon to the right of the name. Any
        // other value clears the icons, so a reload never leaves an old icon behind.
        if (person.getSex().equals("1")) {
            Drawable nav_up = this.getResources().getDrawable(R.drawable.icon_male);
            tv_name.setCompoundDrawablesWithIntrinsicBounds(null, null, nav_up, null);
        } else if (person.getSex().equals("2")) {
            Drawable nav_up = this.getResources().getDrawable(R.drawable.icon_female);
            tv_name.setCompoundDrawablesWithIntrinsicBounds(null, null, nav_up, null);
        } else {
            tv_name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // Departments come from the local database. When the list is null or empty,
        // linearDepartment is left as it was; otherwise each topic opens a dialog with that
        // organization's full name.
        List<Organize> myOrganizeList = SQLs.getMyOrganizeList(person.getId(), true);
        if (myOrganizeList != null && !myOrganizeList.isEmpty()) {
            linearDepartment.setTextTopicClickListener(new TextTopicClickListener() {
                @Override
                public void onTopicClick(View widget, Organize trd) {
                    ActivityUtil.dialogOrganizeName(PersonInfoActivity.this, ActivityUtil.getOrganizeName(trd));
                }
            });
            linearDepartment.setTopics(myOrganizeList);
        }
        String jobPosition = SQLs.getJobPosition(person.getId(), true);
        it_position.setText(jobPosition);
        it_room.setText(person.getOffice());
        it_email.setText(person.getEmail());
        // The tag is what phoneOperation reads and the text is what the user sees. Both become ""
        // when the number is empty, so tapping a missing number does nothing.
        personMobilePhone.setTag(TextUtils.isEmpty(person.getMobilePhone()) ? "" : person.getMobilePhone());
        personWorkPhone.setTag(TextUtils.isEmpty(person.getWorkPhone()) ? "" : person.getWorkPhone());
        personShortPhone.setTag(TextUtils.isEmpty(person.getShortPhone()) ? "" : person.getShortPhone());
        personMobilePhone.setText(TextUtils.isEmpty(person.getMobilePhone()) ? "" : person.getMobilePhone());
        personWorkPhone.setText(TextUtils.isEmpty(person.getWorkPhone()) ? "" : person.getWorkPhone());
        personShortPhone.setText(TextUtils.isEmpty(person.getShortPhone()) ? "" : person.getShortPhone());
        // Action icons are shown and wired only when the number has non-blank text. A number of "
        // " still lands in the tag and text, and because TextUtils.isEmpty("  ") is false, tapping
        // it opens the operation menu while the icons stay hidden.
        if (person.getMobilePhone() != null && !person.getMobilePhone().trim().equals("")) {
            iv_mobilePhoneCall.setVisibility(View.VISIBLE);
            iv_mobilePhoneSms.setVisibility(View.VISIBLE);
            iv_mobilePhoneCall.setOnClickListener(this);
            iv_mobilePhoneSms.setOnClickListener(this);
        }

        if (person.getWorkPhone() != null && !person.getWorkPhone().trim().equals("")) {
            iv_workPhoneCall.setVisibility(View.VISIBLE);
            iv_workPhoneCall.setOnClickListener(this);
        }

        // iv_workPhoneSms is bound to the short-phone SMS view id in initWidget, so it is shown
        // together with the short-number call icon.
        if (person.getShortPhone() != null && !person.getShortPhone().trim().equals("")) {
            iv_shortPhoneCall.setVisibility(View.VISIBLE);
            iv_workPhoneSms.setVisibility(View.VISIBLE);
            iv_shortPhoneCall.setOnClickListener(this);
            iv_workPhoneSms.setOnClickListener(this);
        }
        // On the user's own profile, whose id matches the cached "userId", the favorite and
        // send-message controls are hidden.
        if (TextUtils.equals(Cache.getConstant(PersonInfoActivity.this, "userId"), person.getId())) {
            btn_collection.setVisibility(View.GONE);
            ll_sendMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views and click handlers. tv_name is bound to the gender view id because
     * setViewData draws the sex icon beside the name text.
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        btn_back = (Button) findViewById(R.id.button_activityBack);
        btn_back.setOnClickListener(this);
        btn_collection = (TextView) findViewById(R.id.button_activityOk);
        btn_collection.setOnClickListener(this);
        iv_avatar = (CharAvatarView) findViewById(R.id.imageView_self_avatar);
        tv_name = (TextView) findViewById(R.id.textView_self_gender);
        tv_Signature = (TextView) findViewById(R.id.textView_self_signature);
        // 查看图片大图
        iv_avatar.setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                if (!TextUtils.isEmpty(person.getAvatarUrl())) {
                    List<ImageView> views = new ArrayList<>();
                    List<String> sourceImageList = new ArrayList<>();
                    ImageView iv = iv_avatar;
                    views.add(iv);

                    sourceImageList.add(person.getAvatarUrl());
                    config.setSourceImageList(sourceImageList);
                    config.setThumbnailImageList(sourceImageList);
                    config.setNowThumbnailIndex(0);
                    config.setOriginImageList(views);
                    transferee.apply(config).show();
                }
            }
        });
        linearDepartment = (TopicTextView) findViewById(R.id.linearDepartment);
        it_position = (TextView) findViewById(R.id.tv_personInfo_position);
        it_room = (TextView) findViewById(R.id.tv_personInfo_roomNumber);
        it_email = (TextView) findViewById(R.id.tv_personInfo_email);
        it_email.setOnClickListener(this);
        personMobilePhone = (TextView) findViewById(R.id.tv_personInfo_mobilePhoneNumContent);
        personWorkPhone = (TextView) findViewById(R.id.tv_personInfo_workPhoneNumContent);
        personShortPhone = (TextView) findViewById(R.id.tv_personInfo_shortPhoneNumContent);
        // All three number views share one listener; the tag tells it which number was tapped.
        personMobilePhone.setOnClickListener(phoneOperation);
        personWorkPhone.setOnClickListener(phoneOperation);
        personShortPhone.setOnClickListener(phoneOperation);
        iv_mobilePhoneCall = (ImageView) findViewById(R.id.iv_personInfo_mobilePhoneCall);
        iv_mobilePhoneSms = (ImageView) findViewById(R.id.iv_personInfo_mobilePhonesms);
        iv_workPhoneCall = (ImageView) findViewById(R.id.iv_personInfo_workPhoneCall);
        iv_workPhoneSms = (ImageView) findViewById(R.id.iv_personInfo_shortPhonesms);
        iv_shortPhoneCall = (ImageView) findViewById(R.id.iv_personInfo_shortPhoneCall);
        ll_sendMsg = (LinearLayout) findViewById(R.id.ll_personInfo_sendMsg);
        ll_sendMsg.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear() unsubscribes every pending request once the activity is destroyed, so a
        // profile load still runs while the activity is only paused.
        mSubscriptions.clear();
    }

    /**
     * Dispatches on view id. super.onClick runs after every branch, including after finish() for
     * the back button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_activityBack:
                finish();
                break;
            case R.id.button_activityOk:
                // Toggles the favorite. With no local record it adds one with type "101", the same
                // type setCollectionView queries; otherwise it deletes the server entry by the
                // local record's id.
                if (collection == null) {
                    addCollection(person.getId(), "101");
                } else {
                    deleteCollection("" + collection.getId());
                }
                break;
            case R.id.ll_personInfo_sendMsg: //会话
                Person p = person;
                if (p != null) {
                    // A hasInstalled value of "0" leads to the invitation dialog; any other value
                    // goes straight to the conversation.
                    if (p.getHasInstalled().equals("0")) { //未安装
                        isHasInstalled(p.getId(), p.getMobilePhone());
                    } else {
                        enterConversation(p.getId());
                    }
                }
                break;
            case R.id.tv_personInfo_email:  //邮箱邮件
                if (!TextUtils.isEmpty(it_email.getText().toString().trim())) {
                    String[] items = {"复制", "发邮件", "取消"};
                    showMessageOperationDialog(this, it_email.getText().toString().trim(), items);
                }
                break;
            // Calls go through the generated dispatcher, which checks CALL_PHONE and then runs
            // callPhone with a "tel:" URI built from the number.
            case R.id.iv_personInfo_mobilePhoneCall://Call
                if (person != null) {
                    PersonInfoActivityPermissionsDispatcher.callPhoneWithPermissionCheck(PersonInfoActivity.this, "tel:" + person.getMobilePhone());
                }
                break;
            case R.id.iv_personInfo_mobilePhonesms: //Send SMS
                ActivityUtil.sendSms(PersonInfoActivity.this, person.getMobilePhone(), "", 0);
                break;
            case R.id.iv_personInfo_workPhoneCall:
                if (person != null) {
                    PersonInfoActivityPermissionsDispatcher.callPhoneWithPermissionCheck(PersonInfoActivity.this, "tel:" + person.getWorkPhone());
                }
                break;
            case R.id.iv_personInfo_shortPhoneCall:
                if (person != null) {
                    PersonInfoActivityPermissionsDispatcher.callPhoneWithPermissionCheck(PersonInfoActivity.this, "tel:" + person.getShortPhone());
                }
                break;
            case R.id.iv_personInfo_shortPhonesms:
                ActivityUtil.sendSms(PersonInfoActivity.this, person.getShortPhone(), "", 0);
                break;
            default:
                break;
        }
        super.onClick(view);
    }

    /**
     * Shows a progress dialog and subscribes to the server request. onStart loads the stored
     * record, onNext merges and saves, and onCompleted or onError hides the dialog and renders.
     */
    private void getPersonInfo(final String personId) {
        showProgressDialog("加载数据中...");
        Subscription getPersonReceptionist = Api.getPersonInfo(this, personId).subscribe(new ResultObserver<PersonResult>() {
            @Override
            public void onStart() {
                super.onStart();
                // Reads the stored record synchronously at subscription. The error path then has
                // something to render offline, and onNext has the local deleted flag and lut to
                // carry over.
                person = DBManager.getInstance().findById(personId, Person.class);
            }

            @Override
            protected void onError(ApiException e) {
                hideProgressDialog();
                // On failure the cached record is shown if one exists. With neither a cached
                // record nor a reply, nothing is rendered and the views stay empty.
                if (person != null) {
                    setViewData();
                }
            }

            @Override
            public void onCompleted() {
                hideProgressDialog();
                // Renders whatever person holds at completion, normally the merged record saved in
                // onNext.
                setViewData();
            }

            @Override
            public void onNext(PersonResult result) {
                // The deleted flag and lut are not in the server reply, so they are carried over
                // from the locally stored record that onStart loaded. onStart must therefore run
                // before onNext, and the stored record is then overwritten with the merged one.
                // A person with no stored record counts as not deleted, with lut 0.
                person = new Person(result.id + "",
                        result.name,
                        result.avatarURL,
                        result.character != null ? result.character : "",
                        result.number,
                        result.sex,
                        result.email,
                        result.cellPhone,
                        result.officePhone,
                        result.shortPhone,
                        result.job,
                        result.intro,
                        person != null ? person.getDeleted() : "0",
                        result.hasInstalled,
                        person != null ? person.getLut() : 0,
                        result.visible,
                        result.office,
                        result.isSilent);

                // Writes the merged record back so the next onStart, here or elsewhere, starts
                // from the fresh data.
                DBManager.getInstance().update(person);
            }
        });

        mSubscriptions.add(getPersonReceptionist);
    }

    /**
     * Deletes the favorite on the server. onNext removes the local record, and onCompleted, which
     * follows it, re-reads the table, so the button switches back and collection becomes null.
     */
    private void deleteCollection(final String collectionId) {
        Subscription deleteCollectionObservable = Api.deleteCollection(this, collectionId).subscribe(new ResultObserver<Result>() {

            @Override
            protected void onError(ApiException e) {
                // On failure the local record is kept, so the button still shows favorited.
                Toast.makeText(PersonInfoActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                setCollectionView();
            }

            @Override
            public void onNext(Result vo) {
                SQLs.deleteCollection(collectionId);
                ActivityUtil.showToast("已取消收藏");
            }
        });
        mSubscriptions.add(deleteCollectionObservable);
    }

    /**
     * Adds the favorite on the server, then runs data sync "11" instead of inserting locally. The
     * button refreshes only after the sync reports success, so it shows the record that came back
     * from the server.
     */
    private void addCollection(final String objectId, String type) {
        Subscription addCollectionObservable = Api.addCollections(this, objectId, null, type).subscribe(new ResultObserver<PagingResult<CollectionResult>>() {
            @Override
            protected void onError(ApiException e) {
                Toast.makeText(PersonInfoActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(PagingResult<CollectionResult> vo) {
                DataUpdater.update(PersonInfoActivity.this, "11", new DataUpdateListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // The refresh is posted with runOnUiThread so the view changes happen
                            // on the main thread, whichever thread calls onResult.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setCollectionView();
                                    ActivityUtil.showToast("已收藏");
                                }
                            });
                        }
                    }
                });
            }

            // Left empty because the button refresh waits for the sync callback in onNext.
            @Override
            public void onCompleted() {

            }
        });
        mSubscriptions.add(addCollectionObservable);
    }

    /**
     * Looks up the local favorite for this person with type "101" and stores it in collection. A
     * null result shows the add background; a record shows the favorited one.
     */
    private void setCollectionView() {
        collection = SQLs.getCollection(person.getId(), "101");

        if (collection == null) {
            btn_collection.setBackgroundResource(R.drawable.person_collection_on);
        } else {
            btn_collection.setBackgroundResource(R.drawable.person_ollection_ok);
        }
    }

    /**
     * Every returned result, whatever requestCode or resultCode it carries, leads into the
     * person's conversation. The invitation SMS started with request code 101 in isHasInstalled
     * returns here, so after sending or backing out the user lands in the chat.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        enterConversation(person.getId());
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 邮箱操作对话框
    private void showMessageOperationDialog(final Context context, final String content, String[] items) {
        // Items are handled by position: 0 copies content to the clipboard, 1 opens an email to
        // the shown address, and any other index only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    SystemTool.putTextDataIntoClipboard(content, "msgText_" + content, context);
                    ActivityUtil.showToast(context, "已经复制到剪贴板");
                } else if (which == 1) {
                    ActivityUtil.sendEmail(PersonInfoActivity.this, it_email.getText().toString().trim(), "", "", null);
                }
            }
        });
        builder.create();
        builder.show();
    }

    // 通过人的ID进入
    public void enterConversation(String personId) {
        // Opens the local conversation with this person if one exists. Otherwise it asks the
        // server to create one, runs data sync "3" to pull it into the local table, and then looks
        // it up again and opens ChatActivity.
        Conversation conversation = SQLs.getConversationByPersonId(personId);
        if (conversation != null) {
            Bundle bundle = new Bundle();  //创建Bundle对象，用于Activity之间进行数据传递
            bundle.putString("conversationId", conversation.getId());
            ActivityUtil.showActivity(this, ChatActivity.class, bundle);
        } else {
            Subscription initConversationObservable = Api.initConversationWithPerson(this, personId).subscribe(new ResultObserver<PagingResult>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onNext(PagingResult vo) {
                    DataUpdater.update(PersonInfoActivity.this, "3", new DataUpdateListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The second lookup uses person.getId(), which matches the
                                // personId that every caller in this class passes.
                                Conversation conversation = SQLs.getConversationByPersonId(person.getId());
                                Bundle bundle = new Bundle();  //创建Bundle对象，用于Activity之间进行数据传递
                                bundle.putString("conversationId", conversation.getId());
                                ActivityUtil.showActivity(PersonInfoActivity.this, ChatActivity.class, bundle);
                            }
                        }
                    });
                }

                @Override
                protected void onError(ApiException e) {
                    // Creation failures show the server's error message, and the user stays on the
                    // profile.
                    Toast.makeText(PersonInfoActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            mSubscriptions.add(initConversationObservable);
        }
    }

    // 对方未安装时提示，可发送邀请短信或直接进入会话
    public void isHasInstalled(final String personId, final String phone) {
        // The dialog text is the "notInstalledMsg" global setting, and it cannot be dismissed by
        // tapping outside. Confirm sends the invitation; cancel opens the conversation directly.
        String notInstalledMsg = SQLs.getGlobalSettingValueByName("notInstalledMsg");
        new MaterialDialog.Builder(this)
                .content(notInstalledMsg)
                .canceledOnTouchOutside(false)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.active)
                .positiveText(R.string.confirm)
                .positiveColorRes(R.color.active)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // In the "installInvitationMsg" template, every "{姓名}" is replaced with
                        // the cached "userName" before the SMS is composed with request code 101.
                        // If the template is empty, confirming only closes the dialog.
                        String installInvitationMsg = SQLs.getGlobalSettingValueByName("installInvitationMsg");
                        if (!TextUtils.isEmpty(installInvitationMsg)) {
                            installInvitationMsg = installInvitationMsg.replace("{姓名}", Cache.getConstant(PersonInfoActivity.this, "userName"));
                            ActivityUtil.sendSms(PersonInfoActivity.this, phone, installInvitationMsg, 101);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        enterConversation(personId);
                    }
                })
                .build()
                .show();
    }

    /**
     * Only reached through the generated dispatcher once CALL_PHONE is granted; ACTION_CALL starts
     * dialing at once, with no confirmation screen.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callPhone(String uri) {
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
    }

    /**
     * Called by the dispatcher when the permission was denied with "don't ask again", because the
     * system dialog can no longer be shown.
     */
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void callPhonePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取拨打电话权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启电话权限");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to the dispatcher, which then runs the pending callPhone or the
        // never-ask handler.
        PersonInfoActivityPermissionsDispatcher.onRequestPermissionsResult(PersonInfoActivity.this, requestCode, grantResults);
    }

    /**
     * Explains why the permission is needed. Confirming opens this app's system details page,
     * built from the package name, where the permission can be turned on.
     */
    void showNeverAskDialog(String content) {
        new MaterialDialog.Builder(PersonInfoActivity.this)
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
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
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

    //呼叫、复制、保存到通讯录（联系人操作）
    void showPhoneOperationDialog(final Activity activity, final String title, final String[] items, final String name) {
        // Dispatches on item label text, so one listener serves both the first menu and the
        // contact submenu. title is the phone number; name is used as the contact name and in the
        // clipboard label.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (items[which]) {
                    case "呼叫":
                        PersonInfoActivityPermissionsDispatcher.callPhoneWithPermissionCheck(PersonInfoActivity.this, "tel:" + title);
                        break;
                    case "复制":
                        SystemTool.putTextDataIntoClipboard(title, "msgText_" + name, activity);
                        ActivityUtil.showToast("已经复制到剪贴板");
                        break;
                    case "保存到通讯录":
                        // Picking save reopens this dialog with the submenu labels. These strings
                        // must match the case labels below, and the local items shadows the
                        // parameter only inside this branch.
                        String[] items = {"创建新的联系人", "添加到现有联系人", "取消"};
                        showPhoneOperationDialog(activity, title, items, name);
                        break;
                    case "创建新的联系人":
                        ActivityUtil.newContact(activity, name, title);
                        break;
                    case "添加到现有联系人":
                        ActivityUtil.existingContact(activity, name, title);
                        break;
                    case "取消":
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create();
        builder.show();
    }
}
