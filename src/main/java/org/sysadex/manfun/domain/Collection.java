/*
 * An ArrayList with one selection cursor, which select keeps clamped into range, and helpers to
 * read the current and next element and to move the cursor.
 */
package org.sysadex.manfun.domain;

import java.util.ArrayList;

public class Collection<E> extends ArrayList<E> {
	private static final long serialVersionUID = -844416412850564037L;
	private int selected = 0;
	
	public Collection<E> select(int index) {
		// Clamps the index: with 5 items, select(9) gives 4 and select(-2) gives 0. On an empty
		// list, size()-1 is -1, min gives -1 and max then gives 0.
		this.selected = Math.max(0, Math.min(index, size() - 1));
		return this;
	}

	public E next() {
		return this.selected < size() - 1 ? get(this.selected + 1) : null;
	}

	public E current() {
		// The cursor is not adjusted when items are removed, so get can throw if the cursor now
		// points past the end.
		return size() == 0 ? null : get(this.selected);
	}

	public int selectedIndex() {
		return this.selected;
	}

	public Collection<E> selectPrevious() {
		return select(this.selected - 1);
	}

	public Collection<E> selectNext() {
		return select(this.selected + 1);
	}

	public Collection<E> selectHead() {
		return select(0);
	}

	public Collection<E> selectEnd() {
		return select(size() - 1);
	}

	public boolean isHead() {
		return this.selected == 0;
	}

	public boolean isEnd() {
		// On an empty list this is false, because selected is 0 and size()-1 is -1.
		return this.selected == size() - 1;
	}
}
