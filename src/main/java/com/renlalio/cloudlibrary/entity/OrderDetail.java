/*
 * Serializable bean for one order's full details: customer fields, order code, dates, two price
 * strings, product, level, color, type, supplement flag, creator, checker, space and remark. It
 * also holds lists of Package, Attachment and Comment. None of the fields has a default, so
 * anything unset stays null. Java serialization of an instance also writes the list contents, so
 * their elements must be Serializable too, which Package is.
 */
package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;
import java.util.List;

public class OrderDetail implements Serializable {

    /**
     * Serialized forms stay readable only while this value is unchanged. Changing it makes
     * previously serialized instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = -1524444224257746422L;

    private String customer_id;
    private String customer_name;
    private String customer_addr;
    private String customer_tel;
    private String code;
    private String jf_date;
    private String create_time2;
    /**
     * Prices are kept as text with no parsing or arithmetic here, so any numeric handling falls to
     * the reader.
     */
    private String price_jm;
    private String price_ls;
    private String product_info;
    private String level;
    private String color;
    private String order_type;
    /**
     * Kept as a String rather than a boolean, so whatever text arrives is stored as is.
     */
    private String issupplement;
    private String create_time;
    private String create_man;
    private String check_man;
    private String space;
    private String check_tel;
    private String remark;
    /**
     * Package resolves to this package's own Package class rather than java.lang.Package, because
     * a same-package type takes precedence over the implicit java.lang import.
     */
    private List<Package> packages;
    private List<Attachment> attachments;
    private List<Comment> comments;

    /**
     * This getter and the other list getters return the stored references directly. A caller
     * adding to or removing from them changes this object.
     */
    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getCheck_man() {
        return check_man;
    }

    public String getCheck_tel() {
        return check_tel;
    }

    public String getCode() {
        return code;
    }

    public String getColor() {
        return color;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public String getCreate_man() {
        return create_man;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getCreate_time2() {
        return create_time2;
    }

    public String getCustomer_addr() {
        return customer_addr;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public String getCustomer_tel() {
        return customer_tel;
    }

    public String getIssupplement() {
        return issupplement;
    }

    public String getJf_date() {
        return jf_date;
    }

    public String getLevel() {
        return level;
    }

    public String getOrder_type() {
        return order_type;
    }

    public List<Package> getPackages() {
        return packages;
    }

    public String getPrice_jm() {
        return price_jm;
    }

    public String getPrice_ls() {
        return price_ls;
    }

    public String getProduct_info() {
        return product_info;
    }

    public String getRemark() {
        return remark;
    }

    public String getSpace() {
        return space;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setCheck_man(String check_man) {
        this.check_man = check_man;
    }

    public void setCheck_tel(String check_tel) {
        this.check_tel = check_tel;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setCreate_man(String create_man) {
        this.create_man = create_man;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_time2(String create_time2) {
        this.create_time2 = create_time2;
    }

    public void setCustomer_addr(String customer_addr) {
        this.customer_addr = customer_addr;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public void setCustomer_tel(String customer_tel) {
        this.customer_tel = customer_tel;
    }

    public void setIssupplement(String issupplement) {
        this.issupplement = issupplement;
    }

    public void setJf_date(String jf_date) {
        this.jf_date = jf_date;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setOrder_type(String order_type) {
        this.order_type = order_type;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    public void setPrice_jm(String price_jm) {
        this.price_jm = price_jm;
    }

    public void setPrice_ls(String price_ls) {
        this.price_ls = price_ls;
    }

    public void setProduct_info(String product_info) {
        this.product_info = product_info;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    /**
     * The output leaves out price_jm, price_ls, level, issupplement, remark and packages. The
     * attachment and comment lists print through their elements' toString.
     */
    @Override
    public String toString() {
        return "OrderDetail [jf_date=" + jf_date + ", check_tel=" + check_tel
                + ", create_time2=" + create_time2 + ", customer_name="
                + customer_name + ", check_man=" + check_man + ", code=" + code
                + ", color=" + color + ", create_man=" + create_man
                + ", space=" + space + ", customer_addr=" + customer_addr
                + ", create_time=" + create_time + ", product_info="
                + product_info + ", customer_id=" + customer_id
                + ", order_type=" + order_type + ", customer_tel="
                + customer_tel + ", attachments=" + attachments + ", comments="
                + comments + "]";
    }

}
