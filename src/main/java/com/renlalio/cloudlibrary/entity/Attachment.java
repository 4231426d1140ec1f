package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;

/** A file attached to an order: its name and file id. */
public class Attachment implements Serializable {
    private String name;
    private String fid;

    public void setName(String name) {
        this.name = name;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public String getFid() {
        return fid;
    }
}
