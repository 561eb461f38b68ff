/*
 * Callback that receives the tapped view and the Organize item behind the tapped span.
 */
package com.eltevel.wechat.widget;

import android.view.View;

import com.eltevel.wechat.db.models.Organize;

/**
 * 实现此接口，监听用户的点击事件
 */

public interface TextTopicClickListener {
    void onTopicClick(View view, Organize topic);
}
