/*
 * Holds four values (status, battery, an int result and a deep-sleep flag), each read and written
 * through plain accessors with no checks, so unset fields keep Java's zero default.
 */
package com.taldarix.entity;

public class ReceiveMsg {
	private byte status;
	private byte battery;
	private int result;
	private byte deepSleep; //1准备进入深度睡眠

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public byte getBattery() {
		return battery;
	}

	public void setBattery(byte battery) {
		this.battery = battery;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public byte getDeepSleep() {
		return deepSleep;
	}

	public void setDeepSleep(byte deepSleep) {
		this.deepSleep = deepSleep;
	}

}
