package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renlalio.cloudlibrary.entity.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息 的 数据库管理
 */
public class MessageDB {

	/**
	 * Each method opens its own connection and closes it before returning.
	 */
	private YFDBHelper dbHelper;
	public static final String TABLE = "message";

	public MessageDB(Context context) {
		dbHelper = new YFDBHelper(context);
	}

	/**
	 * Relies on the column order of the select lists below; Message takes time before type.
	 */
	private Message cursorToMessage(Cursor cursor){
		int id = cursor.getInt(0);
		String title = cursor.getString(1);
		String content = cursor.getString(2);
		String type = cursor.getString(3);
		String time = cursor.getString(4);
		int isNew = cursor.getInt(5);
		String extra = cursor.getString(6);

		return new Message(id, title, content, time, type, extra, isNew);

	}

	/**
	 删除所有数据
	 */
	public void deleteAll(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from "+TABLE);
		db.close();
	}

	public void deleteById(int id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from "+TABLE+" where _id="+id);
		db.close();
	}

	/**
	* 查询未读消息
	*/
	public long countUnread(String type){
		// isNew = 0 means unread (marking read sets 1); a null type counts across all types.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from ";
		String[] args = null;
		if(type != null) {
			sql += "message where type = ? and ";
			args = new String[]{type};
		}
		else sql += "message where ";

		sql += "isNew = 0";

		System.out.println(sql);
		Cursor c = db.rawQuery(sql,args);
		// count(*) always yields exactly one row.
		c.moveToFirst();
		long count = c.getLong(0);

		c.close();
		db.close();
		return count;
	}

	/**
	* 从数据库中找到相应id的信息
	*/
	public Message findById(int id)//查询相应的某一条message信息
	{
		String sql = "select _id,title,content,type,time,isNew,extra from message where _id="+id;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		// Returns the first matching row, or null when the id is absent.
		if (cursor.moveToFirst()) {
			return cursorToMessage(cursor);
		}
		db.close();
		return null;
	}

	/**
	 * 从数据库中找到所有的 消息
	 * @param start     分页 起始位置
	 * @param count     分页计数
	 * @return 消息List
	 */
	public List<Message> getMessages(int start, int count)
	{
		List<Message> list = new ArrayList<Message>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Sorted newest first on the time text, so stored times must sort correctly as strings.
		Cursor cursor = db.rawQuery(
				"select _id,title,content,type,time,isNew,extra from message order by time desc limit ?,?",
				new String[]{String.valueOf(start), String.valueOf(start+count)});

		while(cursor.moveToNext()){
			Message msg = cursorToMessage(cursor);
			list.add(msg);
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 将某条 消息 设置为已读
	 */
	public void markAsReadById(int id){
		String sql = "update message set isNew=1 where _id="+id;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}

	/**
	 * 按照内容匹配标记某条信息已读
	 * @param message 内容相同的信息
	 */
	public void markAsReadByContent(Message message){
		// Marks every message with the same title and content, not just one.
		String sql = "update message set isNew=1 where title=? and content=?";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql, new String[]{message.getTitle(), message.getContent()});
		db.close();
	}

	/**
	 * 插入一条消息
	 * @param msg Message 类型
	 */
	public void insert(Message msg) {
		if(msg == null)return;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 插入数据库
		String sql = "insert into message(title,content,type,time,isNew,extra) values(?,?,?,?,?,?)";
		// _id is left out so AUTOINCREMENT assigns it.
		db.execSQL(sql, new Object[]{msg.getTitle(),msg.getContent(),msg.getType(),msg.getTime(),msg.isNew(),msg.getExtraString()});
		db.close();

	}

}
