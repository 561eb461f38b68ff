/*
 * Lets the user edit one field of their own profile, picked by a string resource id and a current
 * value passed in the launching intent's extras. initWidget inflates exactly one of three
 * ViewStubs: a phone-number form with an SMS code, a gender radio group, or a single text field
 * whose length limit, input type and hint depend on the field. Except in phone mode, the toolbar's
 * right button runs editMyInfo, which compares the entry with the locally stored Person and either
 * closes the screen unchanged or hands the value to the presenter. In phone mode, sendValidCode
 * asks the presenter for a code, the presenter calls startCountDownTimer on success, and the
 * confirm button submits through editMobileNum. The presenter reports back through showToast, the
 * progress dialog and goBack.
 */
package com.eltevel.wechat.ui.selfinfo;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.utils.InputUtils;
import com.eltevel.common.utils.StringUtils;
import com.eltevel.common.widget.TextLengthWatcher;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;

public class SelfInfoEditActivity extends BaseActivity implements SelfInfoEditContract.View {

    private RadioGroup rg_self_info_edit;
    private EditText et_self_info;

    private EditText et_self_info_phone;
    private EditText et_self_info_sms;
    private Button btn_self_info_getSmsCode;
    private Button btn_self_info_confirm;

    private SelfInfoEditContract.Presenter mPresenter;

    /**
     * String resource id of the field being edited; it picks the stub to inflate, the length limit
     * and input type, and the branch editMyInfo takes.
     */
    private int infoFiledNameRes;
    /**
     * Current value of the field, prefilled into the text box; when empty, a hint is shown instead
     * and the length counter starts at 0.
     */
    private String infoFiledValue;


    /**
     * Counts 60 seconds in 1-second ticks after a code is sent, e.g. millisUntilFinished 59000
     * shows "(59)" after the resend label; onFinish re-enables the button and restores its label
     * and color.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            btn_self_info_getSmsCode.setText(getResources().getString(R.string.changePwd_again_getcode_hint)
                    + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            btn_self_info_getSmsCode.setEnabled(true);
            btn_self_info_getSmsCode.setBackgroundResource(R.color.yellow);
            btn_self_info_getSmsCode.setText(R.string.changePwd_getcode_hint);
        }

    };


    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_self_info_edit);
    }

    @Override
    protected void initData() {
        super.initData();
        // initWidget reads both extras, so they must be in place before it runs.
        infoFiledNameRes = getIntent().getExtras().getInt("infoFiledNameRes");
        infoFiledValue = getIntent().getExtras().getString("infoFiledValue");
        // The presenter keeps this activity as its view; its pending requests are dropped in
        // onDestroy.
        mPresenter = new SelfInfoEditPresenter(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setLeftText("我");
        setTitle("修改" + getString(infoFiledNameRes));

        // The phone number is submitted with its own confirm button after SMS verification, so it
        // gets no finish button.
        if (infoFiledNameRes != R.string.person_info_mobilePhoneNum) {
            setRightText(R.string.finish);
        }

        if (infoFiledNameRes == R.string.person_info_mobilePhoneNum) {
            // Only one stub is inflated, so the widgets of the other two stay null; e.g.
            // et_self_info is null in phone and gender modes.
            final View view = ((ViewStub) findViewById(R.id.include_self_info_edit_phone)).inflate();
            et_self_info_phone = (EditText) view.findViewById(R.id.et_self_info_phone);
            et_self_info_sms = (EditText) view.findViewById(R.id.et_self_info_sms);
            btn_self_info_getSmsCode = (Button) view.findViewById(R.id.btn_self_info_getSmsCode);
            btn_self_info_confirm = (Button) view.findViewById(R.id.btn_self_info_confirm);
            // Both buttons route to this activity's onClick, which dispatches on the view id.
            btn_self_info_getSmsCode.setOnClickListener(this);
            btn_self_info_confirm.setOnClickListener(this);
        } else if (infoFiledNameRes == R.string.person_info_gender) {
            View view = ((ViewStub) findViewById(R.id.include_self_info_edit_sex)).inflate();
            rg_self_info_edit = (RadioGroup) view.findViewById(R.id.rg_self_info_edit);
            // Any stored value other than "男", including null or empty, preselects the female
            // button.
            rg_self_info_edit.check(TextUtils.equals("男", infoFiledValue) ? R.id.rb_self_info_male : R.id.rb_self_info_female);
        } else {
            View view = ((ViewStub) findViewById(R.id.include_self_info_edit)).inflate();
            et_self_info = (EditText) view.findViewById(R.id.et_self_info);
            TextView inputLengthView = (TextView) view.findViewById(R.id.tv_self_info_inputLength);
            TextView hintView = (TextView) view.findViewById(R.id.tv_self_info_hint);


            // Fields not listed below (e.g. email, room number, position, department) keep the
            // 60-character default; a name, for example, is capped at 10.
            int maxLength = 60;
            switch (infoFiledNameRes) {
                case R.string.person_info_name:
                    maxLength = 10;
                    break;
                case R.string.person_info_signature:
                case R.string.person_info_workPhoneNum:
                    maxLength = 30;
                    break;
                case R.string.person_info_shortPhoneNum:
                    maxLength = 6;
                    break;
            }

            // Only these fields change the input type; all others keep the one set in the layout.
            switch (infoFiledNameRes) {
                case R.string.person_info_workPhoneNum:
                case R.string.person_info_shortPhoneNum:
                    et_self_info.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case R.string.person_info_email:
                    et_self_info.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
            }

            // setFilters replaces any filters from the layout, so this length cap is the only
            // filter on the box.
            et_self_info.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

            if (TextUtils.isEmpty(infoFiledValue)) {
                et_self_info.setHint("请输入" + getString(infoFiledNameRes));
                et_self_info.addTextChangedListener(new TextLengthWatcher(inputLengthView, 0, maxLength));
            } else {
                et_self_info.setText(infoFiledValue);
                // The LengthFilter also applies to setText, so a stored value longer than the cap
                // is cut; clamping keeps the cursor inside the text, e.g. a 12-character name puts
                // it at 10, not 12.
                et_self_info.setSelection(infoFiledValue.length() > maxLength ? maxLength : infoFiledValue.length());
                // The counter starts from the text actually in the box, which may be the truncated
                // length.
                et_self_info.addTextChangedListener(new TextLengthWatcher(inputLengthView, et_self_info.getText().length(), maxLength));
            }

            // The extra hint is shown only for name, position and department, the three fields
            // editMyInfo sends through editMySpecialInfo instead of editMyInfo.
            switch (infoFiledNameRes) {
                case R.string.person_info_name:
                case R.string.person_info_position:
                case R.string.person_info_department:
                    hintView.setVisibility(View.VISIBLE);
                    break;
                default:
                    hintView.setVisibility(View.GONE);
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The confirm and code buttons exist only in phone mode and toolbar_right only acts in the
        // other modes, so each case runs only with the widgets it needs.
        switch (v.getId()) {
            case R.id.toolbar_right:
                editMyInfo();
                break;
            case R.id.btn_self_info_getSmsCode:
                sendValidCode();
                break;
            case R.id.btn_self_info_confirm:
                editMobileNum();
                break;
        }
        // The base class still receives every click, including those handled above.
        super.onClick(v);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void goBack() {
        // Called only by the presenter after a successful edit; the unchanged-value paths in
        // editMyInfo call finish() directly and set no result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showToast(final String content) {
        // Posted to the UI thread so the toast shows there whichever thread the presenter calls
        // from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelfInfoEditActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void startCountDownTimer() {
        // The button stays disabled until the timer's onFinish re-enables it, so no second code
        // can be requested during the countdown.
        btn_self_info_getSmsCode.setBackgroundResource(R.color.text_colorPrimaryDark);
        btn_self_info_getSmsCode.setEnabled(false);
        timer.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the button after destruction; the field is
        // nulled, so this cleanup runs only once.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        // Drops pending requests so their callbacks no longer reach this destroyed view.
        mPresenter.unSubscribe();
    }

    /**
     * Each branch compares the new value with the locally stored one and calls finish() if they
     * are equal, so no request is made. Otherwise, most branches write the new value into the
     * local Person before the request; the presenter saves that Person only after the server
     * accepts the edit. Name, position and department go through editMySpecialInfo and leave the
     * Person untouched.
     */
    public void editMyInfo() {
        if (null != et_self_info) {
            InputUtils.hideInput(et_self_info);
        }

        // Read fresh from the local database for each submit, not cached from initWidget.
        Person person = mPresenter.getSelfInfo();
        switch (infoFiledNameRes) {
            case R.string.person_info_name:
                if (!TextUtils.equals(person.getName(), et_self_info.getText().toString())) {
                    mPresenter.editMySpecialInfo(et_self_info.getText().toString(), getString(infoFiledNameRes));
                } else {
                    finish();
                }
                break;
            case R.string.person_info_signature:
                if (!TextUtils.equals(person.getSignature(), et_self_info.getText().toString())) {
                    person.setSignature(et_self_info.getText().toString());
                    mPresenter.editMyInfo(et_self_info.getText().toString(), null, null, null, null, null, null, null,
                            "signature", getString(infoFiledNameRes), person);
                } else {
                    finish();
                }
                break;
            case R.string.person_info_email:
                // An email that fails this check stops the submit here, and the screen stays open.
                if (!StringUtils.isEmail(et_self_info.getText().toString())) {
                    Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!TextUtils.equals(person.getEmail(), et_self_info.getText().toString())) {
                    person.setEmail(et_self_info.getText().toString());
                    mPresenter.editMyInfo(null, null, et_self_info.getText().toString(), null, null, null, null, null,
                            "email", getString(infoFiledNameRes), person);
                } else {
                    finish();
                }
                break;
            case R.string.person_info_gender:
                // Female maps to "2"; any other checked id, male or none, maps to "1".
                String newSex = rg_self_info_edit.getCheckedRadioButtonId()
                        == R.id.rb_self_info_female ? "2" : "1";
                // Example: stored "1" with female checked gives "2", which differs, so the change
                // is sent; stored "2" with female checked just finishes.
                if (!TextUtils.equals(person.getSex(), newSex)) {
                    person.setSex(newSex);
                    mPresenter.editMyInfo(null, null, null,
                            rg_self_info_edit.getCheckedRadioButtonId() == R.id.rb_self_info_female ? "2" : "1",
                            null, null, null, null, "sex", getString(infoFiledNameRes), person);
                } else {
                    finish();
                }
                break;
            case R.string.person_info_workPhoneNum:
                if (!TextUtils.equals(person.getWorkPhone(), et_self_info.getText().toString())) {
                    person.setWorkPhone(et_self_info.getText().toString());
                    mPresenter.editMyInfo(null, null, null, null, et_self_info.getText().toString(), null, null, null,
                            "officePhone", getString(infoFiledNameRes), person);
                } else {
                    finish();
                }
                break;
            case R.string.person_info_shortPhoneNum:
                if (!TextUtils.equals(person.getShortPhone(), et_self_info.getText().toString())) {
                    person.setShortPhone(et_self_info.getText().toString());
                    mPresenter.editMyInfo(null, null, null, null, null, et_self_info.getText().toString(), null, null,
                            "shortPhone", getString(infoFiledNameRes), person);
                } else {
                    finish();
                }
                break;
            case R.string.person_info_roomNumber:
                if (!TextUtils.equals(person.getOffice(), et_self_info.getText().toString())) {
                    person.setOffice(et_self_info.getText().toString());
                    mPresenter.editMyInfo(null, null, null, null, null, null, null, et_self_info.getText().toString(),
                            "office", getString(infoFiledNameRes), person);
                } else {
                    finish();
                }
                break;
            case R.string.person_info_position:
                // Position is not a Person field; the current value is looked up through SQLs by
                // the person's id.
                if (!TextUtils.equals(SQLs.getJobPosition(person.getId(), false), et_self_info.getText().toString())) {
                    mPresenter.editMySpecialInfo(et_self_info.getText().toString(), getString(infoFiledNameRes));
                } else {
                    finish();
                }
                break;
            case R.string.person_info_department:
                // The department is compared against the organization names SQLs returns for this
                // person, as one string.
                if (!TextUtils.equals(SQLs.getMyOrganizeNames(person.getId()), et_self_info.getText().toString())) {
                    mPresenter.editMySpecialInfo(et_self_info.getText().toString(), getString(infoFiledNameRes));
                } else {
                    finish();
                }
                break;
        }
    }

    private void sendValidCode() {
        // The number must be non-empty and exactly 11 characters long; a 10-character entry gets
        // the second toast, and digits are not checked here.
        if (TextUtils.isEmpty(et_self_info_phone.getText().toString())) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (11 != et_self_info_phone.getText().toString().length()) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The "104" function type goes to the presenter unchanged.
        mPresenter.sendValidCode("104", et_self_info_phone.getText().toString());
    }

    private void editMobileNum() {
        // Only the code is checked for emptiness; the phone number is read again from its field at
        // submit time and is not length-checked here.
        if (TextUtils.isEmpty(et_self_info_sms.getText().toString())) {
            Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        mPresenter.editMobileNum(et_self_info_sms.getText().toString(), et_self_info_phone.getText().toString());
    }
}
