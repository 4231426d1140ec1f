/*
 * Serializable container linking one customer_id to its rooms as a list of RoomBean, with version,
 * create_time and measureReport strings alongside. The fields are public but also have getters and
 * setters, and none of them has a default.
 */
package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Rooms
 */
public class HouseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until set. getRoomList returns this same list, so edits through it change the bean.
	 */
	public List<RoomBean> roomList;
	public String customer_id;
	public String version;
	public String create_time;

	public String getCreate_time() {
		return create_time;
	}

	public String getCustomer_id() {
		return customer_id;
	}

	public String measureReport;

	public String getMeasureReport() {
		return measureReport;
	}

	public List<RoomBean> getRoomList() {
		return roomList;
	}

	public String getVersion() {
		return version;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setCustomer_id(String customer_id) {
		this.customer_id = customer_id;
	}

	public void setMeasureReport(String measureReport) {
		this.measureReport = measureReport;
	}

	public void setRoomList(List<RoomBean> roomList) {
		this.roomList = roomList;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The output leaves out measureReport and labels the list "room_list". Each room prints
	 * through RoomBean.toString.
	 */
	@Override
	public String toString() {
		return "Rooms [room_list=" + roomList + ", customer_id="
				+ customer_id + ", version=" + version + ", create_time="
				+ create_time + "]";
	}

}
