/*
 * Builds outgoing device command frames as SendPack objects. Each command method prepares its
 * payload and passes it to a toFormatBaseData variant, which writes the start byte, the command
 * byte, a two-byte length and the segments. cutPack then splits the frame into chunks of at most
 * 20 bytes. Password-bearing commands first encode their strings with a new DeEnCode keyed by the
 * caller's macKey. Constants come from the implemented Const interface.
 */
package com.taldarix.util;

import android.util.Log;

import com.taldarix.entity.SendPack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BleInteractionUtils implements Const {
	
	public SendPack modifyDeviceName(String deviceName){
		byte[] data1 = null;
		try {
			// The segment length is the UTF-8 byte count, not the character count, so multi-byte
			// characters make it longer.
			data1 = deviceName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,MODIFY_DEVICE_NAME,new byte[][]{data1}));
		return spk;
	}
	
	public SendPack modifyUnlockPassword(String new_password,char[] macKey){
		Log.w("abc", "modifyUnlockPassword");
		byte[] data = null;
		DeEnCode deEn = new DeEnCode();
		// setMacKey runs before encode so the encoding uses the caller's key, and each call
		// creates its own coder instead of sharing one.
		deEn.setMacKey(macKey);
		data = deEn.encode(new_password);
		
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE, MODIFY_UNLOCK_PWD, new byte[][]{data}));
		return spk;
	}
	
	public SendPack inputPasswordUnlock(){
		// An empty new byte[0][] adds no segments, so the frame is only the 4-byte header with a
		// length of 4.
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,UNLOCK_PWD,new byte[0][]));
		return spk;
	}
	
	public SendPack lock(){
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,LOCK,new byte[0][]));
		return spk;
	}
	
	public SendPack setLockTime(int time){
		// The int is narrowed to one byte and keeps only its low 8 bits (300 becomes 44). It then
		// goes to the fixed 5-byte overload.
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,LOCK_TIME,(byte)time));
		return spk;
	}
	
	public SendPack setDeepSleep(int sleep){
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,DEEP_SLEEP,(byte)sleep));
		return spk;
	}
	
	public SendPack answerUserIdentify(String msg,String pwd,char[] macKey){
		Log.w("abc", "answerUserIdentify");
		byte[] data = null;
		byte[] data1 = null;
		DeEnCode deEn = new DeEnCode();
		deEn.setMacKey(macKey);
		data = deEn.encode(msg);
		data1 = deEn.encode(pwd);
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,ANSWER_IDENTIFY,new byte[][]{data,data1}));
		return spk;
	}
	
	public SendPack setPasswordAnswer(byte[]... msgs){
		SendPack spk = cutPack(toFormatBaseDataQuestion(
				APP_TO_DEVICE,PWD_QUESTSION,msgs));
		return spk;
	}
	
	public SendPack answerPasswordQuestion(byte[]... msgs){

		SendPack spk = cutPack(toFormatBaseDataQuestion(
						APP_TO_DEVICE,ANSWER_QUESTION,msgs));
		return spk;
	}
	
	public SendPack askPasswordQuestion(){
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,EXIST_QUESTION,new byte[0][]));
		return spk;
	}
	
	public SendPack askLockTime(){
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,ASK_LOCK_TIME,new byte[0][]));
		return spk;
	}
	
	public SendPack checkBaseMsg(String password,char[] macKey){
		byte[] data = null;
		DeEnCode deEn = new DeEnCode();
		deEn.setMacKey(macKey);
		data = deEn.encode(password);
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,BASE_MSG,new byte[][]{data}));
		return spk;
	}
	
	public SendPack loginPassword(String password,char[] macKey){
		Log.w("abc", "loginPassword");
		byte[] data = null;
		DeEnCode deEn = new DeEnCode();
		deEn.setMacKey(macKey);
		data = deEn.encode(password);
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,LOGIN_PWD,new byte[][]{data}));
		return spk;
	}
	
	public SendPack changeVoltage(){
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,TEST_ORDER2,new byte[0][]));
		return spk;
	}
	
	public SendPack sendResetOrder(){
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,TEST_ORDER1,new byte[0][]));
		return spk;
	}
	
	public SendPack sendAskPrivateKey(){
		SendPack spk = cutPack(toFormatBaseData(
				APP_TO_DEVICE,ASK_PRIVATE,new byte[0][]));
		return spk;
	}
	

	/**
	 * 格式化命令数据,将旧数据整合成新传输数据
	 * 新格式为：
	 * 手机发送第一个字节为：0XAC
	 * 设备返回第一个字节为：0XDA
	 * @param order1 起始符
	 * @param order2 命令
	 * @param params 各段数据，每段前加一个长度字节
	 * @return
	 */
	public byte[] toFormatBaseData(byte order1,byte order2,byte[]... params){
		int len = 0;
		// for循环求长度
		for(byte[] data : params){
			len = len + data.length;
		}
		// Total size is the payload plus 4 header bytes plus one length byte per segment; for
		// example, one 6-byte segment gives 11, written as 0x00 0x0B.
		len = len + 2 + 2 + params.length;
		// for循环组装执行代码
		byte[] tbuf = new byte[len];
		int point = 0;
		tbuf[point++] = order1;
		tbuf[point++] = order2;
		// This is the big-endian length of the whole frame, header included. It is written before
		// cutPack inserts any 0xEB bytes, so those bytes are not counted.
		tbuf[point++] = (byte)(len>>8);
		tbuf[point++] = (byte)len;
		for(byte[] data : params){
			int len1 = data.length;
			tbuf[point++] = (byte)len1;
			System.arraycopy(data, 0, tbuf, point, len1);
			point += len1;
		}
		return tbuf;
	}
	
	/**
	 * Writes only length-prefixed segments, with no start, command or length header; for example,
	 * segments of 2 and 3 bytes give 7 bytes.
	 */
	public byte[] toFormatBaseData(byte[]... params){
		int len = 0;
		// for循环求长度
		for(byte[] data : params){
			len = len + data.length+1;
		}
		// for循环组装执行代码
		byte[] tbuf = new byte[len];
		int point = 0;
		for(byte[] data : params){
			int len1 = data.length;
			tbuf[point++] = (byte)len1;
			System.arraycopy(data, 0, tbuf, point, len1);
			point += len1;
		}
		return tbuf;
	}
	
	public byte[] toFormatBaseDataQuestion(byte order1,byte order2,byte[]... params){
		int len = 0;
		// for循环求长度
		for(byte[] data : params){
			len = len + data.length;
		}
		// Unlike toFormatBaseData, no per-segment length byte is counted or written, so the
		// segments are joined back to back and the header length is the only size the frame
		// carries.
		len = len + 2 + 2;
		// for循环组装执行代码
		byte[] tbuf = new byte[len];
		int point = 0;
		tbuf[point++] = order1;
		tbuf[point++] = order2;
		tbuf[point++] = (byte)(len>>8);
		tbuf[point++] = (byte)len;
		for(int i=0;i<params.length;i++){
			byte[] data = params[i];
			int len1 = data.length;
			System.arraycopy(data, 0, tbuf, point, len1);
			point += len1;
		}
		return tbuf;
	}
	
	public byte[] toFormatBaseData(byte order1,byte order2,byte param){
		int len = 5;
		byte[] tbuf = new byte[len];
		int point = 0;
		tbuf[point++] = order1;
		tbuf[point++] = order2;
		tbuf[point++] = 0;
		tbuf[point++] = (byte)len;
		tbuf[point++] = param;
		return tbuf;
	}
	
	/**
	 * 把每一句指令数据都封装到储存器里
	 * @param data
	 * @return
	 */
	public SendPack cutPack(byte[] data){
		SendPack spk = new SendPack();
		List<byte[]> list = new ArrayList<byte[]>();
		// Bytes are boxed into a Vector so that escape bytes can be inserted in the middle. Frames
		// of 20 bytes or fewer skip all of this and go out as one chunk, which is the caller's own
		// array.
		Vector vect = new Vector();
		for(int i=0;i<data.length;i++){
			vect.add(data[i]);
		}
		if(vect.size()>20){
			int index = 0;
			int len  = 20;
			index = len;
			// At each 20-byte boundary, a 0xEB is inserted when the byte there is 0xEB, 0xBE or
			// 0xAC (APP_TO_DEVICE).
			while(vect.size()>index){
				// An inserted 0xEB becomes the chunk's first byte, pushing the flagged byte to
				// second place and shifting all later bytes by one. index then moves 20 past the
				// insert. For example, a 45-byte frame with 0xAC at offset 20 grows to 46 bytes
				// and splits as 20, 20, 6.
				switch((Byte) vect.get(index)){
				case (byte)-21:
					vect.add(index, (byte)-21);
					index += len;
					break;
				case (byte)-66:
					vect.add(index, (byte)-21);
					index += len;
					break;
				// APP_TO_DEVICE can be a case label because interface fields are compile-time
				// constants.
				case APP_TO_DEVICE:
					vect.add(index, (byte)-21);
					index += len;
					break;
				default:
					index += len;
				}
			}

			int part = vect.size()/20;
			int point = vect.size()%20;
			for(int i=0;i< part;i++){
				byte[] tbuf = new byte[20];
				for(int j=0;j<20;j++){
					tbuf[j] = (Byte) vect.get(i*20+j);
				}
				list.add(tbuf);
			}
			//还有余数的时候
			if(point>0){
				byte[] tbuf = new byte[point];
				for(int j=0;j<point;j++){
					tbuf[j] = (Byte) vect.get(part*20+j);
				}
				list.add(tbuf);
			}
		}else{
			list.add(data);
			spk.setList(list);
		}
		spk.setList(list);
		return spk;
	}
	
	/**
	 * 分割指令片段
	 * @param data
	 * @return
	 */
	public byte[] subPack(byte[] data,int index,int len){

		// len is cut to the bytes that follow index when it would run past the end, and copying
		// starts at index.
		if(data.length-index<len){
			// index must be below data.length. At the end, tbuf is empty and tbuf[0] throws; past
			// the end, the array size is negative.
			len = data.length-index;
		}

		byte[] tbuf = new byte[len];
		byte[] tbuf1 = new byte[len+1];
		System.arraycopy(data, index, tbuf, 0, len);
		// A slice that starts with 0xEB, 0xBE or 0xAC is returned one byte longer with 0xEB in
		// front. Any other slice is returned unchanged.
		switch(tbuf[0]){
		case (byte)-21:
			tbuf1[0] = (byte)-21;
			System.arraycopy(data, index, tbuf1, 1, len);
			break;
		case (byte)-66:
			tbuf1[0] = (byte)-21;
			System.arraycopy(data, index, tbuf1, 1, len);
			break;
		case APP_TO_DEVICE:
			tbuf1[0] = (byte)-21;
			System.arraycopy(data, index, tbuf1, 1, len);
			break;
		default:
			tbuf1 = tbuf;
			break;
		}
		return tbuf1;
	}
	
	/**
	 * 字节转成高位在前的数据
	 * @param byteNum
	 * @return
	 */
	public long bytes2LongH(byte[] byteNum) {
        long num = 0;
        // Reads the bytes as a big-endian unsigned value; for example, {0x01, 0x02} gives 258.
        // With more than 8 bytes, the earliest bytes are shifted out.
        for (int ix = 0; ix < byteNum.length; ++ix) {
            num <<= 8;
            // The 0xff mask stops a negative byte from sign-extending over the higher bits.
            long tl = (byteNum[ix]&0xff);
            num |=tl; 
            	
        }
        return num;
    }
}
