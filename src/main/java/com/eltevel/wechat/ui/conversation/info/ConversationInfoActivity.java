/*
 * Builds the chat-info screen for one conversation, picked by the "conversationId" intent extra.
 * setViewData inflates one of three view stubs by the conversation's target type ("3" group, "1"
 * private person, "4" or "5" system) and then wires the toggles and rows common to all types. For
 * groups, workGroup is loaded from the database and updateGroupMembers fills the member grid and
 * sets groupOwnerId, which later click handlers compare with the cached "userId" to choose owner
 * or member actions. Two bottom sheets, dimmed by blackView, confirm clearing history and leaving
 * or dissolving the group. Child screens report back through onActivityResult, and onBackPressed
 * reports cleared history or deleted message IDs to the caller.
 */
package com.eltevel.wechat.ui.conversation.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.database.KJDB;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.conversation.chatfile.ChatFilesActivity;
import com.eltevel.wechat.ui.conversation.member.GroupMemberActivity;
import com.eltevel.wechat.ui.conversation.name.ModifyGroupNameActivity;
import com.eltevel.wechat.ui.conversation.netdiskfile.NetDiskFileActivity;
import com.eltevel.wechat.ui.conversation.notice.ModifyGroupNoticeActivity;
import com.eltevel.wechat.ui.conversation.qrcode.GroupQRCodeActivity;
import com.eltevel.wechat.ui.conversation.search.SearchMessageContentActivity;
import com.eltevel.wechat.ui.conversation.skin.SkinSettingActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.InfoTextView;
import com.eltevel.wechat.widget.ReboundToggleButton;

import java.util.ArrayList;
import java.util.List;

public class ConversationInfoActivity extends BaseActivity implements ConversationInfoContract.View, BaseQuickAdapter.OnItemClickListener {

    /**
     * Read from the intent in initData; passed to child screens and used in onActivityResult to
     * reload the Conversation row.
     */
    private String conversationId;//会话ID

    @BindView(id = R.id.rcv_conversation_members)
    private RecyclerView rcv_conversation_members;//群成员
    /**
     * Rebuilt on each member refresh; its items are real members plus entries named "addPerson"
     * and "delPerson" that act as action cells.
     */
    private ConversationMembersAdapter conversationMembersAdapter;

    /**
     * Dim overlay behind the two bottom sheets; its alpha follows the sheet's slide and tapping it
     * collapses both sheets.
     */
    @BindView(id = R.id.blackView)
    public View blackView;

    @BindView(id = R.id.layout_clear_message_menu)
    public LinearLayout layout_clear_message_menu;
    @BindView(id = R.id.title, click = true)
    public TextView tv_menu_title;
    @BindView(click = true, id = R.id.btn_clear_message_cancel)
    public Button btn_clear_message_cancel;
    @BindView(click = true, id = R.id.btn_clear_message_confirm)
    public Button btn_clear_message_confirm;
    /**
     * Created in initWidget; expanded by the clear-history row and collapsed by either of its
     * buttons or by the overlay.
     */
    private BottomSheetBehavior clearMessageBehavior;

    @BindView(id = R.id.layout_leave_group_menu)
    public LinearLayout layout_leave_group_menu;
    @BindView(click = true, id = R.id.btn_leave_group_confirm)
    public Button btn_leave_group_confirm;
    @BindView(click = true, id = R.id.btn_leave_group_cancel)
    public Button btn_leave_group_cancel;
    /**
     * Created in initWidget; expanded by the dissolve/leave row after its title is set for the
     * user's role.
     */
    private BottomSheetBehavior leaveGroupBehavior;


    /**
     * These group views stay null unless the group stub was inflated; onItemClick tests
     * it_group_member for null to tell a private chat from a group.
     */
    private InfoTextView it_group_member;//所有群成员
    private InfoTextView it_group_name;//群名称
    private TextView it_group_notice;//群公告
    private TextView it_group_notice_wrap;//群公告
    private InfoTextView it_group_assignPermission;//权限分配
    private TextView tv_group_dissolve;//解散/退出群组


    private ConversationInfoPresenter mPresenter;

    /**
     * Codes 1001 to 1003 expect no result data and trigger a reload from the database; 1005
     * expects deleted message IDs; the pick screens use Constant.pickType values as their request
     * codes.
     */
    public static final int REQUEST_CODE_UPDATE_CONVERSATION_MEMBERS = 1001;//获取聊天Activity中群聊会话最新的群成员集合
    public static final int REQUEST_CODE_UPDATE_CONVERSATION_NAME = 1002;//获取聊天Activity中群聊会话最新的群名称
    public static final int REQUEST_CODE_UPDATE_CONVERSATION_NOTICE = 1003;//获取聊天Activity中群聊会话最新的群公告
    public static final int REQUEST_CODE_DELETE_CONVERSATION_MESSAGE = 1005;//删除的会话消息ID集合
    /**
     * Result codes sent to the caller: 1000 from onBackPressed after clearing history, 1004 from
     * goBack.
     */
    public static final int RESULT_CODE_CLEAR_CONVERSATION_MESSAGES = 1000;//已清空聊天记录
    public static final int RESULT_CODE_LEAVE_WORKGROUP = 1004;//已退出群组


    /**
     * Set once clearing is confirmed; when true it takes priority over deletedMessageIds in
     * onBackPressed.
     */
    private boolean hasClearMessages = false;//是否清除聊天记录
    /**
     * Created in initData, replaced by the chat files screen's result, and set to null in
     * onDestroy.
     */
    private ArrayList<String> deletedMessageIds;//删除的会话消息ID集合


    /**
     * Reloaded by target ID in initGroupConversationInfoView, updateGroupNotice and
     * updateGroupName; the group handlers read its ID and name.
     */
    private WorkGroup workGroup;

    /**
     * Filled by updateGroupMembers with the ID of a relation row whose role is '3'; null when no
     * such row exists.
     */
    private String groupOwnerId;//群主

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_conversation_info);
    }

    @Override
    protected void initData() {
        super.initData();
        // mPresenter is created here because initWidget calls mPresenter.subscribe().
        conversationId = getIntent().getStringExtra("conversationId");
        deletedMessageIds = new ArrayList<>();
        mPresenter = new ConversationInfoPresenter(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        //初始化成员显示
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        manager.setAutoMeasureEnabled(true);
        rcv_conversation_members.setLayoutManager(manager);
        // With nested scrolling off, the grid does not scroll on its own and moves with the
        // surrounding page.
        rcv_conversation_members.setNestedScrollingEnabled(false);
        // The overlay listener only runs on a click, so the behaviors assigned just below are set
        // by the time it runs.
        blackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both sheets are collapsed because the overlay does not know which one is open.
                clearMessageBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                leaveGroupBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        clearMessageBehavior = BottomSheetBehavior.from(layout_clear_message_menu);
        clearMessageBehavior.setBottomSheetCallback(new BottomSheetCallback());
        leaveGroupBehavior = BottomSheetBehavior.from(layout_leave_group_menu);
        leaveGroupBehavior.setBottomSheetCallback(new BottomSheetCallback());
        // Subscribed last so the grid, overlay and sheets exist before the presenter's callbacks
        // touch them.
        mPresenter.subscribe();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Action cells are told apart by their name, not by their "-1" and "-2" IDs.
        Person person = conversationMembersAdapter.getItem(position);
        if (TextUtils.equals("addPerson", person.getName())) {//邀请好友
            Bundle bundle = new Bundle();
            ArrayList<Person> sourcePersons = new ArrayList<>();
            // No group views means a private chat: the pick screen starts a new group seeded with
            // the grid's current entries; otherwise it adds people to the existing group.
            if (it_group_member == null) {
                bundle.putInt("pickType", Constant.pickType.CONTACT_ADD_WORKGROUP);
                sourcePersons.addAll(conversationMembersAdapter.getData());
                bundle.putParcelableArrayList("sourcePersons", sourcePersons);
                ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONTACT_ADD_WORKGROUP, bundle);
            } else {
                bundle.putInt("pickType", Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON);
                bundle.putString("workGroupId", workGroup.getId());
                ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON, bundle);
            }
        } else if (TextUtils.equals("delPerson", person.getName())) {//删除成员
            Bundle bundle = new Bundle();
            bundle.putString("workGroupId", workGroup.getId());
            // GroupMemberActivity is opened with type 1 here, type 0 from the all-members row and
            // type 2 from the permission row; all three use the members request code so a reload
            // follows.
            bundle.putInt("type", 1);
            ActivityUtil.showActivity(this, GroupMemberActivity.class, REQUEST_CODE_UPDATE_CONVERSATION_MEMBERS, bundle);
        } else if (null != person) {
            // A member with deleted "1" or visible "0" gets a toast instead of the profile screen.
            if (person.getDeleted().equals("1")) {
                showToast("该用户已不存在");
            } else if (person.getVisible().equals("0")) {
                showToast("您无权限查看该成员信息");
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("personId", person.getId());
                ActivityUtil.showActivity(this, PersonInfoActivity.class, bundle);
            }
        }
    }

    @Override
    public void showToast(String message) {
        // Posted to the UI thread so the presenter can report messages from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ConversationInfoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void setViewData(Conversation conversation) {
        // Only one stub is inflated per conversation; a target type outside "1", "3", "4" and "5"
        // inflates none and only the common view is set up.
        String targetType = conversation.getTargetType();
        if (TextUtils.equals("3", targetType)) {
            //群组信息主页面
            View view = ((ViewStub) findViewById(R.id.includeGroup)).inflate();
            initGroupConversationInfoView(conversation, view);
        } else if (TextUtils.equals("1", targetType)) {
            //人员信息主页面
            ((ViewStub) findViewById(R.id.includePerson)).inflate();
            initPersonConversationInfoView(conversation);
        } else if (TextUtils.equals("4", targetType) || TextUtils.equals("5", targetType)) {
            //系统信息主页面
            View view = ((ViewStub) findViewById(R.id.includeSystem)).inflate();
            initSystemConversationInfoView(conversation, view);
        }
        // Runs for every type; it finds its views from the activity root and null-checks the
        // optional rows.
        initCommonView(conversation);
    }

    @Override
    public void updateGroupMembers(Conversation conversation) {
        // First query: the group's owner, a non-deleted relation with role '3', limited to one
        // row.
        KJDB db = DBManager.getInstance();
        String groupId = workGroup.getId();
        List<Person> personList = db.findAllByWhere(Person.class,
                " id in (select userId from relation where groupId = " + quoteSql(groupId)
                        + " and role='3' and deleted<>'1' ) limit 0,1");
        final Person owner = personList.isEmpty() ? null : personList.get(0);

        groupOwnerId = null == owner ? null : owner.getId();
        // Owner status decides whether the delete cell, the permission row and the dissolve label
        // are shown.
        final boolean isGroupOwner = TextUtils.equals(Cache.getConstant(this, "userId"), groupOwnerId);

        final List<Person> persons = new ArrayList<>();
        KJDB groupDb = DBManager.getInstance();
        String workGroupId = workGroup.getId();
        // Second query: all non-deleted members of the group, ordered by the lut column.
        final List<Person> workGroupMembers = groupDb.findAllByWhere(Person.class, " id in (select userId from relation where groupId = " + quoteSql(workGroupId) + " and deleted<>'1') order by lut");
        // The owner is moved to index 0 so it leads the grid.
        if (null != owner) {
            workGroupMembers.remove(owner);
            workGroupMembers.add(0, owner);
        }

        // Does nothing unless the group stub was inflated.
        if (null != workGroupMembers && null != it_group_member) {
            // Owner with 20 members: 14 shown plus add and delete is 16 cells; non-owner with 20:
            // 15 plus add is 16; with 10 members all 10 are shown plus the action cells.
            if (workGroupMembers.size() > (isGroupOwner ? 14 : 15)) {
                if (isGroupOwner) {
                    persons.addAll(workGroupMembers.subList(0, 14));
                } else {
                    persons.addAll(workGroupMembers.subList(0, 15));
                }
            } else {
                persons.addAll(workGroupMembers);
            }
            persons.add(new Person("-1", "addPerson"));
            if (isGroupOwner) persons.add(new Person("-2", "delPerson"));
            // Database reads run on the calling thread; only the view changes are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Title and label show the full member count, not the shortened grid count; 20
                    // members gives "(20)" with 15 or 14 shown.
                    setTitle("聊天信息(" + workGroupMembers.size() + ")");
                    it_group_member.setLabel("全部群成员" + "(" + workGroupMembers.size() + ")");
                    conversationMembersAdapter = new ConversationMembersAdapter(persons, conversation.getTargetType());
                    rcv_conversation_members.setAdapter(conversationMembersAdapter);
                    conversationMembersAdapter.setOnItemClickListener(ConversationInfoActivity.this);
                    // Owners get the permission row and the "dissolve group" label; others get the
                    // "leave group" label and no permission row.
                    if (isGroupOwner) {
                        it_group_assignPermission.setVisibility(View.VISIBLE);
                        tv_group_dissolve.setText("解散群组");
                    } else {
                        it_group_assignPermission.setVisibility(View.GONE);
                        tv_group_dissolve.setText("退出群组");
                    }
                }
            });
        }
    }

    //更新群公告
    private void updateGroupNotice(final Conversation conversation) {
        // Reloads the group after the notice screen returns; a missing group or empty notice shows
        // the placeholder view, otherwise the wrapped text view shows the notice.
        workGroup = DBManager.getInstance().findById(conversation.getTargetId(), WorkGroup.class);
        if (null == workGroup || TextUtils.isEmpty(workGroup.getNotice())) {
            it_group_notice.setVisibility(View.VISIBLE);
            it_group_notice_wrap.setVisibility(View.GONE);
            it_group_notice.setText("未设置");
        } else {
            it_group_notice.setVisibility(View.GONE);
            it_group_notice_wrap.setVisibility(View.VISIBLE);
            it_group_notice_wrap.setText(workGroup.getNotice());
        }
    }

    //更新群名称
    private void updateGroupName(Conversation conversation) {
        // Reloads the group after the name screen returns and shows its stored name.
        workGroup = DBManager.getInstance().findById(conversation.getTargetId(), WorkGroup.class);
        it_group_name.setValue(workGroup.getName());
    }

    @Override
    public void goBack() {
        // Tells the caller with 1004 that the user left or dissolved the group, then closes.
        setResult(RESULT_CODE_LEAVE_WORKGROUP);
        finish();
    }

    @Override
    public void enterConversation(String conversationId) {
        // Opens the chat screen for the conversation ID given by the presenter.
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", conversationId);
        ActivityUtil.showActivity(this, ChatActivity.class, bundle);
    }

    /**
     * One instance per sheet; it keeps the overlay in step with whichever sheet moves.
     */
    private class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // A hidden or collapsed sheet removes the overlay so the page takes touches again.
            if (newState == BottomSheetBehavior.STATE_HIDDEN
                    || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                blackView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // slideOffset runs from 0 collapsed to 1 expanded, so a half-open sheet gives the
            // overlay alpha 0.5.
            blackView.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(blackView, slideOffset);
        }
    }

    @Override
    public void onClick(View v) {
        // One bundle is made per click and filled only by the case that opens a screen.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btn_clear_message_cancel://清除聊天记录提示框：取消
                clearMessageBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.btn_clear_message_confirm://清除聊天记录提示框：确定
                clearMessageBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // The flag is set as soon as the clear is requested through the presenter.
                mPresenter.clearConversationMessages();
                hasClearMessages = true;
                break;

            case R.id.btn_leave_group_confirm://退出群组：确定
                leaveGroupBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // The owner's confirm dissolves the group through delWorkGroup; anyone else leaves
                // through leaveWorkGroup.
                boolean isGroupOwner = TextUtils.equals(Cache.getConstant(this, "userId"), groupOwnerId);
                if (isGroupOwner) mPresenter.delWorkGroup(workGroup);
                else mPresenter.leaveWorkGroup(workGroup);
                break;
            case R.id.btn_leave_group_cancel://退出群组：取消
                leaveGroupBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.it_conversation_info_groupCode://群二维码跳转
                bundle.putString("workGroupId", workGroup.getId());
                bundle.putString("workGroupName", workGroup.getName());
                ActivityUtil.showActivity(this, GroupQRCodeActivity.class, bundle);
                break;
            case R.id.it_conversation_info_groupMembers://所有群成员跳转
                bundle.putString("workGroupId", workGroup.getId());
                bundle.putInt("type", 0);
                ActivityUtil.showActivity(this, GroupMemberActivity.class, REQUEST_CODE_UPDATE_CONVERSATION_MEMBERS, bundle);
                break;
            case R.id.it_conversation_info_groupName://群名称跳转
                bundle.putString("workGroupId", workGroup.getId());
                bundle.putString("workGroupName", workGroup.getName());
                bundle.putBoolean("isGroupOwner", TextUtils.equals(Cache.getConstant(this, "userId"), groupOwnerId));
                ActivityUtil.showActivity(this, ModifyGroupNameActivity.class, REQUEST_CODE_UPDATE_CONVERSATION_NAME, bundle);
                break;
            case R.id.it_conversation_info_groupNotice_Wrap://群公告跳转
            case R.id.linearNotice:
                // The owner's name is looked up only to fill the dialog text below.
                boolean isOwner = TextUtils.equals(Cache.getConstant(this, "userId"), groupOwnerId);
                Person p = DBManager.getInstance().findById(groupOwnerId, Person.class);
                // Owners can always open the notice screen; others only when a notice exists, and
                // isGroupOwner tells that screen whether editing is allowed.
                if (isOwner || !TextUtils.isEmpty(workGroup.getNotice())) {
                    bundle.putString("workGroupId", workGroup.getId());
                    bundle.putString("noticeId", workGroup.getNoticerId());
                    bundle.putString("noticeContent", workGroup.getNotice());
                    bundle.putString("noticeTime", workGroup.getNoticeTime());
                    bundle.putBoolean("isGroupOwner", isOwner);
                    ActivityUtil.showActivity(this, ModifyGroupNoticeActivity.class, REQUEST_CODE_UPDATE_CONVERSATION_NOTICE, bundle);
                } else {
                    new MaterialDialog.Builder(this)
                            .content("只有群主" + (p == null ? "" : p.getName()) + "才能修改群公告")
                            .canceledOnTouchOutside(false)
                            .positiveText("知道了")
                            .positiveColorRes(R.color.active)
                            .build().show();
                }
                break;
            case R.id.it_conversation_info_permissionAssignment://权限分配跳转
                bundle.putString("workGroupId", workGroup.getId());
                bundle.putInt("type", 2);
                ActivityUtil.showActivity(this, GroupMemberActivity.class, REQUEST_CODE_UPDATE_CONVERSATION_MEMBERS, bundle);
                break;
            case R.id.tv_conversation_info_clearChatMsg://清除聊天记录
                clearMessageBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case R.id.it_conversation_info_bg://聊天背景跳转
                bundle.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, SkinSettingActivity.class, bundle);
                break;
            case R.id.it_conversation_info_file://网络文件跳转
                bundle.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, NetDiskFileActivity.class, bundle);
                break;
            case R.id.it_conversation_info_chatFile://聊天文件跳转
                bundle.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, ChatFilesActivity.class, REQUEST_CODE_DELETE_CONVERSATION_MESSAGE, bundle);
                break;
            case R.id.it_conversation_info_chatContent://查找聊天内容跳转
                bundle.putInt("searchMessageType", 1);
                bundle.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, SearchMessageContentActivity.class, bundle);
                break;
            case R.id.tv_conversation_info_dissolve://退出群组
                // The sheet's title is set for the user's role before it opens, so it matches the
                // confirm action chosen on the confirm click.
                boolean isOwner1 = TextUtils.equals(Cache.getConstant(this, "userId"), groupOwnerId);
                if (isOwner1) tv_menu_title.setText("解散后会通知群聊中其他成员，且不再接收此群聊消息");
                else tv_menu_title.setText("退出后会通知群聊中其他成员，且不再接收此群聊消息");
                leaveGroupBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
        }
        super.onClick(v);
    }

    //群聊相关布局
    private void initGroupConversationInfoView(Conversation conversation, View view) {
        // Group views are looked up inside the inflated stub view, not the activity root.
        it_group_member = (InfoTextView) view.findViewById(R.id.it_conversation_info_groupMembers);
        it_group_name = (InfoTextView) view.findViewById(R.id.it_conversation_info_groupName);
        it_group_notice = (TextView) view.findViewById(R.id.it_conversation_info_groupNotice);
        it_group_notice_wrap = (TextView) view.findViewById(R.id.it_conversation_info_groupNotice_Wrap);
        LinearLayout linearNotice = (LinearLayout) view.findViewById(R.id.linearNotice);
        InfoTextView it_group_code = (InfoTextView) view.findViewById(R.id.it_conversation_info_groupCode);
        it_group_assignPermission = (InfoTextView) view.findViewById(R.id.it_conversation_info_permissionAssignment);
        tv_group_dissolve = (TextView) view.findViewById(R.id.tv_conversation_info_dissolve);
        view.findViewById(R.id.ll_conversation_info_groupDivider).setVisibility(View.VISIBLE);
        // These rows use this activity as listener, so their clicks reach onClick.
        it_group_member.setGravity(Gravity.LEFT);
        it_group_member.setOnClickListener(this);
        it_group_name.setValue(conversation.getTitle());
        it_group_name.setOnClickListener(this);
        linearNotice.setOnClickListener(this);
        it_group_notice_wrap.setOnClickListener(this);
        // The group is loaded here, before updateGroupMembers reads its ID.
        workGroup = DBManager.getInstance().findById(conversation.getTargetId(), WorkGroup.class);

        // With no group or an empty notice, the placeholder shows "not set"; otherwise the wrapped
        // view replaces it.
        if (null == workGroup || TextUtils.isEmpty(workGroup.getNotice())) {
            it_group_notice.setText("未设置");
        } else {
            it_group_notice.setVisibility(View.GONE);
            it_group_notice_wrap.setVisibility(View.VISIBLE);
            it_group_notice_wrap.setText(workGroup.getNotice());
        }
        it_group_code.setOnClickListener(this);
        it_group_assignPermission.setOnClickListener(this);
        tv_group_dissolve.setOnClickListener(this);
        // Fills the grid and sets groupOwnerId; until this runs the owner-based choices treat the
        // user as a non-owner.
        updateGroupMembers(conversation);
    }

    //私聊相关布局
    private void initPersonConversationInfoView(Conversation conversation) {
        setTitle("聊天信息");
        // A private chat grid holds the other person and the add cell, never a delete cell.
        List<Person> persons = new ArrayList<>();
        Person person = DBManager.getInstance().findById(conversation.getTargetId(), Person.class);
        persons.add(person);
        persons.add(new Person("-1", "addPerson"));
        conversationMembersAdapter = new ConversationMembersAdapter(persons, conversation.getTargetType());
        rcv_conversation_members.setAdapter(conversationMembersAdapter);
        conversationMembersAdapter.setOnItemClickListener(this);
    }

    //系统信息相关布局
    private void initSystemConversationInfoView(Conversation conversation, View view) {
        setTitle("聊天信息");
        // System conversations have no member grid; name and avatar come from the conversation,
        // with the default person avatar as placeholder.
        rcv_conversation_members.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.it_conversation_info_SystemName)).setText(conversation.getTitle());
        ImageView iv_conversation_info_SystemAvatar = (ImageView) view.findViewById(R.id.iv_conversation_info_SystemAvatar);
        ImageLoaderUtil.getInstance().displayImage(conversation.getAvatar(), iv_conversation_info_SystemAvatar, R.drawable.default_avatar_person);
    }

    //公共相关布局
    private void initCommonView(final Conversation conversation) {
        // Views are found from the activity root because they sit outside the stubs; the optional
        // rows are null-checked before wiring.
        InfoTextView file = (InfoTextView) findViewById(R.id.it_conversation_info_file);
        final ReboundToggleButton rtb_conversation_top = (ReboundToggleButton) findViewById(R.id.rtb_conversation_info_top);
        final ReboundToggleButton rtb_conversation_silent = (ReboundToggleButton) findViewById(R.id.rtb_conversation_info_silent);
        InfoTextView info_bg = (InfoTextView) findViewById(R.id.it_conversation_info_bg);
        InfoTextView info_chat_file = (InfoTextView) findViewById(R.id.it_conversation_info_chatFile);
        InfoTextView info_chat_content = (InfoTextView) findViewById(R.id.it_conversation_info_chatContent);
        TextView info_clearChatMsg = (TextView) findViewById(R.id.tv_conversation_info_clearChatMsg);
        // topIndex is parsed as an integer and any non-zero value means pinned: "0" gives off, "3"
        // gives on.
        rtb_conversation_top.setToggle(Integer.valueOf(conversation.getTopIndex()) == 0 ? false : true);
        rtb_conversation_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//true置顶否则不置顶
                // The button is toggled first so the presenter receives the new state.
                rtb_conversation_top.toggle();
                mPresenter.topConversation(conversation, rtb_conversation_top.isToggleOn());
            }
        });
        rtb_conversation_silent.setToggle(TextUtils.equals("1", conversation.getSilent()));
        rtb_conversation_silent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//true免打扰否则不免打扰
                rtb_conversation_silent.toggle();
                // The conversation ID is parsed as a Long and the new state sent as "1" for silent
                // or "0" otherwise.
                mPresenter.silentConversation(Long.valueOf(conversation.getId()), rtb_conversation_silent.isToggleOn() ? "1" : "0");
            }
        });
        if (null != info_bg) info_bg.setOnClickListener(this);
        if (null != file) file.setOnClickListener(this);
        if (null != info_chat_file) info_chat_file.setOnClickListener(this);
        if (null != info_chat_content) info_chat_content.setOnClickListener(this);
        if (null != info_clearChatMsg) info_clearChatMsg.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; whether data came back splits result-carrying screens from
        // screens that only ask for a reload.
        if (resultCode == RESULT_OK) {
            if (null != data) {
                if (requestCode == REQUEST_CODE_DELETE_CONVERSATION_MESSAGE) {
                    // The list is replaced, not appended, so the latest chat files result is what
                    // onBackPressed returns.
                    deletedMessageIds.clear();
                    ArrayList<String> recyclerViewData = data.getExtras().getStringArrayList("deletedMessageIds");
                    if (null != recyclerViewData && !recyclerViewData.isEmpty()) {
                        deletedMessageIds.addAll(recyclerViewData);
                    }
                } else {
                    // The pick screen returns a comma-separated ID string; an empty string ends
                    // handling here.
                    String currentRecyclerViewData = data.getExtras().getString("selectedPersonIds");
                    if (TextUtils.isEmpty(currentRecyclerViewData)) return;
                    if (requestCode == Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON) {
                        // Picked people are added to the current group by its ID.
                        mPresenter.addWorkGroupPersons(workGroup.getId(), currentRecyclerViewData);
                    } else if (requestCode == Constant.pickType.CONTACT_ADD_WORKGROUP) {
                        // A new group is built from the picked, non-deleted persons, then the
                        // current user at index 0 and the grid's first entry, the private chat
                        // partner, at index 1.
                        List<Person> sourcePersons = DBManager.getInstance().findAllByWhere(Person.class, "id in(" + quoteSqlList(currentRecyclerViewData) + ") and deleted<>'1'");
                        sourcePersons.add(0, SQLs.me());
                        sourcePersons.add(1, conversationMembersAdapter.getData().get(0));
                        mPresenter.addWorkGroup(sourcePersons);
                    }
                }
            } else {
                //群成员新增&删除->群名称更新->群公告更新
                if (!TextUtils.isEmpty(getConversationId())) {
                    // The conversation is reloaded from the database so the refresh sees the
                    // latest stored data.
                    Conversation conversation = DBManager.getInstance().findById(getConversationId(), Conversation.class);
                    if (requestCode == REQUEST_CODE_UPDATE_CONVERSATION_MEMBERS) updateGroupMembers(conversation);
                    else if (requestCode == REQUEST_CODE_UPDATE_CONVERSATION_NAME) updateGroupName(conversation);
                    else if (requestCode == REQUEST_CODE_UPDATE_CONVERSATION_NOTICE) updateGroupNotice(conversation);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cleared history wins over deleted IDs; with neither, no result is set before finishing.
        if (hasClearMessages) {
            setResult(RESULT_CODE_CLEAR_CONVERSATION_MESSAGES);
        } else if (null != deletedMessageIds && !deletedMessageIds.isEmpty()) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("deletedMessageIds", deletedMessageIds);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is cleared and dropped when the activity is destroyed.
        deletedMessageIds.clear();
        deletedMessageIds = null;
    }

    @Override
    public Context getContext() {
        // Gives the presenter this activity as its Context.
        return ConversationInfoActivity.this;
    }

    /**
     * Wraps the value in single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'; a
     * null value becomes 'null' through String.valueOf.
     */
    private static String quoteSql(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Splits on commas, trims each ID, strips one pair of surrounding single quotes, then requotes
     * it with quoteSql: "a, 'b'" becomes 'a','b'.
     */
    private static String quoteSqlList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            String v = id.trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1);
            }
            if (sb.length() > 0) sb.append(",");
            sb.append(quoteSql(v));
        }
        return sb.toString();
    }
}
