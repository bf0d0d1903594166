package com.taldarix.entity;

/**
 * One audio file of the phone: MediaStore id, title and content uri.
 */
public class MusicInfo {
	private long id;
	private String title;
	private String url;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
