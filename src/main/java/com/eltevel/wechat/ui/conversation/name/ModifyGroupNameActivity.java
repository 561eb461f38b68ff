/*
 * Lets the user view or rename a work group, depending on the owner flag in the launching intent.
 * Non-owners see the current name as text they cannot edit by touch. Owners get an empty field
 * with the current name as its hint, a clear button, a 15-character limit with a live counter, and
 * a "完成" toolbar action. Submitting checks the text, sends the new name to the server, and then
 * refreshes local data through DataUpdater. The screen returns RESULT_OK and closes only after
 * that refresh reports success. initWidget reads the fields that initData fills, so it depends on
 * initData running first.
 */
package com.eltevel.wechat.ui.conversation.name;

import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.common.widget.TextLengthWatcher;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;

public class ModifyGroupNameActivity extends BaseActivity {

    private String workGroupName;
    private String workGroupId;
    private boolean isGroupOwner;
    @BindView(id = R.id.et_conversation_title)
    private EditText et_conversation_title;
    @BindView(id = R.id.iv_clear)
    private ImageView iv_clear;
    @BindView(id = R.id.tv_conversation_title_inputLength)
    private TextView tv_conversation_title_inputLength;

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_conversation_modify_title);
    }

    @Override
    protected void initData() {
        super.initData();
        // This assumes the launching intent carries extras, because getExtras() returns null when
        // there are none. If isGroupOwner is missing, getBoolean yields false and the screen opens
        // read-only.
        workGroupName = getIntent().getExtras().getString("workGroupName");
        workGroupId = getIntent().getExtras().getString("workGroupId");
        isGroupOwner = getIntent().getExtras().getBoolean("isGroupOwner");
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("群组名称");
        // For non-owners the name is set as the field's content, not its hint. Touch focus is
        // turned off so the text cannot be edited.
        if (!isGroupOwner) {
            et_conversation_title.setTextColor(ContextCompat.getColor(this, R.color.text_colorAccent));
            et_conversation_title.setText(workGroupName);
            et_conversation_title.setFocusableInTouchMode(false);
            et_conversation_title.clearFocus();
        } else {
            iv_clear.setVisibility(View.VISIBLE);
            iv_clear.setOnClickListener(this);
            tv_conversation_title_inputLength.setVisibility(View.VISIBLE);
            // Owners start with an empty field that shows the old name only as a hint. Pressing
            // "完成" without typing therefore hits the empty-name check.
            et_conversation_title.setHint(workGroupName);
            et_conversation_title.setFocusableInTouchMode(true);
            // The 15-character filter matches the maximum given to TextLengthWatcher, so the
            // counter never shows more than the field can hold.
            et_conversation_title.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(15)
            });
            et_conversation_title.addTextChangedListener(new TextLengthWatcher(tv_conversation_title_inputLength, 0, 15));
            et_conversation_title.requestFocus();
            // The keyboard is shown from a Runnable posted on the field with a 250 ms delay, not
            // called directly during widget setup.
            et_conversation_title.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputUtils.showInput(et_conversation_title);
                }
            }, 250);
            setRightText("完成");
        }

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.iv_clear:
                et_conversation_title.setText(null);
                break;
            case R.id.toolbar_right:
                String title = et_conversation_title.getText().toString();
                // Empty text is checked first, then equality with the current name. For example,
                // if the current name is "A" and the user types "A", the second toast appears and
                // no request is sent.
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(this, "群组名称不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(workGroupName,title)) {
                    Toast.makeText(this, "请输入新的群组名称", Toast.LENGTH_SHORT).show();
                } else {
                    editWorkGroupName(title);
                }
                break;
        }
        // The base class receives every click after the switch, including the two handled here.
        super.onClick(v);
    }

    private void editWorkGroupName(final String newName) {
        // The dialog is hidden either in onError or in the DataUpdater callback. onCompleted does
        // nothing, so a request that neither errors nor emits leaves the dialog showing.
        showProgressDialog("正在修改群组名称....");
        Api.editWorkGroupName(this, workGroupId, newName).subscribe(new ResultObserver<Result>() {
            @Override
            protected void onError(ApiException e) {
                hideProgressDialog();
                Toast.makeText(ModifyGroupNameActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Result result) {
                //群组名称修改成功,更新本地数据
                DataUpdater.update(ModifyGroupNameActivity.this, "2,3,6", new DataUpdateListener() {
                    @Override
                    public void onResult(final boolean isSuccess) {
                        hideProgressDialog();
                        // The result handling is wrapped in runOnUiThread, so it runs on the main
                        // thread whichever thread calls onResult.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSuccess) {
                                    // setResult comes before finish so the calling screen receives
                                    // RESULT_OK.
                                    setResult(RESULT_OK);
                                    finish();
                                    Toast.makeText(ModifyGroupNameActivity.this, "群组名称修改成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    // If the local update fails, the activity stays open with the
                                    // entered text still in the field.
                                    Toast.makeText(ModifyGroupNameActivity.this, "群组名称修改失败", Toast.LENGTH_SHORT).show();
                                }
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard through the edit text's window while the activity is being
        // destroyed.
        InputUtils.hideInput(et_conversation_title);
    }
}
