package com.taldarix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables DataHelper reads: b_u (user, row 1 holds the login password), b_u_a (saved
 * locks, columns in the order DataHelper reads by index, one row per address) and b_h.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE b_u (id INTEGER PRIMARY KEY, name TEXT, pwd TEXT)");
		db.execSQL("CREATE TABLE b_u_a (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT UNIQUE, pwd TEXT, sleep INTEGER, auto INTEGER)");
		db.execSQL("CREATE TABLE b_h (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, pwd TEXT, did INTEGER)");
		// 默认登录密码
		ContentValues cv = new ContentValues();
		cv.put("id", 1);
		cv.put("pwd", "12345678");
		db.insert("b_u", null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS b_u");
		db.execSQL("DROP TABLE IF EXISTS b_u_a");
		db.execSQL("DROP TABLE IF EXISTS b_h");
		onCreate(db);
	}
}
