package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;

/**
 * One cloud design plan as the plan service lists it (CloudPlanActivity parses the list with
 * Gson): title, tags, rating (good, 0 to 5), price in coins, whether the user bought it (1) and
 * the cover image's address.
 */
public class CloudPlanBean implements Serializable {
	private String title;
	private String[] tags;
	private String good;
	private String price;
	private int bought;
	private String cover;

	public String getTitle() {
		return title;
	}

	public String[] getTags() {
		return tags;
	}

	public String getGood() {
		return good;
	}

	public String getPrice() {
		return price;
	}

	public int getBought() {
		return bought;
	}

	public String getCover() {
		return cover;
	}
}
