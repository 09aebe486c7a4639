package org.sysadex.manfun.domain;

public class Faq {

	private String title;
	private String content;

	public Faq(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
