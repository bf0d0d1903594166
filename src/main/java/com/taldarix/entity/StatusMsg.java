/*
 * Mutable holder for a device status report. BatteryFragment builds one from a JSON broadcast with
 * Gson, which matches JSON keys to these field names. It then reads battery as the charge percent
 * and charging to pick the icon; the other fields are only stored.
 */
package com.taldarix.entity;

public class StatusMsg {
	private byte status;
	/**
	 * A byte holds -128 to 127, which covers a 0–100 percent reading.
	 */
	private byte battery;
	private byte usb;  			//1为充电完成，0未完成
	/**
	 * BatteryFragment treats 0 as not charging and any other value as charging.
	 */
	private byte charging; 		//1正在充电，0未充电
	private byte sleep; 		//1 睡眠，0 未睡眠
	private char msg;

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

	public byte getUsb() {
		return usb;
	}

	public void setUsb(byte usb) {
		this.usb = usb;
	}

	public byte getCharging() {
		return charging;
	}

	public void setCharging(byte charging) {
		this.charging = charging;
	}

	public byte getSleep() {
		return sleep;
	}

	public void setSleep(byte sleep) {
		this.sleep = sleep;
	}

	public char getMsg() {
		return msg;
	}

	public void setMsg(char msg) {
		this.msg = msg;
	}

}
