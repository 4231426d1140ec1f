/*
 * Holds a dr_Name string, a dr_PW string and an int _id, with plain getters and setters. The
 * strings start null and _id starts at 0.
 */
package com.renlalio.cloudlibrary.entity;

public class YFUser {
	private String dr_Name = null;
	private String dr_PW = null;
	/**
	 * As a primitive it reads 0 until set_id is called, never null.
	 */
	private int _id;

	public String getDr_Name() {
		return dr_Name;
	}

	public String getDr_PW() {
		return dr_PW;
	}

	public int get_id() {
		return _id;
	}

	public void setDr_Name(String dr_Name) {
		this.dr_Name = dr_Name;
	}

	public void setDr_PW(String dr_PW) {
		this.dr_PW = dr_PW;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

}
