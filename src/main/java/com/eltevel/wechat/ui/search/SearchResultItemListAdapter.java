/*
 * Binds the grouped search overview, where section headers, up to three results per category and
 * more entries share one list. The constructor maps each type code to a layout, with all four more
 * types on one layout. convert fills a row by its type and convertHead writes the section title.
 * highTextView reads the search text from the hosting SearchActivity at bind time.
 */
package com.eltevel.wechat.ui.search;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseSectionMultiItemQuickAdapter;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class SearchResultItemListAdapter extends BaseSectionMultiItemQuickAdapter<SearchResultItem, BaseViewHolder> {
	/**
	 * HTML template for the highlighted match; Html.fromHtml turns the font colour into a coloured
	 * span.
	 */
	public static final String DRAFT_TEXT_FORMAT = "<font color='#2B99ED'>%s</font>";
	/**
	 * Must be a SearchActivity, because highTextView casts it to read the search text.
	 */
	private Activity activity;

	/**
	 * sectionHeadResId is the header row layout passed to the base adapter; convertHead fills it.
	 */
	public SearchResultItemListAdapter(Activity activity, int sectionHeadResId, List<SearchResultItem> data) {
		super(sectionHeadResId, data);
		this.activity = activity;
		addItemType(SearchResult.TYPE_PERSON, R.layout.item_contact_person);
		addItemType(SearchResult.TYPE_WORKGROUP, R.layout.item_contact_group);
		addItemType(SearchResult.TYPE_ORGANIZE, R.layout.item_contact_group);
		addItemType(SearchResult.TYPE_MESSAGE, R.layout.item_search_message);
		addItemType(SearchResult.TYPE_MORE_MESSAGE, R.layout.item_search_more);
		addItemType(SearchResult.TYPE_MORE_PERSON, R.layout.item_search_more);
		addItemType(SearchResult.TYPE_MORE_WORKGROUP, R.layout.item_search_more);
		addItemType(SearchResult.TYPE_MORE_ORGANIZE, R.layout.item_search_more);
	}

	@Override
	protected void convert(BaseViewHolder helper, SearchResultItem item) {
		switch (item.getItemType()) {
			case SearchResult.TYPE_MESSAGE:
				final SearchMessageResult searchMessageResult = item.t.searchMessageResult;
				Conversation conversation = DBManager.getInstance().findById(searchMessageResult.conversationId, Conversation.class);
				// If the conversation is not in the database, the title and avatar views are left
				// untouched; a null or empty title is shown as an empty string.
				if (null != conversation) {
					helper.setText(R.id.iv_search_message_senderName, TextUtils.isEmpty(conversation.getTitle()) ? "" : conversation.getTitle());
					ImageLoaderUtil.getInstance().displayRoundAvatar(conversation.getAvatar(), conversation.getCharacter(),
							(CharAvatarView) helper.getView(R.id.iv_search_message_senderAvatar));
				}
				if (null != searchMessageResult.messageList) {
					// Several matches show a count, so 4 messages give 4条相关记录; a single match
					// shows its content with the hit highlighted.
					if (searchMessageResult.messageList.size() > 1) {
						helper.setText(R.id.tv_search_message_content, searchMessageResult.messageList.size() + "条相关记录");
					} else {
						highTextView((TextView) helper.getView(R.id.tv_search_message_content), searchMessageResult.messageList.get(0).getContent());
					}
				}
				break;
			case SearchResult.TYPE_PERSON:
				Person person = item.t.person;

				highTextView((TextView) helper.getView(R.id.tv_contact_person_name), person.getName());

				((CharAvatarView) helper.getView(R.id.iv_contact_person_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(),
						(CharAvatarView) helper.getView(R.id.iv_contact_person_avatar));
				// The job number and the position each get a localised label prefix.
				helper.setText(R.id.tv_contact_person_jobNum, mContext.getResources().getString(R.string.contacts_person_jobNum)
						+ person.getJobNum());
				helper.setText(R.id.tv_contact_person_duty, mContext.getString(R.string.contacts_person_position)
						+ SQLs.getJobPosition(person.getId(), false));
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
			case SearchResult.TYPE_MORE_MESSAGE:
			case SearchResult.TYPE_MORE_PERSON:
			case SearchResult.TYPE_MORE_WORKGROUP:
			case SearchResult.TYPE_MORE_ORGANIZE:
				// More entries only display the hint text that the loader put into the
				// SearchResult.
				helper.setText(R.id.textMore, item.t.moreHint);
				break;
		}
	}

	@Override
	protected void convertHead(BaseViewHolder helper, SearchResultItem item) {
		// Header rows show the category title given to the SearchResultItem header constructor.
		helper.setText(R.id.tv_contact_header, item.header);
	}

	/**
	 * 加亮显示文本中搜索到的文字
	 */
	private void highTextView(TextView tv_name, String string) {
		// Only the first occurrence is highlighted: for 李小明 and search text 小, before is 李 and
		// after is 明. Each piece is HTML-encoded on its own, so characters such as & or < show
		// literally rather than as markup.
		String text = ((SearchActivity) activity).getSearchText();
		// Empty strings, and strings lacking the search text, are set as plain text without HTML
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
