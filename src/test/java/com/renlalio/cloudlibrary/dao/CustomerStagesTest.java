/*
 * Exercises CustomerDao's static list helpers on in-memory customers, with no server or database
 * involved. partitionByStatus sorts customers into pending, advanced and other lists by exact
 * status text. splitByReadState followed by sortByCidDescending gives the order that search
 * results take. The output lists are passed in empty and filled by the calls.
 */
package com.renlalio.cloudlibrary.dao;

import static org.junit.Assert.assertEquals;

import com.renlalio.cloudlibrary.entity.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stage rules behind the customer tab's segments and its search order. */
@RunWith(RobolectricTestRunner.class)
public class CustomerStagesTest {
    /**
     * Sets only the fields the helpers read: the status text and the public read flag.
     */
    private static Customer customer(String cid, String status, boolean read) {
        Customer c = new Customer(cid);
        c.setCstatus(status);
        c.read = read;
        return c;
    }

    private static List<String> cids(List<Customer> customers) {
        List<String> cids = new ArrayList<>();
        for (Customer c : customers) cids.add(c.getCid());
        return cids;
    }

    @Test
    public void everyCustomerLandsInExactlyOneStage() {
        // Matching is exact. Null, empty and a value with a trailing space ("待量尺 ") all end up in
        // other, and each customer appears in exactly one list.
        List<Customer> all = Arrays.asList(customer("1", "待量尺", false), customer("2", "已量尺", false),
                customer("3", "方案沟通", false), customer("4", "已签合同", false), customer("5", "建单阶段", false),
                customer("6", null, false), customer("7", "", false), customer("8", "待量尺 ", false));
        List<Customer> pending = new ArrayList<>(), advanced = new ArrayList<>(), other = new ArrayList<>();
        CustomerDao.partitionByStatus(all, pending, advanced, other);
        assertEquals(Arrays.asList("1"), cids(pending));
        assertEquals(Arrays.asList("2", "3", "4", "5"), cids(advanced));
        assertEquals("no, empty or unknown status", Arrays.asList("6", "7", "8"), cids(other));
    }

    @Test
    public void unreadComeFirstEachByNumberFromTheHighest() {
        // C03 and C04 have read false and land in the unread list. Each list is then sorted by cid
        // from the highest, so C04 comes before C03 and C02 before C01.
        List<Customer> all = Arrays.asList(customer("C01", "", true), customer("C03", "", false),
                customer("C02", "", true), customer("C04", "", false));
        List<Customer> unread = new ArrayList<>(), read = new ArrayList<>();
        CustomerDao.splitByReadState(all, unread, read);
        CustomerDao.sortByCidDescending(unread);
        CustomerDao.sortByCidDescending(read);
        assertEquals(Arrays.asList("C04", "C03"), cids(unread));
        assertEquals(Arrays.asList("C02", "C01"), cids(read));
    }
}
