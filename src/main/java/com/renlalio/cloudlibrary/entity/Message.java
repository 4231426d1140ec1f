/*
 * Holds one pushed message in memory. The constructor takes every column at once and there are no
 * setters, so changing a message means building a new instance.
 */
package com.renlalio.cloudlibrary.entity;

/**
 * One pushed message, a row of MessageDB's message table
 * (_id, title, content, type, time, isNew, extra).
 */
public class Message {
    private int _id;
    private String title;
    private String content;
    private String time;
    private String type;
    private String extra;
    /**
     * An int flag rather than a boolean; isNew() returns it unchanged, so callers compare the
     * number themselves.
     */
    private int isNew;

    public Message(int _id, String title, String content, String time, String type, String extra, int isNew) {
        this._id = _id;
        this.title = title;
        this.content = content;
        this.time = time;
        this.type = type;
        this.extra = extra;
        this.isNew = isNew;
    }

    public int get_id() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the extra column exactly as stored, without any parsing.
     */
    public String getExtraString() {
        return extra;
    }

    public int isNew() {
        return isNew;
    }
}
