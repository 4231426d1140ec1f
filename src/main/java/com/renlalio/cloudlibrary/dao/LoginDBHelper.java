package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库工具类，创建登录用户表 (its own file, so cloud.db's message table is untouched).
 * LoginDBManger inserts and reads the columns in this order.
 */
public class LoginDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "login.db";
    public static final int DATABASE_VERSION = 1;

    public LoginDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
