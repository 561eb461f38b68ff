/*
 * Holds one search list entry: a type code plus the single payload field its constructor sets,
 * with the other fields left null.
 */
package com.eltevel.wechat.ui.search;

import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;

public class SearchResult {
	/**
	 * Types 0 to 3 carry a found record; types 4 to 7 are the per-category entries that offer more
	 * results and carry only moreHint.
	 */
	public static final int TYPE_MESSAGE = 0;
	public static final int TYPE_PERSON = 1;
	public static final int TYPE_WORKGROUP = 2;
	public static final int TYPE_ORGANIZE = 3;
	public static final int TYPE_MORE_MESSAGE = 4;
	public static final int TYPE_MORE_PERSON = 5;
	public static final int TYPE_MORE_WORKGROUP = 6;
	public static final int TYPE_MORE_ORGANIZE = 7;

	public int type;
	public SearchMessageResult searchMessageResult;
	public Person person;
	public WorkGroup workGroup;
	public Organize organize;
	/**
	 * Text shown on a more entry, such as 查找更多联系人.
	 */
	public String moreHint;

	public SearchResult(int type, SearchMessageResult searchMessageResult) {
		this.type = type;
		this.searchMessageResult = searchMessageResult;
	}

	public SearchResult(int type, Person person) {
		this.type = type;
		this.person = person;
	}

	public SearchResult(int type, WorkGroup workGroup) {
		this.type = type;
		this.workGroup = workGroup;
	}

	public SearchResult(int type, Organize organize) {
		this.type = type;
		this.organize = organize;
	}

	public SearchResult(int type, String moreHint) {
		this.type = type;
		this.moreHint = moreHint;
	}
}
