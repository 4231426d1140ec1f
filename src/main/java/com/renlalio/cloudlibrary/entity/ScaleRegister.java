/*
 * Flat bean of string fields: area, the hx group (hxc, hxw, hxf, hxt, hxOther), lcxz, LC1 to LC3,
 * cmt and id. No value is checked or converted, every field is null until set, and the class is
 * not Serializable.
 */
package com.renlalio.cloudlibrary.entity;

public class ScaleRegister {
	private String area;
	private String hxc;
	private String hxw;
	private String hxf;
	private String hxt;
	private String lcxz;
	/**
	 * The upper-case names carry into the accessors. Since the first two letters of "LC1" are
	 * capitals, JavaBeans introspection keeps the property name as "LC1", matching the field.
	 */
	private String LC1;
	private String LC2;
	private String LC3;
	
	private String cmt;
	private String id;
	/**
	 * Declared apart from the other hx fields but accessed the same way.
	 */
	private String hxOther;
	
	public String getArea() {
	    return area;
	}
	public String getCmt() {
	    return cmt;
	}
	
	public String getHxOther() {
	    return hxOther;
	}
	public String getHxc() {
	    return hxc;
	}
	public String getHxf() {
	    return hxf;
	}
	public String getHxt() {
	    return hxt;
	}
	public String getHxw() {
	    return hxw;
	}
	public String getId() {
	    return id;
	}
	public String getLC1() {
	    return LC1;
	}
	public String getLC2() {
	    return LC2;
	}
	public String getLC3() {
	    return LC3;
	}
	public String getLcxz() {
	    return lcxz;
	}
	public void setArea(String area) {
	    this.area = area;
	}
	public void setCmt(String cmt) {
	    this.cmt = cmt;
	}
	public void setHxOther(String hxOther) {
		this.hxOther = hxOther;
	}
	public void setHxc(String hxc) {
	    this.hxc = hxc;
	}
	public void setHxf(String hxf) {
	    this.hxf = hxf;
	}
	public void setHxt(String hxt) {
	    this.hxt = hxt;
	}
	public void setHxw(String hxw) {
	    this.hxw = hxw;
	}
	public void setId(String id) {
	    this.id = id;
	}
	/**
	 * The parameter shares the field's name, so the this qualifier is what reaches the field.
	 * Without it, the assignment would only touch the parameter.
	 */
	public void setLC1(String LC1) {
	    this.LC1 = LC1;
	}
	public void setLC2(String LC2) {
	    this.LC2 = LC2;
	}
	public void setLC3(String LC3) {
	    this.LC3 = LC3;
	}
	public void setLcxz(String lcxz) {
	    this.lcxz = lcxz;
	}
	
}
