/*
 * Shows a work group's notice and lets the group owner edit and submit it. The intent extras
 * supply the group id, the notice id, content and time, and the owner flag. When a notice already
 * exists, a header with the person and the modification time is inflated and the text opens
 * read-only. Otherwise edit mode starts at once. The toolbar's right button switches into edit
 * mode, then submits. updateRightButton stores the current mode as a Boolean tag on the EditText,
 * and onClick reads that tag.
 */
package com.eltevel.wechat.ui.conversation.notice;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

public class ModifyGroupNoticeActivity extends BaseActivity {

    @BindView(id = R.id.et_group_notice)
    private EditText et_group_notice;

    private String workGroupId;
    private String noticeId;
    private String noticeContent;
    private String noticeTime;
    private boolean isGroupOwner;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_conversation_modify_notice);
    }

    @Override
    protected void initData() {
        super.initData();
        // getExtras() must be non-null, as every field below is read from it.
        workGroupId = getIntent().getExtras().getString("workGroupId");
        noticeId = getIntent().getExtras().getString("noticeId");
        noticeContent = getIntent().getExtras().getString("noticeContent");
        noticeTime = getIntent().getExtras().getString("noticeTime");
        isGroupOwner = getIntent().getExtras().getBoolean("isGroupOwner");
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle("群公告");
        // A notice counts as existing only when both its id and its content are non-empty.
        if (!TextUtils.isEmpty(noticeId) && !TextUtils.isEmpty(noticeContent)) {

            ViewStub vs_group_notice_header = (ViewStub) findViewById(R.id.vs_group_notice_header);
            View layout_group_notice = vs_group_notice_header.inflate();
            CharAvatarView iv_avatar = (CharAvatarView) layout_group_notice.findViewById(R.id.iv_group_notice_personAvatar);
            TextView tv_personName = (TextView) layout_group_notice.findViewById(R.id.tv_group_notice_personName);
            TextView tv_modify_time = (TextView)layout_group_notice.findViewById(R.id.tv_group_notice_modifyTime);

            // The Person shown in the header is looked up by noticeId.
            Person person = DBManager.getInstance().findById(noticeId,Person.class);
            iv_avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(),person.getCharacter(),iv_avatar);
            tv_personName.setText(person.getName());
            // noticeTime must parse as a long. It is printed as year, month and day followed by
            // hour:minute.
            tv_modify_time.setText(DateTimeUtil.formatDateTime("yyyy年M月d日HH:mm",Long.valueOf(noticeTime)));

            et_group_notice.setText(noticeContent);
            // An existing notice opens read-only, and the owner must tap the right button to start
            // editing.
            updateRightButton(false);
        } else {
            updateRightButton(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_right) {
            // A tag of true means the field is in edit mode, so the tap submits. A tag of false
            // means the tap switches into edit mode.
            if ((Boolean) et_group_notice.getTag()) {
                // Unchanged text just closes the screen without a request. TextUtils.equals also
                // treats two nulls as equal.
                if (!TextUtils.equals(noticeContent, et_group_notice.getText().toString())) {
                    editWorkGroupNotice(et_group_notice.getText().toString());
                } else {
                    finish();
                }
                // The keyboard is hidden in both the submit and the unchanged branch.
                InputUtils.hideInput(et_group_notice);
            } else {
                updateRightButton(true);
            }

        }
        super.onClick(v);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        InputUtils.hideInput(et_group_notice);
    }

    /**
     * Only owners can edit. enable=true makes the field focusable, puts the cursor at the end,
     * labels the button as finish and opens the keyboard. enable=false clears focus and labels the
     * button as edit. For non-owners the field is never focusable, and neither the tag nor the
     * button label is set.
     */
    private void updateRightButton(boolean enable) {
        if (isGroupOwner) {
            et_group_notice.setFocusableInTouchMode(enable);
            et_group_notice.setTag(enable);
            if (enable) {
                et_group_notice.requestFocus();
                setRightText(R.string.finish);
                et_group_notice.setSelection(et_group_notice.getText().length());
                // The keyboard is opened from a Runnable posted on the field with a 250 ms delay
                // rather than called directly.
                et_group_notice.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputUtils.showInput(et_group_notice);
                    }
                }, 250);
            } else {
                et_group_notice.clearFocus();
                setRightText(R.string.conversation_info_edit_text);
            }
        } else {
            et_group_notice.clearFocus();
            et_group_notice.setFocusableInTouchMode(false);

        }
    }

    /**
     * The parameter shadows the field, so the noticeContent field keeps the original text during
     * the request. On success, DataUpdater.update is run with "2" before the screen closes. The
     * toast, setResult and finish run through runOnUiThread, and they happen whatever isSuccess
     * the listener reports.
     */
    private void editWorkGroupNotice(final String noticeContent) {
        showProgressDialog("正在修改群公告....");
        Api.editWorkgroupNotice(this, workGroupId, noticeContent)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException e) {
                        // On failure the screen stays open with the edited text, so the owner can
                        // submit again.
                        hideProgressDialog();
                        Toast.makeText(ModifyGroupNoticeActivity.this, "群公告修改失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Result result) {
                        DataUpdater.update(ModifyGroupNoticeActivity.this, "2", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                hideProgressDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ModifyGroupNoticeActivity.this, "群公告已更新", Toast.LENGTH_SHORT).show();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }
}
