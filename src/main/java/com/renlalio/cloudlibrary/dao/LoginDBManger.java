/*
 * Stores login user names and passwords in a user table through SQLite. The constructor opens one
 * writable database that every method shares until close() is called, so no method may be used
 * after close(). Lookups and updates match on the name column. findUsers reads every row via
 * getAllUsers and filters in Java rather than in SQL.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renlalio.cloudlibrary.entity.YFUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 用戶登录时用户名和密码的数据库管理
 */

public class LoginDBManger {

    public static final String TAG = "LoginDBManger";

    private LoginDBHelper dbHelper = null;

    private SQLiteDatabase database = null;

    public LoginDBManger(Context c) {
        dbHelper = new LoginDBHelper(c);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 添加用戶
     */
    public void insertUsers(List<YFUser> accounts) {
        database.beginTransaction();
        try {
            for (YFUser ac : accounts) {
                // Passes null for the first column, then name and password. Because all inserts
                // share one transaction, an exception on any user skips setTransactionSuccessful,
                // and endTransaction rolls back the whole batch.
                database.execSQL("INSERT INTO user VALUES(null, ?, ?)",
                        new Object[] { ac.getDr_Name(), ac.getDr_PW() });
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }


    /**
     * 关闭数据库
     */
    public void close() {
         database.close();
    }


    /**
     * 删除用戶
     */
    public void deleteUser(YFUser user) {
        // Removes every row whose name equals the user's name, not just one id.
        database.delete("user", "name = ?", new String[] {user.getDr_Name()});
    }

    /**
     * 模糊查询用户
     * @param search   查询字条串
     * @return  与 search 有关的用戶信息列表
     */
    public List<YFUser> findUsers(String search) {

        List<YFUser> list = new ArrayList<>();

        Cursor cursor = getAllUsers();

        while (cursor.moveToNext()) {
            YFUser accounts = new YFUser();

            String name = cursor.getString(cursor.getColumnIndex("name"));
            // A case-sensitive substring test: an empty search matches all rows, and a null search
            // throws.
            if (name.contains(search)) {
                int ID = cursor.getInt(cursor.getColumnIndex("_id"));
                String username = cursor.getString(cursor.getColumnIndex("name"));
                String password = cursor.getString(cursor.getColumnIndex("password"));
                accounts.set_id(ID);
                accounts.setDr_Name(username);
                accounts.setDr_PW(password);
                list.add(accounts);
            }
        }
        cursor.close();
        return list;
    }


    /**
     * 判断数据库中是否有相应的用户
     * @param name    用戶名
     * @return   true： 有这个用户；false：没有
     */
    public boolean hasUser(String name) {
        Cursor cursor = database.rawQuery("select * from user where name = ?",
                new String[] { name });

        try {
            // True when at least one row has this exact name; the finally block closes the cursor
            // on both paths.
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }



    /**
     * 获取所有的用户
     */
    public Cursor getAllUsers() {
        // The caller owns the returned cursor and must close it, as findUsers does.
        return database.rawQuery("SELECT * FROM user", null);
    }



    /**
     * 更新密码
     */
    public void updatePassword(YFUser user) {
        ContentValues values = new ContentValues();
        values.put("password", user.getDr_PW());
        // Rewrites the password on every row with the given name; if no row matches, nothing
        // changes and no error is raised.
        database.update("user", values, "name = ?", new String[] {user.getDr_Name()});

    }
}
