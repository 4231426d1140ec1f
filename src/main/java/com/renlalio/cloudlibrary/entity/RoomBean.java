/*
 * Serializable room entry held in HouseBean.roomList, with id, name, type, style, creator, update
 * time and a list of RoomResourceBean. A status string records deletion, and isDelete reads it.
 */
package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;
import java.util.List;

public class RoomBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String room_id;
	public String room_name;
	public String room_type;
	public String room_style;
	public String created_by;
	public String update_time;
	/**
	 * Defaults to "0", so new rooms count as not deleted. isDelete is true only for exactly "1";
	 * null or any other value counts as not deleted.
	 */
	private String room_status = "0";// 0:正常;1:删除
	public List<RoomResourceBean> resource;

	/**
	 * Parameters arrive as (id, name, style, type), with style before type. Passing the type third
	 * silently swaps the two fields.
	 */
	public RoomBean(String room_id, String room_name, String room_style,
			String room_type) {
		this.room_id = room_id;
		this.room_name = room_name;
		this.room_type = room_type;
		this.room_style = room_style;
	}

	/**
	 * Leaves room_status at "0" and every other field null, including resource.
	 */
	public RoomBean() {
		super();
	}

	public String getCreated_by() {
		return created_by;
	}

	public List<RoomResourceBean> getResource() {
		return resource;
	}

	public String getRoom_id() {
		return room_id;
	}

	public String getRoom_name() {
		return room_name;
	}

	public String getRoom_status() {
		return room_status;
	}

	public String getRoom_style() {
		return room_style;
	}

	public String getRoom_type() {
		return room_type;
	}

	public String getUpdate_time() {
		return update_time;
	}

	/**
	 * Calls equals on the literal, so a null room_status returns false instead of throwing.
	 */
	public boolean isDelete() {
		return "1".equals(room_status);
	}

	public void setCreated_by(String created_by) {
		this.created_by = created_by;
	}

	public void setResource(List<RoomResourceBean> resource) {
		this.resource = resource;
	}

	public void setRoom_id(String room_id) {
		this.room_id = room_id;
	}

	public void setRoom_name(String room_name) {
		this.room_name = room_name;
	}

	public void setRoom_status(String room_status) {
		this.room_status = room_status;
	}

	public void setRoom_style(String room_style) {
		this.room_style = room_style;
	}

	public void setRoom_type(String room_type) {
		this.room_type = room_type;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	/**
	 * Labels the output "NRoom" and includes room_status. Resources print through their own
	 * toString.
	 */
	@Override
	public String toString() {
		return "NRoom [room_id=" + room_id + ", room_name=" + room_name
				+ ", room_type=" + room_type + ", room_style=" + room_style
				+ ", created_by=" + created_by + ", update_time=" + update_time
				+ ", room_status=" + room_status + ", resource=" + resource
				+ "]";
	}
}
