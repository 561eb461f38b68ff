/*
 * Wraps a SearchResult as a section list entity whose item type is the result's type code; header
 * entries carry only a title.
 */
package com.eltevel.wechat.ui.search;

import com.eltevel.wechat.base.SectionMultiEntity;

public class SearchResultItem extends SectionMultiEntity<SearchResult> {
	private SearchResult searchResult;

	public SearchResultItem(boolean isHeader, String header) {
		super(isHeader, header);
	}

	public SearchResultItem(SearchResult t) {
		super(t);
		searchResult = t;
	}

	@Override
	public int getItemType() {
		return searchResult.type;
	}
}
