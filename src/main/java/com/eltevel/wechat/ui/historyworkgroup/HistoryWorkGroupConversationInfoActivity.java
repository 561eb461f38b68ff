/*
 * Shows the name of a past work group and opens one of three follow-up screens from its rows.
 * initData copies the group id, name and conversation id out of the launching intent's extras,
 * initWidget shows the name, and onClick forwards either the id or the conversation id to the
 * screen for the tapped row.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.os.Bundle;
import android.view.View;

import com.eltevel.common.BindView;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.conversation.netdiskfile.NetDiskFileActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.widget.InfoTextView;

public class HistoryWorkGroupConversationInfoActivity extends BaseActivity {


    @BindView(id = R.id.it_history_workGroup_conversation_info_name)
    private InfoTextView it_history_workGroup_conversation_info_name;

    @BindView(id = R.id.it_history_workGroup_conversation_info_chatContent,click = true)
    private InfoTextView it_history_workGroup_conversation_info_chatContent;

    @BindView(id = R.id.it_history_workGroup_conversation_info_chatFile, click = true)
    private InfoTextView it_history_workGroup_conversation_info_chatFile;

    @BindView(id = R.id.it_history_workGroup_conversation_info_file, click = true)
    private InfoTextView it_history_workGroup_conversation_info_file;

    private long workGroupId;
    private String workGroupName;
    private String conversationId;

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_history_workgroup_conversation_info);
    }

    @Override
    protected void initData() {
        super.initData();
        // Defaults apply when an extra is absent: "-1" for the conversation id and -1 for the
        // group id; the name has no default and may be null.
        conversationId = getIntent().getExtras().getString("conversationId", "-1");
        workGroupName = getIntent().getExtras().getString("workGroupName");
        workGroupId = getIntent().getExtras().getLong("workGroupId", -1);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("聊天信息");
        hideRightButton();

        it_history_workGroup_conversation_info_name.setValue(workGroupName);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        // The message-search and chat-file screens receive the group id, while the net-disk file
        // screen receives the conversation id instead.
        switch (v.getId()) {
            case R.id.it_history_workGroup_conversation_info_chatContent:
                bundle.putLong("workGroupId", workGroupId);
                ActivityUtil.showActivity(this, SearchHistoryWorkGroupMessageContentActivity.class, bundle);
                break;
            case R.id.it_history_workGroup_conversation_info_chatFile:
                bundle.putLong("workGroupId", workGroupId);
                ActivityUtil.showActivity(this, HistoryWorkGroupChatFileActivity.class, bundle);
                break;
            case R.id.it_history_workGroup_conversation_info_file:
                bundle.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, NetDiskFileActivity.class, bundle);
                break;
        }
        // Runs after the switch for every click, including ids that no case matches, so the base
        // class still sees each one.
        super.onClick(v);
    }
}
