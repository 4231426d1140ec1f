/*
 * Plain holder for an id, a catalog, a url and a status, all filled in by its only constructor. id
 * and status are boxed Integers, so either can be null.
 */
package com.renlalio.cloudlibrary.entity;

public class MeasureTipContent {
	private String url;
	private Integer status;
	private Integer id;
	private String catalog;

	/**
	 * The argument order (id, catalog, url, status) differs from the field order. Swapping catalog
	 * and url still compiles because both are Strings.
	 */
	public MeasureTipContent(Integer id, String catalog, String url,
			Integer status) {
		super();
		this.id = id;
		this.catalog = catalog;
		this.url = url;
		this.status = status;
	}

	public String getCatalog() {
		return catalog;
	}

	public Integer getId() {
		return id;
	}

	public Integer getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
