/*
 * Holds one order comment's author name, post time and text as plain strings; setters fill it and
 * getters read it back with no checks, so any field stays null until set.
 */
package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;

/** A comment on an order: who wrote it, when, and what. */
public class Comment implements Serializable {
    private String name;
    /**
     * The post time is kept as text exactly as given; nothing here parses or checks its format.
     */
    private String posttime;
    private String content;

    public void setName(String name) {
        this.name = name;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getPosttime() {
        return posttime;
    }

    public String getContent() {
        return content;
    }
}
