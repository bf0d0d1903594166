package com.taldarix.entity;

/**
 * One row of the language list: item is the index handed to changeLanguage.
 */
public class LanguageMsg {
	private int id;
	private int item;
	private String language;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getItem() {
		return item;
	}

	public void setItem(int item) {
		this.item = item;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
