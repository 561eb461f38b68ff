/*
 * Creates a work group in two steps: the user types a name of at most 15 characters, then the
 * finish button opens PickActivity to choose members. The picked ids come back in
 * onActivityResult, have the current user's id appended, and go to AddWorkGroupPresenter, which
 * creates the group remotely and calls back into this view. On success goToChatActivity opens the
 * new group's conversation and closes this screen; failures arrive as toasts.
 */
package com.eltevel.wechat.ui.addWorkGroup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.BindView;
import com.eltevel.common.widget.TextLengthWatcher;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;

public class AddWorkGroupActivity extends BaseActivity implements AddWorkGroupContract.View{

    @BindView(id = R.id.et_workGroup_title)
    private EditText et_workGroup_title;          //群组名称

    @BindView(id = R.id.tv_workGroup_title_inputLength)
    private TextView tv_workGroup_title_inputLength;  //群名称长度


    /**
     * Created in initWidget with this activity as its view; it owns the network request, which
     * onDestroy cancels through unSubscribe.
     */
    private AddWorkGroupContract.Presenter mPresenter;

    @Override protected void setRootView() {
        setContentView(R.layout.activity_add_workgroup);
    }

    @Override protected void initWidget() {
        super.initWidget();
        setTitle("创建群组");
        setLeftText("取消");
        setRightText(getResources().getString(R.string.finish));
        // The filter caps input at 15 characters and the watcher shows the count against the same
        // limit, so both numbers must change together.
        et_workGroup_title.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(15)
        });
        et_workGroup_title.addTextChangedListener(new TextLengthWatcher(tv_workGroup_title_inputLength,0,15));
        mPresenter = new AddWorkGroupPresenter(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        mPresenter.unSubscribe();
    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_left:    //取消
                finish();
                break;
            case R.id.toolbar_right:    //完成
                // Only an empty title is rejected here; the title itself is read again once the
                // picked members return.
                if(TextUtils.isEmpty(et_workGroup_title.getText().toString())){
                    Toast.makeText(AddWorkGroupActivity.this,R.string.workgroup_emptyInput,Toast.LENGTH_SHORT).show();
                }else {
                    Bundle bundle = new Bundle();
                    // The pick type is sent both in the bundle and as the request code, and
                    // onActivityResult matches on the request code.
                    bundle.putInt("pickType",Constant.pickType.CONTACT_ADD_WORKGROUP);
                    ActivityUtil.showActivity(AddWorkGroupActivity.this, PickActivity.class,Constant.pickType.CONTACT_ADD_WORKGROUP,bundle);
                }
                break;
            default:
                break;
        }
    }

    @Override public void showToast(final String toastStr) {
        // Posted to the UI thread, so the presenter can call this from the refresh's worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AddWorkGroupActivity.this,toastStr,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override public void goToChatActivity(String workGroupId) {
        // The conversation is looked up in the local database, so it is found only after the
        // presenter's data refresh; if none is found this screen stays open.
        Conversation conversation =  SQLs.getConversationByWorkGroupId(workGroupId);
        if(conversation != null){
            Bundle bundle = new Bundle();
            bundle.putString("conversationId",conversation.getId());
            ActivityUtil.showActivity(this, ChatActivity.class,bundle);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no result intent nothing is created.
        if(intent != null){
            switch (requestCode){
                case Constant.pickType.CONTACT_ADD_WORKGROUP:
                    if(resultCode == RESULT_OK){
                        String allMemberStrs = "";
                        Bundle result = intent.getExtras();
                        String memberIds = result.getString("selectedPersonIds");
                        // An empty selection ends here, creating no group and skipping the base
                        // class call below.
                        if(TextUtils.isEmpty(memberIds)){
                            return;
                        }else{
                            // The creator is added to the members: picked ids "12,15" and user id
                            // "7" give "12,15,7".
                            allMemberStrs = memberIds + "," + Cache.getConstant(this,"userId","");
                        }
                        // The title is read from the field now, after the picker returns, so edits
                        // made before tapping finish are what is sent.
                        mPresenter.addWorkGroup(et_workGroup_title.getText().toString(),allMemberStrs);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public Context getContext() {
        return this;
    }
}
