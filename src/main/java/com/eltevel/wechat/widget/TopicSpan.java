/*
 * Clickable span for one Organize item. It paints its text without an underline, in either the
 * active colour or black. On a click it passes the item to the listener, if one was given.
 */
package com.eltevel.wechat.widget;

import android.content.res.Resources;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.Organize;

public class TopicSpan extends ClickableSpan {

    /**
     * Defaults to true, so the three-argument constructor gives active-coloured text.
     */
    boolean isColor=true;
    private Organize topic;
    private Resources resources;
    private TextTopicClickListener topicClickListener;
    private StyleSpan boldSpan;

    public TopicSpan(Organize topic, Resources resources, TextTopicClickListener topicClickListener) {
        this.topic = topic;
        this.resources = resources;
        this.topicClickListener = topicClickListener;
    }

    public TopicSpan(Organize topic, Resources resources, TextTopicClickListener topicClickListener, Boolean isColor) {
        this.topic = topic;
        this.resources = resources;
        this.topicClickListener = topicClickListener;
        this.isColor=isColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call applies the link colour and an underline; both are then overridden below.
        super.updateDrawState(ds);
        ds.setUnderlineText(false); //设置是否有下划线
        if(isColor){
            ds.setColor(resources.getColor(R.color.active));
        }else{
            ds.setColor(resources.getColor(R.color.black));
        }
    }

    @Override
    public void onClick(View widget) {
        // A null listener makes the span do nothing on click, as with the separators TopicTextView
        // adds.
        if (topicClickListener != null) {
            topicClickListener.onTopicClick(widget, topic);
        }
    }
}
