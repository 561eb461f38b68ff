/*
 * Loads one page of results for the single category chosen by searchType. getData builds a SQL
 * where clause from the escaped search text, runs it through DBManager and wraps every row as a
 * SearchResultItem of the matching type. A searchType that matches no branch yields an empty list.
 * Pages hold 15 rows.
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
 * 搜索更多item结果列表加载类
 */
public class SearchMoreResultItemListLoader extends BaseLoader<List<SearchResultItem>> {
	/**
	 * Read from the Cache constants at construction; it limits work group results to groups this
	 * user belongs to.
	 */
	private String currUserId;

	private String searchText;
	private int searchType;
	/**
	 * One-based page number: the offset is 15 * pageIndex - 15, so page 1 starts at row 0 and page
	 * 3 at row 30.
	 */
	private int pageIndex;

	public SearchMoreResultItemListLoader(Context context, int searchType, int pageIndex, String searchText) {
		super(context);

		this.pageIndex = pageIndex;
		this.searchText = searchText;
		this.searchType = searchType;
		this.currUserId = Cache.getConstant(context, "userId");
	}

	@Override
	public List<SearchResultItem> getData() {
		List<SearchResultItem> result = new ArrayList<>();

		String where;

		// The escaped copy shadows the field, so every clause below splices this value into its
		// LIKE patterns.
		String searchText = StringUtils.sqlEscapeString(this.searchText);

		// People match on pinyin or on any of the phone, office or job number columns, and only
		// rows with visible not 0 and deleted not 1 are kept.
		if (searchType == Constant.searchType.PERSON) {
			where = "(pinyin like '%" + searchText + "%'" +
					" or mobilePhone like '%" + searchText + "%'" +
					" or office like '%" + searchText + "%'" +
					" or workPhone like '%" + searchText + "%'" +
					" or shortPhone like '%" + searchText + "%'" +
					" or jobNum like '%" + searchText + "%') and visible<>'0'" +
					" and deleted<>'1'" +
					" ORDER BY lut limit 15 offset " + (15 * pageIndex - 15);

			for (Person person : DBManager.getInstance().findAllByWhere(Person.class, where)) {
				SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_PERSON, person));
				result.add(searchResultItem);
			}
		} else if (searchType == Constant.searchType.ORGANIZE) {
			where = "pinyin like '%" + searchText + "%' and id<>'4'" +
					" and visible<>'0' and deleted<>'1'" +
					" ORDER BY lut limit 15 offset " + (15 * pageIndex - 15);

			for (Organize organize : DBManager.getInstance().findAllByWhere(Organize.class, where)) {
				SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_ORGANIZE, organize));
				result.add(searchResultItem);
			}
		} else if (searchType == Constant.searchType.WORKGROUP) {
			where = "id in (select groupId from Relation where userId='" + currUserId + "' and deleted<>'1')" +
					" and deleted<>'1' and pinyin like '%" + searchText + "%'" +
					" ORDER BY lut limit 15 offset " + (15 * pageIndex - 15);

			// The subquery restricts work groups to ids that the current user has a non-deleted
			// Relation row for.
			for (WorkGroup workGroup : DBManager.getInstance().findAllByWhere(WorkGroup.class, where)) {
				SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_WORKGROUP, workGroup));
				result.add(searchResultItem);
			}
		} else if (searchType == Constant.searchType.MESSAGE) {
			// Grouping by conversationId pages over conversations, not messages: each of the up to
			// 15 rows is one conversation with at least one match.
			String messageSql = " where content like '%" + searchText + "%'" +
					" and isRemoteCollect<>'1'" +
					" and conversationId is not null group by conversationId limit 15 offset " + (15 * pageIndex - 15);
			List<DbModel> queryResults = DBManager.getInstance().findDbModelListBySQL("select conversationId from Message" + messageSql);

			for (DbModel queryResult : queryResults) {
				String conversationId = queryResult.get("conversationId").toString();
				// For each conversation, a second query with no limit gathers all its matching
				// messages, so the adapter can show how many there are.
				List<Message> messageList = DBManager.getInstance().findAllByWhere(Message.class,
						"conversationId='" + conversationId + "' and content like '%" + searchText + "%'" +
								" and isRemoteCollect<>'1'");
				SearchMessageResult messageResult = new SearchMessageResult(conversationId, messageList);

				SearchResultItem searchResultItem = new SearchResultItem(new SearchResult(SearchResult.TYPE_MESSAGE, messageResult));
				result.add(searchResultItem);
			}
		}
		return result;
	}
}
