package org.sysadex.manfun.domain;

import java.util.List;

public class GenreAndCategorys {

	private String genre;
	private List<String> categorys;

	public GenreAndCategorys(String genre, List<String> categorys) {
		this.genre = genre;
		this.categorys = categorys;
	}

	public String getGenre() {
		return genre;
	}

	public List<String> getCategorys() {
		return categorys;
	}
}
