/*
 * Plain holder for one saved lock, matching a row of the saved-lock table. DeviceListActivity
 * fills address, name and password and sets sleep and auto to 1 before saving; MyApplication
 * copies name, address, password and id when connecting.
 */
package com.taldarix.entity;

/**
 * One saved lock: a row of b_u_a (id, name, address, pwd, sleep, auto).
 */
public class BluetoothDeviceMsg {
	private int id;
	private String name;
	private String address;
	private String pwd;
	private int sleep;
	private int auto; //1自动连接，0连接前询问密码

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getSleep() {
		return sleep;
	}

	public void setSleep(int sleep) {
		this.sleep = sleep;
	}

	public int getAuto() {
		return auto;
	}

	public void setAuto(int auto) {
		this.auto = auto;
	}

}
