/*
 * Serializable record of one package inside an OrderDetail's packages list, with name, number,
 * batch, step, chucang and ruku strings. All fields are null until set, and there is no logic
 * beyond the accessors.
 */
package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;

public class Package implements Serializable {

    /**
     * A fixed id that lets serialized OrderDetail objects containing packages be read back.
     * Changing it makes older serialized data fail to load.
     */
    private static final long serialVersionUID = 7243212183714234871L;

    private String chucang;
    private String pkgname;

    private String ruku;
    /**
     * The number is stored as a String, so any comparison or ordering a caller applies to it
     * follows text rules unless the caller parses it first.
     */
    private String pkgnum;
    private String batch;
    private String step;

    public String getBatch() {
        return batch;
    }

    public String getChucang() {
        return chucang;
    }

    public String getPkgname() {
        return pkgname;
    }

    public String getPkgnum() {
        return pkgnum;
    }

    public String getRuku() {
        return ruku;
    }

    public String getStep() {
        return step;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setChucang(String chucang) {
        this.chucang = chucang;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public void setPkgnum(String pkgnum) {
        this.pkgnum = pkgnum;
    }

    public void setRuku(String ruku) {
        this.ruku = ruku;
    }

    public void setStep(String step) {
        this.step = step;
    }

}
