/*
 * Creates the local SQLite file data.db at schema version 1. The first time the file is created,
 * it builds five tables and seeds four of them with a single row whose id is "1", so later code
 * can update that row instead of inserting one. Every column is text, including counts, flags and
 * the stored user JSON. Raising version runs onUpgrade, which here changes nothing in the existing
 * tables.
 */
package com.zalderia.ezj.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	private static final String DB_NAME = "data.db";
    private static final int version = 1;
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		  String sql1 ="create table userinfo (id varchar(60),password varchar(60),UserID varchar(60),UserType varchar(60),User varchar(60),UserTel varchar(60),UserName varchar(60),UserAvatar varchar(80),alipay varchar(60),balance varchar(60), UserJson varchar(2048));";
	      db.execSQL(sql1); 
		  String sql4 ="create table LoginStatus (id varchar(60),status varchar(60));";
	      db.execSQL(sql4); 
	      String sql5 ="create table advs (id varchar(60),vcount varchar(60));";
	      db.execSQL(sql5); 
	      
	      // msg is the only table with a primary key, so a second message row with an id already
	      // present is rejected by the constraint. It starts with no rows.
	      String sql6 ="create table msg (id varchar(60) PRIMARY KEY,sendUserAvatar varchar(60),sendName varchar(60),toUserId varchar(60),sendTime varchar(60),sendUserId varchar(60),type varchar(60),msgContent varchar(60),mstatus varchar(60));";
	      db.execSQL(sql6); 
	      String sql7 ="create table sound (id varchar(60),status varchar(60));";
	      db.execSQL(sql7); 
	      
	     // The counter is seeded as the string "0"; vcount and the status flags below are stored
	     // as strings, not integers.
	     ContentValues cv = new ContentValues(); 
	     cv.put("id", "1"); 
	     cv.put("vcount", "0"); 
	     db.insert("advs", null,cv); 
	     
	     // Sound starts with status "1", the same value MyApp.sound starts with.
	     ContentValues cvs = new ContentValues(); 
	     cvs.put("id", "1"); 
	     cvs.put("status", "1"); 
	     db.insert("sound", null,cvs); 
	     
	     // Login status starts at "0", the same value MyApp.LoginStatus starts with.
	     ContentValues cv3 = new ContentValues(); 
	     cv3.put("id", "1"); 
	     cv3.put("status", "0"); 
	     db.insert("LoginStatus", null,cv3); 
	     
	     // The user row holds empty strings rather than nulls in every column, so reads return ""
	     // until something writes real values.
	     ContentValues cv2 = new ContentValues(); 
	     cv2.put("id", "1"); 
	     cv2.put("password", ""); 
	     cv2.put("UserID", "");  
	     cv2.put("UserType", "");  
	     cv2.put("User", "");     
	     cv2.put("UserTel", "");        
	     cv2.put("UserName", ""); 
	     cv2.put("UserAvatar", ""); 
	     cv2.put("alipay", ""); 
	     cv2.put("balance", ""); 
	     cv2.put("UserJson", ""); 
	     db.insert("userinfo", null,cv2); 
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//版本变化时对表操作
	}

}
