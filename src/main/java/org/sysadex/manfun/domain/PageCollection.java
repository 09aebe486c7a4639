/*
 * Holds pages, sorts them by page index using itself as the comparator, and selects a page by id
 * through the inherited select.
 */
package org.sysadex.manfun.domain;

import java.util.Collections;
import java.util.Comparator;

public class PageCollection extends Collection<Page> implements Comparator<Page>{

	private static final long serialVersionUID = 45944373808766603L;

	public void sort() {
		Collections.sort(this, this);
	}

	@Override
	public int compare(Page object1, Page object2) {
		// Ascending by page index; equal indices compare as 0.
		return object1.getPageIndex() > object2.getPageIndex()? 1: (object1.getPageIndex() <  object2.getPageIndex() ? -1 : 0);
	}

	/**
	 * @return
	 * 选中页的位置；如果没有找到，则返回 size()
	 */
	public int selectById(String id) {
		// Linear scan where the first match wins; id must be non-null, since equals is called on
		// it, and when nothing matches the selection is unchanged and size() is returned.
		int i = 0;
		for(; i < size(); i++) {
			Page page = get(i);
			if(id.equals(page.getPageId())) {
				select(i);
				break;
			}
		}
		return i;
	}

}
