package com.renlalio.cloudlibrary.entity;

import java.util.List;

/** One group of the order list: a name (an order status) and its orders. */
public class Category {
    private String name;
    private List<Order> order;

    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Order> getOrder() {
        return order;
    }

    public void setOrder(List<Order> order) {
        this.order = order;
    }
}
