/*
 * Keeps one SQLite connection, opened writable through DatabaseHelper, and reads and writes three
 * tables. "b_u" holds a user row addressed as id 1, "b_u_a" holds luggage devices, and "b_h" holds
 * handles linked to a device through "did". Some methods share state with the MyApplication
 * object: getDevicePwd records the matched row's id through setId, and UpdateDevicePwd picks its
 * row by getId. Device reads fill entities by column position, so b_u_a is taken to be ordered id,
 * name, address, pwd, sleep, auto. Close ends the connection, and the object is not usable after
 * it.
 */
package com.taldarix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taldarix.MyApplication;
import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.entity.HandleMsg;
import com.taldarix.entity.UserMsg;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {

	private  static String DB_NAME = "bua.db"; //保存的数据库文件名
	private  static int DB_VERSION = 3; //数据库版本
	
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	
	private MyApplication myApp;

	public DataHelper(Context context) 
	{
		// The database is opened once here and kept for the object's life; every method below uses
		// this handle.
		dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
		myApp = (MyApplication) context.getApplicationContext();
	}
    public void Close()
    {
    	db.close();
    	dbHelper.close();
    }
    public UserMsg getUser(){
    	// Only row id 1 is read. If it is missing, the UserMsg keeps its default fields; if
    	// several rows matched, the last one read would win.
    	Cursor cursor = db.query("b_u", new String[] {"id","name","pwd"}, "id = ?", new String[]{"1"},null,null, "id DESC");
    	UserMsg m = new UserMsg();
    	while (cursor.moveToNext()) {
    		m.setId(cursor.getInt(0));
			m.setPwd(cursor.getString(2));
    	}
    	cursor.close();
    	return m;
    }
    
    public int UpdateDeviceInfo( int id,String deviceName)
    {
        ContentValues cv = new ContentValues();
        cv.put("name", deviceName);
        // Returns the number of rows changed; 0 means no device has that id.
        int res = db.update("b_u_a", cv, "id=?", new String[]{String.valueOf(id)});
        return res;
    }
    public int UpdateUserPwd(String pwd)
    {
    	ContentValues cv = new ContentValues();
    	cv.put("pwd", pwd);
    	// The password is always written to row id 1, whatever user is current.
    	int res = db.update("b_u", cv, "id = ? ", new String[]{String.valueOf(1)});
    	return res;
    }
    public int UpdateDevicePwd(String pwd)
    {
    	ContentValues cv = new ContentValues();
    	cv.put("pwd", pwd);
    	int res = db.update("b_u_a", cv, "id=? ", new String[]{String.valueOf(myApp.getId())});
    	return res;
    }
    public int saveDeviceInfo(BluetoothDeviceMsg device)
    {
    	ContentValues cv = new ContentValues();
        cv.put("name", device.getName());
        
        cv.put("address", device.getAddress());
        cv.put("pwd", device.getPwd());
        cv.put("sleep", device.getSleep());
        cv.put("auto", device.getAuto());
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; the long is cast to int.
        int uid = (int)db.insert("b_u_a", null, cv);
        
        Log.e("saveDeviceInfo", uid+"");
        return uid;
    }
    public int saveHandleInfo(HandleMsg handle)
    {
    	ContentValues cv = new ContentValues();
        cv.put("name", handle.getName());
        cv.put("address", handle.getAddress());
        cv.put("pwd", handle.getPwd());
        cv.put("did", handle.getDevice_id());
        int uid = (int)db.insert("b_h", null, cv);
        
        Log.e("saveHandleInfo", uid+"");
        return uid;
    }
    
    public int deleteHandleInfo(HandleMsg handle){
    	// Only the handle's id is used to find the row; its other fields are ignored.
    	int res = db.delete("b_h", "id=? ", new String[]{handle.getId()+""});
    	return res;
    }
    
    
    public int updateHandleInfo(HandleMsg handle){
    	ContentValues cv = new ContentValues();
        cv.put("name", handle.getName());
        cv.put("address", handle.getAddress());
        cv.put("pwd", handle.getPwd());
        cv.put("did", handle.getDevice_id());
        // endTransaction in finally commits only if setTransactionSuccessful was reached. An
        // exception from update rolls back and propagates to the caller, unlike the modify
        // methods, which catch it.
        db.beginTransaction();
        int res;
        try {
        	res = db.update("b_h", cv, "id=? ", new String[]{handle.getId()+""});
        	db.setTransactionSuccessful();
        } finally {
        	db.endTransaction();
        }
        Log.e("saveHandleInfo", res+"");
    	return res;
    }
    
    public int DelDeviceInfo(String id)
    {
        int res = db.delete("b_u_a", "id=?", new String[]{String.valueOf(id)});
        Log.e("DelUserInfo", res+"");
        return res;
    }
    public String getPwd()
    {
    	String pwd = "";
    	Cursor cursor = db.query("b_u", new String[] {"id","pwd"}, "id=?", new String[]{myApp.getUid()+""},null,null, null+" DESC");
    	while (cursor.moveToNext()) {
    		pwd = cursor.getString(1);
    	}
    	cursor.close();
    	return pwd;
    }
    public String getDevicePwd(String address)
    {
    	String pwd = "";
    	// Every device row is scanned and compared in Java. Each match overwrites pwd and the
    	// app's id, so with duplicate addresses the last row read wins. With no match, the result
    	// is "" and the app's id is unchanged. A null address throws NullPointerException on
    	// equals.
    	Cursor cursor = db.query("b_u_a", null,null, null,null,null, null+" DESC");
    	while (cursor.moveToNext()) {
    		String add = cursor.getString(2);
    		if(address.equals(add)){
    			pwd = cursor.getString(3);
    			myApp.setId(cursor.getInt(0));
    		}
    	}
    	cursor.close();
    	return pwd;
    }
    public int saveLuggageInfo(BluetoothDeviceMsg device)
    {
    	 ContentValues cv = new ContentValues();
         cv.put("name", device.getName());
         cv.put("address", device.getAddress());
         cv.put("pwd", device.getPwd());
         cv.put("sleep", device.getSleep());
         cv.put("auto", device.getAuto());
         int uid = 0;
         try{
         	// If any exception is thrown, the transaction is rolled back and uid stays 0. A plain
         	// insert failure instead yields -1.
         	db.beginTransaction();
        	uid = (int)db.insert("b_u_a", null, cv);
        	db.setTransactionSuccessful();
         }catch (Exception e) {
			e.printStackTrace();
         }finally{
        	 db.endTransaction();
         }
         return uid;
    }
    public List<BluetoothDeviceMsg> getLuggageList()
    {
    	 List<BluetoothDeviceMsg> list = new ArrayList<BluetoothDeviceMsg>();
    	 // Ordered by id ascending, so the list follows the ids rows were given on insert.
    	 Cursor cursor = db.query("b_u_a", null, null, null,null,null, "id");
    	 while(cursor.moveToNext()){
       	 	BluetoothDeviceMsg msg = new BluetoothDeviceMsg();
       		msg.setId(cursor.getInt(0));
       		msg.setName(cursor.getString(1));
       		msg.setAddress(cursor.getString(2));
       		msg.setPwd(cursor.getString(3));
       		msg.setSleep(cursor.getInt(4));
       		msg.setAuto(cursor.getInt(5));
       		list.add(msg);
       	 }
       	 cursor.close();
         return list;
    }
    
    public boolean modifyDeviceName( int id,String deviceName){
    	int i = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("name",deviceName);
			db.beginTransaction();
			i = db.update("b_u_a", cv, "id=? ", new String[]{String.valueOf(id)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		// True only if at least one row was updated; a caught exception is printed and gives
		// false.
		return i>0;
    }
    public boolean modifyDevice(BluetoothDeviceMsg device){
    	int i = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("address",device.getAddress());
			cv.put("name",device.getName());
			cv.put("pwd", device.getPwd());
			cv.put("sleep", device.getSleep());
			cv.put("auto", device.getAuto());
			db.beginTransaction();
			i = db.update("b_u_a", cv, "id=? ", new String[]{String.valueOf(device.getId())});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return i>0;
    }
    
    public boolean deleteDevice(int id){
    	int i = 0;
    	try {
			db.beginTransaction();
			i = db.delete("b_u_a","id=?", new String[]{String.valueOf(id)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
    	return i>0;
    }
    public boolean getDeviceExist(String address){
    	// True when one or more rows share the address; rows are counted by stepping the cursor.
    	Cursor cursor = db.query("b_u_a", null, "address=?", new String[]{address}, null, null, null);
    	int num = 0;
    	while(cursor.moveToNext()){
    		num++;
    	}
    	cursor.close();
    	return num>0;
    }
    public int getDeviceId(String address){
    	Cursor cursor = db.query("b_u_a", null, "address=?", new String[]{address}, null, null, null);
    	int id = 0;
    	// With several matching rows, the id of the last one read is returned; with none, 0 is
    	// returned.
    	while(cursor.moveToNext()){
    		id = cursor.getInt(0);
    	}
    	cursor.close();
    	return id;
    }
    public BluetoothDeviceMsg getDevice(String address){
    	Cursor cursor = db.query("b_u_a", null, "address=?", new String[]{address}, null, null, null);
    	// Never null: when the address is not found, the returned device keeps its default fields,
    	// so callers can only detect absence by those defaults.
    	BluetoothDeviceMsg device = new BluetoothDeviceMsg();
    	while(cursor.moveToNext()){
    		device.setId(cursor.getInt(0));
    		device.setName(cursor.getString(1));
    		device.setAddress(cursor.getString(2));
    		device.setPwd(cursor.getString(3));
    		device.setSleep(cursor.getInt(4));
    		device.setAuto(cursor.getInt(5));
    	}
    	cursor.close();
    	return device;
    }
   
    
    
}
