/*
 * Binds one page of results from a single search category to list rows. The constructor maps each
 * SearchResult type to a layout. convert fills the row for the item's type, and highTextView
 * colours the first occurrence of the search text, which it reads from the hosting
 * SearchMoreActivity at bind time. Message rows look up their Conversation by id to get the title
 * and avatar.
 */
package com.eltevel.wechat.ui.search;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class SearchMoreItemListAdapter extends BaseMultiItemQuickAdapter<SearchResultItem, BaseViewHolder> {
	/**
	 * HTML template that wraps the matched text; Html.fromHtml turns the font colour into a
	 * coloured span.
	 */
	public static final String DRAFT_TEXT_FORMAT = "<font color='#2B99ED'>%s</font>";
	/**
	 * Must be a SearchMoreActivity, because highTextView casts it to read the search text.
	 */
	private Activity activity;

	public SearchMoreItemListAdapter(Activity activity, List<SearchResultItem> data) {
		super(data);
		this.activity = activity;
		addItemType(SearchResult.TYPE_PERSON, R.layout.item_contact_person);
		// Work groups and departments share one layout, so their cases below write to the same
		// view ids.
		addItemType(SearchResult.TYPE_WORKGROUP, R.layout.item_contact_group);
		addItemType(SearchResult.TYPE_ORGANIZE, R.layout.item_contact_group);
		addItemType(SearchResult.TYPE_MESSAGE, R.layout.item_search_message);
	}

	@Override
	protected void convert(BaseViewHolder helper, SearchResultItem item) {
		switch (item.getItemType()) {
			case SearchResult.TYPE_MESSAGE:
				final SearchMessageResult searchMessageResult = item.t.searchMessageResult;

				Conversation conversation = DBManager.getInstance().findById(searchMessageResult.conversationId, Conversation.class);

				helper.setText(R.id.iv_search_message_senderName, conversation.getTitle());
				ImageLoaderUtil.getInstance().displayRoundAvatar(conversation.getAvatar(), conversation.getCharacter(),
						(CharAvatarView) helper.getView(R.id.iv_search_message_senderAvatar));
				// A conversation with several matches shows only a count, so three messages give
				// 3条相关记录; a single match shows its content with the hit highlighted.
				if (searchMessageResult.messageList.size() > 1) {
					helper.setText(R.id.tv_search_message_content, searchMessageResult.messageList.size() + "条相关记录");
				} else {
					highTextView((TextView) helper.getView(R.id.tv_search_message_content), searchMessageResult.messageList.get(0).getContent());
				}
				break;
			case SearchResult.TYPE_PERSON:
				Person person = item.t.person;

				highTextView((TextView) helper.getView(R.id.tv_contact_person_name), person.getName());

				((CharAvatarView) helper.getView(R.id.iv_contact_person_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(),
						(CharAvatarView) helper.getView(R.id.iv_contact_person_avatar));

				// The job number and the position each get a localised label prefix; the position
				// comes from SQLs.getJobPosition for the person's id.
				helper.setText(R.id.tv_contact_person_jobNum, mContext.getResources().getString(R.string.contacts_person_jobNum) + person.getJobNum());
				helper.setText(R.id.tv_contact_person_duty, mContext.getString(R.string.contacts_person_position) + SQLs.getJobPosition(person.getId(), false));
				break;
			case SearchResult.TYPE_WORKGROUP:
				WorkGroup workGroup = item.t.workGroup;

				highTextView((TextView) helper.getView(R.id.tv_contact_group_name), workGroup.getName());

				ImageLoaderUtil.getInstance().displayRoundAvatar(workGroup.getAvatarUrl(), null,
						(CharAvatarView) helper.getView(R.id.iv_contact_group_avatar));
				break;
			case SearchResult.TYPE_ORGANIZE:
				Organize organize = item.t.organize;

				highTextView((TextView) helper.getView(R.id.tv_contact_group_name), organize.getName());

				ImageLoaderUtil.getInstance().displayRoundAvatar(organize.getAvatarUrl(), null,
						(CharAvatarView) helper.getView(R.id.iv_contact_group_avatar));
				break;
		}
	}

	/**
	 * 加亮显示文本中搜索到的文字
	 */
	private void highTextView(TextView tv_name, String string) {
		// Only the first occurrence is highlighted. For string 张三丰 and search text 三, startIndex
		// is 1, before is 张 and after is 丰, giving 张 + coloured 三 + 丰. Each piece is HTML-encoded
		// separately, so characters such as < in a name show literally instead of being read as
		// markup.
		String text = ((SearchMoreActivity) activity).getSearchText();
		// Empty strings, and strings without the search text, are set as plain text with no HTML
		// parsing.
		if (TextUtils.isEmpty(string) || !string.contains(text)) {
			tv_name.setText(string);
		} else {
			int startIndex = string.indexOf(text);
			String highlightText = String.format(DRAFT_TEXT_FORMAT, TextUtils.htmlEncode(text));
			String before = TextUtils.htmlEncode(string.substring(0, startIndex));
			String after = TextUtils.htmlEncode(string.substring(startIndex + text.length()));
			String finalText = before + highlightText + after;
			tv_name.setText(Html.fromHtml(finalText));
		}
	}

}
