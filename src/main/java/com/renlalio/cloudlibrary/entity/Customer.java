/*
 * Customer record that is saved with Java serialization and printed as JSON through GsonUtil. Most
 * string fields start as empty strings, but cid starts as null and getCid turns that null into "".
 * Several getters derive values instead of returning a field: getAddress picks loupan or caddr,
 * getTime picks lctime0 or ctime, and isWomen tests csex against three fixed strings.
 */
package com.renlalio.cloudlibrary.entity;

import android.text.TextUtils;

import java.io.Serializable;

import com.renlalio.common.utils.json.GsonUtil;

/**
 * 客户
 * 
 */
public class Customer implements Serializable{

	private static final long serialVersionUID = 1L;

	private String cname = "";
	private String csex = "";
	private String ctel = "";
	private String caddr = "";
	/**
	 * Returns loupan unless it is null, "" or exactly "其他", in which case it returns caddr. For
	 * example, loupan "" with caddr "X Road" gives "X Road". TextUtils.isEmpty treats null as
	 * empty, so setLoupan(null) also falls back to caddr.
	 */
	public String getAddress() {
		if(TextUtils.isEmpty(loupan) || "其他".equals(loupan)) {
			return caddr;
		}
		return loupan;
	}

	private String loupan = "";
	private String gps = "";
	private String cstatus = "";
	private String ctime = "";
	private String lctime0 = "";
	private boolean isBackup;
	private boolean isSaveCon;
	private long lastAccessTime;
	private boolean temp = false;

	public String getCaddr() {
		return caddr;
	}

	public String getCname() {
		return cname;
	}

	public String getCsex() {
		return csex;
	}

	public String getCstatus() {
		return cstatus;
	}

	public String getCtel() {
		return ctel;
	}

	public String getCtime() {
		return ctime;
	}

	public String getGps() {
		return gps;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public String getLctime0() {
		return lctime0;
	}

	public String getLoupan() {
		return loupan;
	}

	/**
	 * Prefers lctime0 and falls back to ctime when lctime0 is null or "". The fallback is not
	 * checked, so it returns whatever ctime holds.
	 */
	public String getTime() {
		if (TextUtils.isEmpty(lctime0)) {
			return ctime;
		} else {
			return lctime0;
		}
	}

	public boolean isBackup() {
		return isBackup;
	}

	public boolean isSaveCon() {
		return isSaveCon;
	}

	public boolean isTemp() {
		return temp;
	}

	/**
	 * Needs an exact match with one of the three literals. Because equals is called on the
	 * literal, a null csex gives false rather than an exception.
	 */
	public boolean isWomen() {
		return "女士".equals(csex) || "女".equals(csex) || "小姐".equals(csex);
	}

	public void setBackup(boolean isBackup) {
		this.isBackup = isBackup;
	}

	public void setCaddr(String caddr) {
		this.caddr = caddr;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public void setCsex(String csex) {
		this.csex = csex;
	}

	public void setCstatus(String cstatus) {
		this.cstatus = cstatus;
	}

	public void setCtel(String ctel) {
		this.ctel = ctel;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public void setLctime0(String lctime0) {
		this.lctime0 = lctime0;
	}

	public void setLoupan(String loupan) {
		this.loupan = loupan;
	}

	public void setSaveCon(boolean isSaveCon) {
		this.isSaveCon = isSaveCon;
	}

	public void setTemp(boolean temp) {
		this.temp = temp;
	}

	/**
	 * Goes through getCid, so a null cid and "" both count as empty.
	 */
	public boolean isCidEmpty() {
		return TextUtils.isEmpty(getCid());
	}

	/**
	 * Unlike the other strings, cid has no initializer, so the no-arg constructor leaves it null
	 * until setCid or the one-argument constructor sets it.
	 */
	private String cid;
	public boolean checked;

	public Customer() {
		super();
	}

	public Customer(String cid) {
		this.cid = cid;
	}

	public String getCid() {
		if(cid == null) {
			return "";
		} else {
			return cid;
		}
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * The JSON form comes from GsonUtil, so adding a field can change this output.
	 */
	@Override
	public String toString() {
		return GsonUtil.toJson(this);
	}
	
	/**
	 * A public field with no getter or setter; it is false until assigned directly.
	 */
	public boolean read;
}
