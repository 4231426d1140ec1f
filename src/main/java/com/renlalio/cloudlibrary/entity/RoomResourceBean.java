package com.renlalio.cloudlibrary.entity;

import com.renlalio.cloudlibrary.YfConstant;

import java.io.Serializable;

/**
 * One file of a room (photo, drawing or voice record) with its upload state, as kept in the room
 * list: type is YfConstant.RESOURCEFILE_TYPE_*, status is YfConstant.PS_*.
 */
public class RoomResourceBean implements Serializable {
    private String path;
    private String md5;
    private String status;
    private String type;
    private String update_time;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    /** Deleted on the server, or deleted here before or after its upload. */
    public boolean isDelete() {
        return YfConstant.PS_SERVER_DELETE.equals(status) || YfConstant.PS_UNUPLOAD_DELETE.equals(status)
                || YfConstant.PS_UPLOAD_DELETE.equals(status);
    }

    /** On the server: it has an upload state, and is neither waiting for its upload nor deleted. */
    public boolean isUploaded() {
        return status != null && !YfConstant.PS_UNUPLOAD.equals(status) && !isDelete();
    }

    /** A voice record (BusinessUtil.newAudioFileName). */
    public boolean isRecordFile() {
        return path != null && path.endsWith(".amr");
    }

    public boolean isEquals(String otherPath) {
        return path != null && path.equals(otherPath);
    }
}
