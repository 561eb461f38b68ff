/*
 * Builds the grouped search overview in a fixed order: contacts, departments, work groups, then
 * chat records when searchType is ALL. Each category runs one query limited to three rows. When
 * rows come back, it adds a header item, the results and, if all three slots were filled, a more
 * entry with a hint text. Categories with no rows add nothing, so a search with no matches yields
 * an empty list.
 */
package com.eltevel.wechat.ui.search;

import android.content.Context;

import com.eltevel.common.database.DbModel;
import com.eltevel.common.utils.StringUtils;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.utils.Cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果列表加载类
 */
public class SearchResultItemListLoader extends BaseLoader<List<SearchResultItem>> {
	private String currUserId;

	private String searchText;
	private int searchType;

	public SearchResultItemListLoader(Context context, String searchText, int searchType) {
		super(context);

		this.searchText = searchText;
		this.searchType = searchType;
		// The current user id from the Cache constants; it limits work groups to those the user
		// belongs to.
		this.currUserId = Cache.getConstant(context, "userId");
	}

	@Override
	public List<SearchResultItem> getData() {
		List<SearchResultItem> result = new ArrayList<>();

		String where;

		// The escaped copy shadows the field, so every query below uses it in its LIKE patterns.
		String searchText = StringUtils.sqlEscapeString(this.searchText);

		where = "(pinyin like '%" + searchText + "%'" +
				" or mobilePhone like '%" + searchText + "%'" +
				" or office like '%" + searchText + "%'" +
				" or workPhone like '%" + searchText + "%'" +
				" or shortPhone like '%" + searchText + "%'" +
				" or jobNum like '%" + searchText + "%') and visible<>'0'" +
				" and deleted<>'1'" +
				" ORDER BY lut limit 3 offset 0";

		List<Person> personList = DBManager.getInstance().findAllByWhere(Person.class, where);
		if (!personList.isEmpty()) {
			result.add(new SearchResultItem(true, "联系人"));
		}
		for (Person person : personList) {
			SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_PERSON, person));
			result.add(searchResultItem);
		}
		// With limit 3, a size of 3 means the page was full; a fourth match may or may not exist,
		// and the more entry is shown either way.
		if (personList.size() >= 3) {
			result.add(new SearchResultItem(new SearchResult(SearchResult.TYPE_MORE_PERSON, "查找更多联系人")));
		}

		where = "pinyin like '%" + searchText + "%' and id<>'4'" +
				" and visible<>'0' and deleted<>'1'" +
				" ORDER BY lut limit 3 offset 0";

		List<Organize> organizeList = DBManager.getInstance().findAllByWhere(Organize.class, where);
		if (!organizeList.isEmpty()) {
			result.add(new SearchResultItem(true, "部门"));
		}
		for (Organize organize : organizeList) {
			SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_ORGANIZE, organize));
			result.add(searchResultItem);
		}
		if (organizeList.size() >= 3) {
			result.add(new SearchResultItem(new SearchResult(SearchResult.TYPE_MORE_ORGANIZE, "查找更多部门")));
		}

		where = "id in (select groupId from Relation where userId='" + currUserId + "' and deleted<>'1')" +
				" and deleted<>'1' and pinyin like '%" + searchText + "%'" +
				" ORDER BY lut limit 3 offset 0";

		// Only groups linked to the current user by a non-deleted Relation row are searched.
		List<WorkGroup> workGroupList = DBManager.getInstance().findAllByWhere(WorkGroup.class, where);
		if (!workGroupList.isEmpty()) {
			result.add(new SearchResultItem(true, "群组"));
		}
		for (WorkGroup workGroup : workGroupList) {
			SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_WORKGROUP, workGroup));
			result.add(searchResultItem);
		}
		if (workGroupList.size() >= 3) {
			result.add(new SearchResultItem(new SearchResult(SearchResult.TYPE_MORE_WORKGROUP, "查找更多群组")));
		}

		// Chat records are searched only in the ALL mode; other modes stop after the three contact
		// categories.
		if (searchType == Constant.searchType.ALL) {
			// Both message queries use the same content, type and isRemoteCollect filters, so
			// every conversation found here has at least one message in its list.
			String messageSql = " where content like '%" + searchText + "%'" +
					" and type in ('101','105','106','107')" +
					" and isRemoteCollect<>'1'" +
					" and conversationId is not null group by conversationId limit 3 offset 0";

			// Grouping by conversationId turns the limit of 3 into up to three distinct
			// conversations.
			List<DbModel> conversationModels = DBManager.getInstance().findDbModelListBySQL("select conversationId from Message" + messageSql);
			if (!conversationModels.isEmpty()) {
				result.add(new SearchResultItem(true, "聊天记录"));
			}
			for (DbModel queryResult : conversationModels) {
				String conversationId = queryResult.get("conversationId").toString();
				// This second query has no limit and collects every matching message in the
				// conversation, so the adapter can show their count.
				List<Message> messageList = DBManager.getInstance().findAllByWhere(Message.class,
						"conversationId='" + conversationId + "' and content like '%" + searchText + "%' " +
								" and type in ('101','105','106','107')" +
								" and isRemoteCollect<>'1'");
				SearchMessageResult messageResult = new SearchMessageResult(conversationId, messageList);

				SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_MESSAGE, messageResult));
				result.add(searchResultItem);
			}
			if (conversationModels.size() >= 3) {
				result.add(new SearchResultItem(new SearchResult(SearchResult.TYPE_MORE_MESSAGE, "查找更多聊天记录")));
			}
		}
		return result;
	}
}
