/*
 * Collects a time range and one or more message categories, asks the server for the matching chat
 * messages, and hands a non-empty result to MessageReductionTask to write them locally. The two
 * time fields keep their chosen epoch milliseconds as view tags, and three toggles record the
 * categories. canReduction rechecks both after every change to enable or dim the restore button.
 * Pressing the button checks the order of the range and asks for confirmation. recoveryMessages
 * then sends the request while a modal progress dialog, shared with the task, stays up until one
 * of them dismisses it.
 */
package com.eltevel.wechat.ui.reduction;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.widget.InfoTextView;
import com.eltevel.wechat.widget.ReboundToggleButton;
import com.eltevel.wechat.widget.TimePicker.TimePickerView;

import java.util.Date;

public class MessageReductionFragment extends BaseFragment implements View.OnClickListener {
    private InfoTextView itv_startTime, itv_endTime;
    private ReboundToggleButton rtb_systemMessage, rtb_personMessage, rtb_groupMessage;
    private Button btn_reduction;
    private MaterialDialog progressDialog;
    /**
     * Tells pickTime which time field a selection is written to.
     */
    private final static int START_TIME = 0, END_TIME = 1;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reduction_message, container, false);
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        itv_startTime = (InfoTextView) root.findViewById(R.id.itv_messageReduction_startTime);
        itv_endTime = (InfoTextView) root.findViewById(R.id.itv_messageReduction_endTime);
        itv_startTime.setOnClickListener(this);
        itv_endTime.setOnClickListener(this);
        rtb_systemMessage = (ReboundToggleButton) root.findViewById(R.id.rtb_messageReduction_system);
        rtb_personMessage = (ReboundToggleButton) root.findViewById(R.id.rtb_messageReduction_person);
        rtb_groupMessage = (ReboundToggleButton) root.findViewById(R.id.rtb_messageReduction_group);
        rtb_systemMessage.setOnClickListener(this);
        rtb_personMessage.setOnClickListener(this);
        rtb_groupMessage.setOnClickListener(this);
        btn_reduction = (Button) root.findViewById(R.id.btn_reduction);
        btn_reduction.setOnClickListener(this);
        // Built once and reused for the request and for the task's progress text; with outside
        // taps ignored and back swallowed, the user cannot close it, so code must always dismiss
        // it.
        progressDialog = new MaterialDialog.Builder(getContext())
                .widgetColorRes(R.color.active)
                .keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        //屏蔽返回键
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                })
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_messageReduction_startTime:
                pickTime(START_TIME);
                break;
            case R.id.itv_messageReduction_endTime:
                pickTime(END_TIME);
                break;
            case R.id.rtb_messageReduction_system:
                // Each toggle flips its own state on click, and the button's enabled state is then
                // recomputed.
                rtb_systemMessage.toggle();
                canReduction();
                break;
            case R.id.rtb_messageReduction_person:
                rtb_personMessage.toggle();
                canReduction();
                break;
            case R.id.rtb_messageReduction_group:
                rtb_groupMessage.toggle();
                canReduction();
                break;
            case R.id.btn_reduction:
                // The casts unbox the Long tags set in pickTime; canReduction only enables the
                // button once both tags are non-null.
                long startTime = (long) itv_startTime.getTag();
                long endTime = (long) itv_endTime.getTag();
                // Equal times are rejected too: a start and an end of 1000 show the toast instead
                // of the dialog.
                if (startTime < endTime) {
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.title_isconfirm_reduction)
                            .canceledOnTouchOutside(false)
                            .negativeText(R.string.cancel)
                            .negativeColorRes(R.color.active)
                            .positiveText(R.string.confirm)
                            .positiveColorRes(R.color.active)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Only the positive button starts the restore; cancel just
                                    // closes the dialog.
                                    recoveryMessages();
                                }
                            })
                            .build()
                            .show();
                } else {
                    Toast.makeText(getActivity(), "结束时间必须大于开始时间，请重新选择！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void pickTime(final int type) {
        TimePickerView pickerView = new TimePickerView(getActivity(), TimePickerView.Type.ALL);
        // The picker always opens on the current time, not on a value chosen earlier.
        pickerView.setTime(new Date());
        pickerView.setCyclic(true);
        pickerView.setCancelable(true);
        pickerView.setTitle(type == START_TIME ? "选择开始时间" : "选择结束时间");
        pickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                long value = date.getTime();
                // The shown text has minute precision while the tag keeps full milliseconds, so
                // two times that show the same minute can still compare as different.
                String dateString = DateTimeUtil.formatDateTime("yyyy年M月d日HH:mm", value).toString();
                if (type == START_TIME) {
                    itv_startTime.setValue(dateString);
                    itv_startTime.setTag(value);
                } else if (type == END_TIME) {
                    itv_endTime.setValue(dateString);
                    itv_endTime.setTag(value);
                }
                canReduction();
            }
        });
        pickerView.show();
    }

    private void canReduction() {
        // The time is chosen once both tags exist, and the type once at least one toggle is on.
        boolean isCheckedTime = itv_startTime.getTag() != null && itv_endTime.getTag() != null;
        boolean isCheckedType = rtb_systemMessage.isToggleOn() || rtb_personMessage.isToggleOn() || rtb_groupMessage.isToggleOn();
        if (isCheckedTime && isCheckedType) {
            btn_reduction.setAlpha(1);
            btn_reduction.setEnabled(true);
        } else {
            // The button is dimmed to half alpha as well as disabled, so its state can be seen.
            btn_reduction.setAlpha(0.5f);
            btn_reduction.setEnabled(false);
        }
    }

    public void recoveryMessages() {
        long startTime = (long) itv_startTime.getTag();
        long endTime = (long) itv_endTime.getTag();
        // Builds a comma-ended list of category codes, system 0, person 1 and group 2: system and
        // group on gives "0,2,", trailing comma included.
        String types = "";
        if (rtb_systemMessage.isToggleOn()) {
            types += "0,";
        }
        if (rtb_personMessage.isToggleOn()) {
            types += "1,";
        }
        if (rtb_groupMessage.isToggleOn()) {
            types += "2,";
        }
        progressDialog.setContent("正在获取相关聊天记录");
        progressDialog.show();
        // Only the array inside the returned page is used.
        Api.recoveryMessage(getActivity(), startTime, endTime, types)
                .subscribe(new ResultObserver<PagingResult<MessageVO>>() {

                    @Override
                    protected void onError(ApiException e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        // On failure the dialog is closed here, since no task will run.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(PagingResult<MessageVO> result) {
                        // A non-empty result passes the same dialog to the task, which updates it
                        // and later closes it; an empty one closes it here.
                        if (result.array.size() > 0) {
                            new MessageReductionTask(progressDialog).execute(result);
                        } else {
                            Toast.makeText(getActivity(), "没有可还原的聊天记录！", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }
                });
    }
}
