/*
 * Shared protocol constants that implementing classes inherit unqualified: frame start bytes for
 * each direction, the app's command bytes, response codes, Android broadcast action strings and
 * intent extra keys. Interface fields are implicitly public, static and final, so they are
 * compile-time constants that can be used as switch labels.
 */
package com.taldarix.util;

public interface Const {

	// 命令的起始符
	public final byte APP_TO_DEVICE = (byte) 0XAC;
	/**
	 * Start byte for device-to-app frames. APP_TO_DEVICE starts app frames and is also one of the
	 * bytes cutPack escapes at chunk boundaries.
	 */
	public final byte DEVICE_TO_APP = (byte) 0XDA;

	// 返回发来的第二个字节对应的命令
	public final byte RETURN_MSG = 0X01;
	/**
	 * RETURN_MSG and MODIFY_DEVICE_NAME share 0x01, and LOGIN_PWD and TEST_ORDER2 share 0x0E, so
	 * loginPassword and changeVoltage send the same command byte.
	 */
	public final byte MODIFY_DEVICE_NAME = 0X01;
	public final byte MODIFY_UNLOCK_PWD = 0X02;
	public final byte UNLOCK_PWD = 0X03;
	public final byte LOCK = 0X04;
	public final byte LOCK_TIME = 0x05;
	public final byte DEEP_SLEEP = 0X06;
	public final byte ANSWER_IDENTIFY = 0X07;
	public final byte PWD_QUESTSION = 0X08;
	public final byte ANSWER_QUESTION = 0X09;
	public final byte EXIST_QUESTION = 0X0A;
	public final byte ASK_LOCK_TIME = 0X0B;
	public final byte BASE_MSG = 0x0C;
	public final byte LOGIN_PWD = 0X0E;
	public final byte TEST_ORDER1 = 0X0F;
	public final byte TEST_ORDER2 = 0X0E;
	public final byte ASK_PRIVATE = 0X0D;
	public final byte TEST_ORDER = 0X20;

	// 通信的响应数据
	public static final byte MODIFY_PWD_SUCCESS = 0X02;
	/**
	 * Response codes reuse values from the command table (MODIFY_PWD_SUCCESS and MODIFY_UNLOCK_PWD
	 * are both 0x02), so a value alone does not show which table it belongs to.
	 */
	public static final byte SET_QUESTION_SUCCESS = 0X03;
	public static final byte ANSWER_SET_QUESTION_SUCCESS = 0X04;
	public static final byte RESULT_LOCK_ORDER = 0X05;
	
	public static final byte ASK_ID = 0X07;
	public static final byte ANSWER_LOCK_TIME = 0X06;
	
	public static final byte ANSWER_MODIFY_NAME = 0X08;
	public static final byte ANSWER_MODIFY_QUESTION = 0X09;
	public static final byte LOGIN_PWD_ANSWOER = 0X0A;
	public static final byte ANSWER_LOGIN_PWD = 0X0B;
	

	public static final int SCAN_PERIOD = 10000;

	/**
	 * Each action string is distinct, and IntentFilter matching compares action strings exactly.
	 */
	public final static String ACTION_RSSI = "com.taldarix.bluetooth.ACTION_RSSI";
	public final static String ACTION_DATA_RSSI = "com.taldarix.bluetooth.ACTION_DATA_RSSI";
	public final static String ACTION_DATA_ANDLE = "com.taldarix.bluetooth.ACTION_DATA_ANDLE";
	public final static String RSSI_DATA = "com.taldarix.bluetooth.RSSI_DATA";
	
	
	public static final String ACTION_RSSI2 = "com.taldarix.bluetooth.ACTION_RSSI2";

	public static final String MODIFY_NAME = "com.taldarix.bluetooth.modify_name";
	public static final String MODIFY_PWD_SUCCESS_BROADCAST = "com.taldarix.bluetooth.modify_pwd_success_broadcast";
	public static final String ASK_USER_ID = "com.taldarix.bluetooth.ask_user_id";

	// 有关问题的广播
	public static final String SET_QUESTION_RESULT = "com.taldarix.bluetooth.set_question_result";
	public static final String MODIFY_QUESTION_SUCCESS_BROADCAST = "com.taldarix.bluetooth.modify_question_success_broadcast";
	public static final String GET_QUESTION_NUM = "com.taldarix.bluetooth.get_question_num";
	public static final String ASK_PWD_RESPONSE = "com.taldarix.bluetooth.ask_pwd_response";


	// 密码判断结果
	public static final String PWD_SUCCESS = "com.taldarix.bluetooth.pwd_success";
	public static final String PWD_ERROR = "com.taldarix.bluetooth.pwd_error";
	
	//语言切换消息
	public static final String CHANGE_LANGUAGE = "com.taldarix.bluetooth.change_language";
	
	public static final String STOP_SCAN = "com.taldarix.bluetooth.stop_scan";
	public static final String START_SCAN = "com.taldarix.bluetooth.start_scan";
	
	public static final String FINISH_MAIN = "com.taldarix.bluetooth.finish_main";
	
	//传递命令结果
	public static final String RECEIVE_BASE_MSG = "com.taldarix.bluetooth.receive_base_msg";
	public static final String TEST_RESPONSE = "com.taldarix.bluetooth.test_response";
	
	
	//用于发送数据返回结果
	public static final String RESPONSE_TEXT_KEY = "response_text_key";
	/**
	 * This key and the ones around it carry no package prefix, unlike the action strings.
	 */
	public static final String RESPONSE_TEXT_KEY2 = "response_text_key2";
	public static final String RESPONSE_TEXT_KEY3 = "response_text_key3";
	public static final String RESPONSE_TEXT_KEY4 = "response_text_key4";

}
