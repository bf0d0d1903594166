package com.taldarix.entity;

/**
 * A row of b_h (id, name, address, pwd, did).
 */
public class HandleMsg {
	private int id;
	private String name;
	private String address;
	private String pwd;
	private int device_id;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getPwd() {
		return pwd;
	}

	public int getDevice_id() {
		return device_id;
	}

}
