/*
 * TextView that shows a list of Organize items as a comma-separated run of clickable names. All
 * three constructors route through initView. initView installs link movement, so taps reach each
 * TopicSpan, and makes the tap highlight transparent. setTopics rebuilds the whole text, giving
 * each name a span that carries the listener set at that moment.
 */
package com.eltevel.wechat.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.Organize;

import java.util.List;

public class TopicTextView extends TextView {
    private Context mContext;//上下文对象
    private TopicTextView instance;
    private TextTopicClickListener textTopicClickListener;
    private ForegroundColorSpan colorSpan;
    private StyleSpan boldSpan;


    public void setTextTopicClickListener(TextTopicClickListener textTopicClickListener) {
        this.textTopicClickListener = textTopicClickListener;
    }

    public TopicTextView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public TopicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public TopicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        instance = this;
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Call setTextTopicClickListener first: each span captures the listener when it is built, so
     * changing the listener later does not affect text already shown.
     */
    public void setTopics(List<Organize> logoutList) {
        // Clearing first makes each call replace the earlier topics instead of appending to them;
        // an empty list leaves the view blank.
        setText("");
        int listSize = logoutList.size();
        for (int i = 0; i < listSize; i++) {
            Organize topic = logoutList.get(i);
            SpannableStringBuilder spannableString = new SpannableStringBuilder(topic.getName());
            spannableString.setSpan(new TopicSpan(topic, getResources(), textTopicClickListener, true), 0, topic.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            append(spannableString);

            SpannableStringBuilder span = new SpannableStringBuilder(" , ");
            span.setSpan(new TopicSpan(topic,getResources(),null,false), 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The separator goes only between names, so items A, B and C render as "A , B , C".
            if (i < listSize - 1) {
                append(span);
            }
        }
    }


}
