/*
 * Mutable order summary holding the customer name, code, product info, mat_color and status
 * strings, plus an int budan. It is not Serializable, unlike OrderDetail.
 */
package com.renlalio.cloudlibrary.entity;

public class Order {

	private String customer_name;
	private String code;
	private String product_info;
	private String mat_color;
	private String status;
	/**
	 * As a primitive it can never be null and reads 0 until set. The string fields above stay null
	 * until their setters run.
	 */
	private int budan = 0;

	public int getBudan() {
		return budan;
	}

	public String getCode() {
		return code;
	}

	public String getCustomer_name() {
		return customer_name;
	}

	public String getMat_color() {
		return mat_color;
	}

	public String getProduct_info() {
		return product_info;
	}

	public String getStatus() {
		return status;
	}

	public void setBudan(int budan) {
		this.budan = budan;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCustomer_name(String customer_name) {
		this.customer_name = customer_name;
	}

	public void setMat_color(String mat_color) {
		this.mat_color = mat_color;
	}

	public void setProduct_info(String product_info) {
		this.product_info = product_info;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
