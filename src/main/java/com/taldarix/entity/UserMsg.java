/*
 * Plain holder for the app user. MyApplication compares its pwd with the old password before
 * changing the login password; no logic lives here.
 */
package com.taldarix.entity;

/**
 * The app user: row 1 of b_u holds the login password.
 */
public class UserMsg {
	private int id;
	private String account;
	private String pwd;
	private String question;
	private String answer;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
