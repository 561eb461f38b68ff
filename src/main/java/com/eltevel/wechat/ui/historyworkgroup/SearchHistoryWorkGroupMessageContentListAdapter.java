/*
 * Binds each search hit to a row showing the sender from the local database, the message text with
 * the current query highlighted, and a relative send time. The query is read back from the owning
 * activity on each bind, so the adapter must be built with a
 * SearchHistoryWorkGroupMessageContentActivity or the cast in highTextView fails.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

/**
 * 搜索群消息.
 */

public class SearchHistoryWorkGroupMessageContentListAdapter extends BaseQuickAdapter<HistoryWorkGroupMessage, BaseViewHolder> {
    private Activity activity;

    public SearchHistoryWorkGroupMessageContentListAdapter(Activity activity, int layoutResId, List<HistoryWorkGroupMessage> data) {
        super(layoutResId, data);
        this.activity = activity;
    }

    @Override
    protected void convert(BaseViewHolder helper, HistoryWorkGroupMessage item) {
        // The sender id is looked up as a string key; when no Person is found, the name and avatar
        // views are not set for this row.
        Person person = DBManager.getInstance().findById(item.messageVO.senderId + "", Person.class);
        if (person != null) {
            helper.setText(R.id.iv_search_message_senderName, person.getName());
            CharAvatarView charAvatarView = helper.getView(R.id.iv_search_message_senderAvatar);
            charAvatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(), (CharAvatarView) helper.getView(R.id.iv_search_message_senderAvatar));
        }
        highTextView((TextView) helper.getView(R.id.tv_search_message_content), item.messageVO.content);
        // sendTime is unboxed to a long and shown relative to now.
        helper.setText(R.id.iv_search_message_sendTime, DateTimeUtil.getRelativeTimeSpanString(item.messageVO.sendTime.longValue(), false, false));
    }

    /**
     * 关键字高亮显示
     */
    private void highTextView(TextView view, String text) {
        String searchText = ((SearchHistoryWorkGroupMessageContentActivity) activity).getSearchText();
       /* 关键字高亮显示的起始位置*/
        if (!TextUtils.isEmpty(text) && text.contains(searchText)) {
            // Only the first occurrence is highlighted. Example: text "hello world" with query
            // "wor" gives start 6 and end 9, so the parts are "hello ", "wor" and "ld".
            int start = text.indexOf(searchText);
           /* 关键字的结束位置*/
            int end = start + searchText.length();
           /* 关键字前面的文本*/
            String beforeStr = "" + TextUtils.htmlEncode(text.substring(0, start));
           /* 关键字后面的文本*/
            String afterStr = "" + TextUtils.htmlEncode(text.substring(end));

            // Each part is HTML-encoded, so characters such as < or & in a message show literally
            // and only the font tag acts as markup.
            view.setText(Html.fromHtml(beforeStr + String.format(DRAFT_TEXT_FORMAT, TextUtils.htmlEncode(searchText)) + afterStr));
        } else {
            // With empty text or no match, the text is shown plain.
            view.setText(text);
        }
    }

    /**
     * Wraps the encoded query in a blue font tag for Html.fromHtml.
     */
    public static final String DRAFT_TEXT_FORMAT = "<font color='#2B99ED'>%s</font>";
}
