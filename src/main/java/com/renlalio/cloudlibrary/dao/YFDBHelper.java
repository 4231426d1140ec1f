/*
 * Opens cloud.db at version 2 and creates the message table when the file is first created.
 * Because onUpgrade is empty, opening a database from an older version leaves its schema as it is.
 * Only the message table is defined here.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库工具类，创建消息表
 */
public class YFDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "cloud.db";
    public final static int DATABASE_VERSION = 2;

    public static final String TAG = "YFDBHelper";

    String CREATE_TABLE_SQL =
            "CREATE table IF NOT EXISTS message " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT, content TEXT,type TEXT,time TEXT,isNew TEXT,extra text)";

    public YFDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
