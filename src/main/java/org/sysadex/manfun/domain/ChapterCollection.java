/*
 * A Chapter list with lookup by id, cursor selection by id, and a names array built from the
 * chapter titles in list order.
 */
package org.sysadex.manfun.domain;

public class ChapterCollection extends Collection<Chapter> {
	private static final long serialVersionUID = -8345795402431899012L;

	public String[] listNames() {
		String[] names = new String[size()];
		for (int i = 0; i < size(); i++) {
			Chapter c = get(i);
			names[i] = c.getTitle();
		}
		return names;
	}

	public Chapter getById(String id) {
		for (int i = 0; i < size(); i++) {
			Chapter chapter = get(i);
			if (chapter.getChapterId().equals(id)) {
				return chapter;
			}
		}
		// Returns null when no chapter has this id.
		return null;
	}

	/**
	 * The next chapter is at the lower index, so index 5 returns the chapter at 4. select clamps
	 * the cursor, but get(index - 1) is not clamped, so index 0 throws IndexOutOfBoundsException.
	 */
	public Chapter getNext(int index) {
		int nextIndex = index - 1;
		select(nextIndex);
		return get(nextIndex);
	}
	
	/**
	 * Leaves the selection unchanged when no chapter id matches; returns this.
	 */
	public ChapterCollection selectById(String chapterId) {
		for (int i = 0; i < size(); i++) {
			Chapter chapter = get(i);
			if (chapter.getChapterId().equals(chapterId)) {
				select(i);
				break;
			}
		}
		return this;
	}

}
