/*
 * Binds each found message to a row: the sender's name and round avatar looked up from the Person
 * table, the content with the first match of the search text highlighted, and a relative send
 * time. The search text is read from the host activity on every bind, so the activity passed in
 * must be a SearchMessageContentActivity.
 */
package com.eltevel.wechat.ui.conversation.search;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class SearchMessageContentListAdapter extends BaseQuickAdapter<Message, BaseViewHolder> {
    //文字高亮
    public static final String DRAFT_TEXT_FORMAT = "<font color='#2B99ED'>%s</font>";
    private Activity activity;
    public SearchMessageContentListAdapter(Activity activity, int layoutResId, List<Message> data) {
        super(layoutResId, data);
        this.activity = activity;
    }

    @Override
    protected void convert(BaseViewHolder helper, Message item) {
        // A sender missing from the database gives a null name and a null avatar url and
        // character.
        Person person = DBManager.getInstance().findById(item.getSenderId(), Person.class);
        helper.setText(R.id.iv_search_message_senderName, person != null ? person.getName() : null);
        CharAvatarView iv_search_message_senderAvatar = helper.getView(R.id.iv_search_message_senderAvatar);
        iv_search_message_senderAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoaderUtil.getInstance().displayRoundAvatar(
                person != null ? person.getAvatarUrl() : null,
                person != null ? person.getCharacter() : null,
                (CharAvatarView) helper.getView(R.id.iv_search_message_senderAvatar));
        TextView textView = helper.getView(R.id.tv_search_message_content);
        highTextView(textView, item.getContent());
        // getSendTime must not be null, because it is unboxed here.
        helper.setText(R.id.iv_search_message_sendTime, DateTimeUtil.getRelativeTimeSpanString(item.getSendTime().longValue(), false, false));
    }

    private void highTextView(TextView textView, String content){
        String searchText = ((SearchMessageContentActivity)activity).getSearchText();
        // Only the first occurrence is marked, and the match is case-sensitive. Each piece is
        // HTML-encoded before joining, so characters such as '<' stay literal. For example,
        // content 'a<b hi' with text 'hi' gives 'a&lt;b ', then the highlighted 'hi', then an
        // empty tail.
        if (!TextUtils.isEmpty(content) && content.contains(searchText)){
            int start = content.indexOf(searchText);
            String preContent = TextUtils.htmlEncode(content.substring(0, start));
            content = TextUtils.htmlEncode(content.substring(start + searchText.length()));
            String highlight = String.format(DRAFT_TEXT_FORMAT, TextUtils.htmlEncode(searchText));
            textView.setText(Html.fromHtml(preContent + highlight + content));
        }else{
            // Content without the text is shown as plain text and is not parsed as HTML.
            textView.setText(content);
        }
    }
}
