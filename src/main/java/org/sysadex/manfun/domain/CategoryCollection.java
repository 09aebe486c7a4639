/*
 * A list of strings without duplicates: add returns false and leaves the list unchanged when the
 * category is already present.
 */
package org.sysadex.manfun.domain;

public class CategoryCollection extends Collection<String> {
	private static final long serialVersionUID = -6943401906019963514L;

	@Override
	public boolean add(String category) {
		if (contains(category)) {
			return false;
		}
		return super.add(category);
	}
}
