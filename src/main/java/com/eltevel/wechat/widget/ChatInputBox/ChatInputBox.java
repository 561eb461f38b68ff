/*
 * Chat composer view that inflates its own layout and switches between typed text, hold-to-record
 * voice, an emoji panel, a function panel, an SMS mode and a bar of actions on selected messages.
 * Once inflation finishes it loads the emoji pack names and wires every button to an
 * OnOperationListener, which receives sends, recordings, mention picking and message actions. The
 * panel under the text box is a ViewPager whose adapter is rebuilt for each panel type. A
 * SoftKeyboardStateHelper closes that panel whenever the keyboard opens, and opening the panel
 * first asks the keyboard to hide. Mention ids travel in the EditText's tag until a message is
 * sent.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevel.common.utils.SystemTool;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.StringUtil;
import com.eltevel.wechat.widget.RecordButton;
import com.eltevel.wechat.widget.WrapContentHeightViewPager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatInputBox extends RelativeLayout implements SoftKeyboardStateHelper.SoftKeyboardStateListener {


    /**
     * Panel types kept in layoutType. FACE has the same value as
     * ChatInputCategoryAdapter.EMOTION_MODE, so passing a type to the adapter as its mode gives
     * emoji pages for FACE and a single function page for any other type.
     */
    public static final int LAYOUT_TYPE_HIDE = 0;
    public static final int LAYOUT_TYPE_FACE = 1;
    public static final int LAYOUT_TYPE_MORE = 2;
    /**
     * Last panel type chosen through changeLayout. It stays set after the panel hides, so it is
     * only meaningful together with isShow().
     */
    private int layoutType = LAYOUT_TYPE_HIDE;

    private OnOperationListener listener;
    private CheckBox mBtnVoice;
    private EditText mEtMsg;
    private Button mBtnFace;
    private PagerSlidingTabStrip mFaceTabs;
    private RecordButton mBtnSpeak;
    private Button mBtnMore;
    private Button mBtnSms;
    private Button mBtnSend;
    private WrapContentHeightViewPager mPagerFace;
    private RelativeLayout mRlFace;
    private SoftKeyboardStateHelper mKeyboardHelper;
    private InputLayoutStateListener inputLayoutStateListener;

    /**
     * Pack names used as pager tabs: two fixed entries at index 0 and 1, then the names read from
     * the database. Every adapter built here shares this list.
     */
    private List<String> emoticonPacks;
    private ChatInputCategoryAdapter adapter;
    private LinearLayout messageOperationLayout;
    private ImageButton mBtnForwardMsg;
    private ImageButton mBtnDeleteMsg;
    private ImageButton mBtnFavouriteMsg;
    private ImageButton mBtnEmailMsg;
    private LinearLayout inputLayout;
    private Context context;
    private LinearLayout mBottomBar;

    public ChatInputBox(Context context) {
        super(context);
        init(context);
    }

    public ChatInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatInputBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public InputLayoutStateListener getInputLayoutStateListener() {
        return inputLayoutStateListener;
    }

    public void setInputLayoutStateListener(
            InputLayoutStateListener inputLayoutStateListener) {
        this.inputLayoutStateListener = inputLayoutStateListener;
    }

    /**
     * Runs from every constructor and adds chat_input_box as a full-width child. The child views
     * are only looked up later, in onFinishInflate.
     */
    private void init(Context context) {
        this.context = context;
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        this.addView(View.inflate(context, R.layout.chat_input_box, null), params);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initData must run before initWidget because the first adapter is built from
        // emoticonPacks.
        initData();
        initWidget();
    }

    private void initData() {
        // Requires the context to be an Activity. The helper watches its decor view and reports
        // keyboard changes to onSoftKeyboardOpened and onSoftKeyboardClosed here.
        mKeyboardHelper = new SoftKeyboardStateHelper(((Activity) getContext()).getWindow()
                .getDecorView());
        mKeyboardHelper.addSoftKeyboardStateListener(this);
        // The returned list must accept insertions, because the two fixed pack names are placed
        // ahead of the stored ones.
        emoticonPacks = SQLs.getEmojiPacks();
        emoticonPacks.add(0, "默认");
        emoticonPacks.add(1, "自定义");
    }

    public RecordButton getmBtnSpeak() {
        return mBtnSpeak;
    }

    private void initWidget() {

        mBtnVoice = (CheckBox) findViewById(R.id.inputBox_btn_voice);
        mEtMsg = (EditText) findViewById(R.id.inputBox_et_message);
        mBtnFace = (Button) findViewById(R.id.inputBox_btn_face);
        mBtnSpeak = (RecordButton) findViewById(R.id.inputBox_btn_record);
        mBtnMore = (Button) findViewById(R.id.inputBox_btn_more);
        mBtnSms = (Button) findViewById(R.id.inputBox_btn_sms);
        mBtnSend = (Button) findViewById(R.id.inputBox_btn_send);
        mRlFace = (RelativeLayout) findViewById(R.id.inputBox_layout_face);

        inputLayout = (LinearLayout) findViewById(R.id.layout_input);
        messageOperationLayout = (LinearLayout) findViewById(R.id.layout_messageOperation);
        mBtnForwardMsg = (ImageButton) findViewById(R.id.ib_msg_forward);
        mBtnDeleteMsg = (ImageButton) findViewById(R.id.ib_msg_delete);
        mBtnFavouriteMsg = (ImageButton) findViewById(R.id.ib_msg_favourite);
        mBtnEmailMsg = (ImageButton) findViewById(R.id.ib_msg_email);

        mBottomBar = (LinearLayout) findViewById(R.id.inputBox_bottomBar);
        mPagerFace = (WrapContentHeightViewPager) findViewById(R.id.inputBox_pagers_face);
        // Keeps two pages on each side of the current page alive while paging.
        mPagerFace.setOffscreenPageLimit(2);
        mFaceTabs = (PagerSlidingTabStrip) findViewById(R.id.inputBox_tabs);
        // Initial emoji-mode adapter. It is not attached to the pager until changeLayout runs, but
        // setOnOperationListener stores the listener in it.
        adapter = new ChatInputCategoryAdapter(((FragmentActivity) getContext())
                .getSupportFragmentManager(), this,
                emoticonPacks, ChatInputCategoryAdapter.EMOTION_MODE);

        mBtnVoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already flipped its state when this runs. Checked means record
                // mode: the panel and keyboard are hidden and the record button replaces the text
                // box. Unchecked restores the text box and opens the keyboard.
                hideInputLayout();
                if (mBtnVoice.isChecked()) {
                    mBtnVoice.setChecked(true);
                    hideKeyboard(context);
                    mBtnSpeak.setVisibility(VISIBLE);
                    mEtMsg.setVisibility(GONE);
                } else {
                    mBtnSpeak.setVisibility(GONE);
                    mEtMsg.setVisibility(VISIBLE);
                    mEtMsg.requestFocus();
                    mEtMsg.requestFocusFromTouch();
                    showKeyboard(context);
                    mBtnVoice.setChecked(false);
                }
            }
        });
        mBtnSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SMS button leaves SMS mode, restoring the normal buttons and hiding the
                // keyboard.
                showSmsView(false);
            }
        });


        // Both buttons share one toggle listener that differs only in the panel type it opens.
        mBtnFace.setOnClickListener(getFunctionBtnListener(LAYOUT_TYPE_FACE));
        mBtnMore.setOnClickListener(getFunctionBtnListener(LAYOUT_TYPE_MORE));

        mBtnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendText();
            }
        });


        mEtMsg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the text box closes the panel so that only the keyboard shows.
                hideInputLayout();
            }
        });
        mEtMsg.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of delete is handled, and only when there is text. Returning
                // false leaves the keystroke to the editor's default handling.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mEtMsg.getText().toString().length() > 0) {
                        //判断最后一个字符是不是昵称结尾
                        Character ch = mEtMsg.getText().toString().charAt(mEtMsg.getText().toString().length() - 1);
                        // A mention is '@', a nickname and a trailing backspace character used as
                        // an end marker. Example: "hi @ab" plus the marker gives result
                        // "@ab"+marker (length 4) at start 3. replace(3, 6) removes "@ab" and
                        // leaves the marker for the default delete handling.
                        Pattern p = Pattern.compile("^[\\s\\S]*(@.+?\b)$");
                        Matcher m = p.matcher(mEtMsg.getText().toString());
                        if (m.find() && ch.charValue() == '\b') {
                            String result = m.group(1);//result:@昵称
                            int start = mEtMsg.getText().toString().lastIndexOf(result);

                            mEtMsg.getText().replace(start, start + result.length() - 1, "");
                        }

                    }
                }
                return false;
            }
        });
        mEtMsg.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calls pickPersons only when an '@' was just typed at the end of the text. The
                // start == 0 test short-circuits before the character in front of the '@' is read;
                // for a lone '@' that character would not exist. Otherwise the character must not
                // be a letter or digit, so "hi @" opens the picker but "abc@" does not.
                if (mEtMsg.getSelectionStart() > 0 && count > 0 && start + count == s.length()) {
                    if (s.toString().charAt(s.toString().length() - 1) == '@') {
                        if (start == 0 || !StringUtil.isDigitOrLetter(s.toString().charAt(s.toString().length() - 2))) {
                            listener.pickPersons();
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEtMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action sends the same way as the Send button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendText();
                }
                return false;
            }
        });

        // Recording events are forwarded only when a listener is set.
        mBtnSpeak.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
            @Override
            public void onStartRecord() {
                if (listener != null) {
                    listener.onStartRecord();
                }
            }

            @Override
            public void onFinishedRecord(String audioPath, long audioTime) {
                if (listener != null) {
                    listener.sendVoiceMessage(audioPath, audioTime);
                }
            }
        });

        // The four message action buttons call the listener directly, so it must be set before the
        // action bar is used.
        mBtnForwardMsg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.forwardMessages();
            }
        });
        mBtnDeleteMsg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.deleteMessages();
            }
        });
        mBtnFavouriteMsg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.favouriteMessages();
            }
        });
        mBtnEmailMsg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sendEmailMessages();
            }
        });
    }

    /**
     * Does nothing without a listener or with empty text. Mention ids from the tag are sent only
     * when the text holds the backspace end marker, and the tag is cleared afterwards. SMS mode is
     * recognised by the SMS button being visible; in that mode the same text also goes out as an
     * SMS unless no SIM card is found. Any non-empty send empties the box.
     */
    private void sendText() {
        if (listener != null) {
            String msg = mEtMsg.getText().toString();
            String mentionedIds = (String) mEtMsg.getTag();
            if (!TextUtils.isEmpty(msg)) {
                if (msg.contains("\b")) {
                    listener.sendTextMessage(msg, mentionedIds);
                    mEtMsg.setTag(null);
                } else {
                    listener.sendTextMessage(msg, null);
                }
                //如果是短信模式，则发送短信
                if (mBtnSms.getVisibility() == View.VISIBLE) {
                    if (!SystemTool.hasSimCard(context)) {
                        ActivityUtil.showToast(R.string.sim_card_absent_hint);
                    } else {
                        listener.sendSms(msg);
                    }
                }
                mEtMsg.setText(null);
            }
        }
    }

    private OnClickListener getFunctionBtnListener(
            final int which) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button of the panel that is already open closes it and brings the
                // keyboard back. In any other case that panel opens; for the emoji panel, voice
                // mode is first switched back to the text box.
                if (isShow() && which == layoutType) {
                    hideInputLayout();
                    showKeyboard(context);
                } else {
                    // 显示表情布局时切换回文字输入框
                    if (which == LAYOUT_TYPE_FACE) {
                        mBtnSpeak.setVisibility(GONE);
                        mEtMsg.setVisibility(VISIBLE);
                        mEtMsg.requestFocus();
                        mEtMsg.requestFocusFromTouch();
                        mBtnVoice.setChecked(false);
                    }
                    hideKeyboard(context);
                    changeLayout(which);
                    showInputLayout();
                }
            }
        };
    }

    /**
     * 改变输入框下的布局
     *
     * @param which
     */
    private void changeLayout(int which) {
        // A new adapter is built on every switch, with the panel type as its mode. It receives the
        // current listener here because fragments copy the listener when they are created. The
        // bottom bar is hidden only for the function panel.
        adapter = new ChatInputCategoryAdapter(((FragmentActivity) getContext())
                .getSupportFragmentManager(), this,
                emoticonPacks, which);
        adapter.setOnOperationListener(listener);
        this.layoutType = which;
        mPagerFace.setAdapter(adapter);
        mFaceTabs.setViewPager(mPagerFace);
        if (layoutType == LAYOUT_TYPE_MORE)
            mBottomBar.setVisibility(GONE);
        else mBottomBar.setVisibility(VISIBLE);
    }

    public void updateEmojiFragment() {
        // Index 1 is the second fixed pack inserted in initData. The page is refreshed only when
        // its fragment is currently visible.
        EmojiFragment currentEmojiFragment = (EmojiFragment) adapter.instantiateItem(mPagerFace, 1);
        if (currentEmojiFragment != null && currentEmojiFragment.isVisible()) {
            currentEmojiFragment.update();
        }
    }

    public EditText getEditTextBox() {
        return mEtMsg;
    }

    public void showInputLayout() {
        hideKeyboard(context);
        // The panel appears 50 ms after the keyboard is asked to hide. The state listener is
        // called without a null check, so setInputLayoutStateListener must have been called first.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlFace.setVisibility(VISIBLE);
                inputLayoutStateListener.onInputLayoutOpened();
            }
        }, 50);
    }

    public boolean isShow() {
        return mRlFace.getVisibility() == View.VISIBLE;
    }

    public void hideInputLayout() {
        mRlFace.setVisibility(View.GONE);
    }

    public void showMessageOperationLayout() {
        hideKeyboard(context);
        hideInputLayout();
        inputLayout.setVisibility(View.GONE);
        // Slides the action bar up from one parent height below into place over 500 ms. Its
        // buttons start disabled until enableMessageOperationBtns(true) is called.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(500);
        enableMessageOperationBtns(false);
        messageOperationLayout.setVisibility(VISIBLE);
        messageOperationLayout.startAnimation(animation);
    }

    public void hideMessageOperationLayout() {
        hideInputLayout();
        hideKeyboard(context);
        inputLayout.setVisibility(VISIBLE);
        messageOperationLayout.setVisibility(GONE);
    }

    public boolean isMessageOperationLayoutShow() {
        return messageOperationLayout.getVisibility() == VISIBLE;
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard(Context context) {
        Activity activity = ((Activity) context);
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when the input method is active and some view in the
            // activity has focus. It uses this view's window token.
            if (imm.isActive() && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0); // 强制隐藏键盘
            }
        }
    }

    /**
     * 显示软键盘
     */
    public void showKeyboard(Context context) {
        Activity activity = ((Activity) context);
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(getWindowToken(), 0);
            // toggleSoftInput flips the keyboard's current state, so a call made while the
            // keyboard is already up can hide it.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void setOnOperationListener(OnOperationListener listener) {
        this.listener = listener;
        // The adapter exists only after onFinishInflate, so this must be called after inflation.
        // Adapters built later by changeLayout take the stored listener.
        adapter.setOnOperationListener(listener);
    }

    /**
     * true enters SMS mode: voice and emoji are disabled, the SMS button that sendText checks
     * replaces the more button, a hint and grey text mark the mode, the panel closes and the
     * keyboard opens. false reverses these changes and hides the keyboard.
     */
    public void showSmsView(boolean enabled) {
        mBtnVoice.setEnabled(!enabled);
        mBtnFace.setEnabled(!enabled);
        mBtnMore.setVisibility(enabled ? GONE : VISIBLE);
        mBtnSms.setVisibility(enabled ? VISIBLE : GONE);
        mEtMsg.setHint(enabled ? getResources().getString(R.string.chat_send_sms_hint) : "");
        mEtMsg.setTextColor(enabled ? getResources().getColor(R.color.text_gray) : getResources()
                .getColor(R.color.black));
        if (enabled) {
            hideInputLayout();
            showKeyboard(context);
        } else hideKeyboard(context);
    }

    /**
     * Enables or disables all four action buttons together and swaps each icon to its matching
     * enabled or disabled drawable.
     */
    public void enableMessageOperationBtns(boolean enabled) {
        mBtnForwardMsg.setEnabled(enabled);
        mBtnEmailMsg.setEnabled(enabled);
        mBtnFavouriteMsg.setEnabled(enabled);
        mBtnDeleteMsg.setEnabled(enabled);
        mBtnForwardMsg.setImageResource(enabled ? R.drawable.msg_forward_enable : R.drawable.msg_forward);
        mBtnDeleteMsg.setImageResource(enabled ? R.drawable.msg_delete_enable : R.drawable.msg_delete);
        mBtnFavouriteMsg.setImageResource(enabled ? R.drawable.msg_favourite_enable : R.drawable.msg_favourite);
        mBtnEmailMsg.setImageResource(enabled ? R.drawable.msg_email_enable : R.drawable.msg_email);
    }

    /**
     * 输入栏面板打开事件
     */
    public interface InputLayoutStateListener {
        void onInputLayoutOpened();
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // Opening the keyboard always closes the panel under the text box.
        hideInputLayout();
    }

    @Override
    public void onSoftKeyboardClosed() {
    }
}
