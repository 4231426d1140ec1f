/*
 * Keeps one in-memory copy of the customer lists that CustomerDao stores on disk, split into temp,
 * recently accessed, and status groups. The reload methods rebuild these lists from disk under the
 * instance lock by clearing and refilling the same list objects, so a reference taken from a
 * getter sees the new contents. Disk writes and full reloads go through one single-thread worker,
 * so they run strictly in the order they were queued. reloadAllAsync posts message code 9 to the
 * caller's Handler only after both the formal and the temp rebuilds have finished.
 */
package com.renlalio.cloudlibrary.dao;

import android.os.Handler;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.MeasureTipContent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <dl>
 * <dd>Description:缓存客户信息 , 单例模式</dd>
 * </dl>
 */
public class CustomerCache {
    /** Runs the async writes and reloads one after another, in the order they are asked for. */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    /**
     * Temp customers whose lastAccessTime is positive; reloadTempCache fills it with the same
     * objects that are held in tempCustomers.
     */
    private List<Customer> recentTempCustomers = new ArrayList<Customer>();
    
    /**
     * 主客户列表
     */
    private List<Customer> recentFormalCustomers = new ArrayList<Customer>();
    
    /**
     * 临时客户列表
     */
    private List<Customer> tempCustomers = new ArrayList<Customer>();
    
    /**
     * Formal customers for which CustomerDao.isPendingMeasureStatus is true; filled by
     * partitionByStatus in reloadFormalCache.
     */
    private List<Customer> pendingMeasureCustomers = new ArrayList<Customer>();
    
    /**
     * Formal customers for which CustomerDao.isPostMeasureStatus is true and the pending check is
     * false.
     */
    private List<Customer> advancedCustomers = new ArrayList<Customer>();
    
    /**
     * Formal customers that match neither status check, so together the three status lists hold
     * every formal customer exactly once.
     */
    private List<Customer> otherCustomers = new ArrayList<Customer>();

    /**
     * Set and read only through the accessors below; no reload touches it.
     */
    private List<MeasureTipContent> measureTipContents = new ArrayList<>();

    /**
     * Reads through the singleton, so the same list is returned whichever instance this is called
     * on.
     */
    public List<MeasureTipContent> getMeasureTipContents() {
        return getInstance().measureTipContents;
    }

    /**
     * Replaces the reference itself rather than refilling the list, so a list obtained earlier
     * keeps its old contents.
     */
    public void setMeasureTipContents(List<MeasureTipContent> measureTipContents) {
        getInstance().measureTipContents = measureTipContents;
    }

    /**
     * The nested holder class is initialized on the first getInstance call, and JVM class
     * initialization creates INSTANCE only once, with no explicit locking.
     */
    private static class SingletonHolder {
        private static final CustomerCache INSTANCE = new CustomerCache();
        
        private static CustomerCache getInstance() {
            return INSTANCE;
        }
    }
    
    public static CustomerCache getInstance() {
        return SingletonHolder.getInstance();
    }
    
    /**
     * Private so that the holder's INSTANCE is the only object of this class.
     */
    private CustomerCache() {}
    
    public static List<Customer> getAdvancedCustomers() {
        return getInstance().advancedCustomers;
    }
    
    public static List<Customer> getOtherCustomers() {
        return getInstance().otherCustomers;
    }

    public static List<Customer> getRecentFormalCustomers() {
        return getInstance().recentFormalCustomers;
    }
    
    public static List<Customer> getPendingMeasureCustomers() {
        return getInstance().pendingMeasureCustomers;
    }
    
    /**
     * Writes to disk on the worker thread and returns at once. The cached lists are not reloaded.
     */
    public static void updateCustomerAsync(final Customer customer) {
        WORKER.execute(new Runnable() {
            
            @Override
            public void run() {
                updateCustomerInStore(customer);
            }
        });
    }
    
    /**
     * Queued on the same worker as the reloads, so an add requested before reloadAllAsync is on
     * disk before that reload reads the file.
     */
    public static void addCustomerAsync(final Customer customer) {
        WORKER.execute(new Runnable() {
            
            @Override
            public void run() {
                addCustomerToStore(customer);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread, not on the worker.
     */
    public static void reloadFormalCustomers() {
        getInstance().reloadFormalCache();
    }

    /**
     * The lock covers only handing the reload to the worker; each cache rebuild takes the instance
     * lock on its own. handler must be non-null.
     */
    public synchronized static void reloadAllAsync(final Handler handler) {
        WORKER.execute(new Runnable() {
            
            @Override
            public void run() {
                reloadAll(handler);
            }
        });
    }

    public static void reloadTempCustomers() {
        getInstance().reloadTempCache();
    }

    public static Customer findCustomerById(String cid) {
        return getInstance().findCachedCustomer(cid);
    }

    public static List<Customer> getRecentTempCustomers() {
        return getInstance().recentTempCustomers;
    }

    public static List<Customer> getTempCustomers() {
        return getInstance().tempCustomers;
    }


    /**
     * addTempCustomer returns saveTempCustomers' code, 0 on success and -1 on failure, so any
     * nonzero value shows the R.string.m4 toast.
     */
    private static void addCustomerToStore(Customer customer) {
        if(CustomerDao.addTempCustomer(customer) != 0) {
            YfApplication.showToastResource(R.string.m4, 1);
        }
    }

    /**
     * The message is sent only after both reloads return, because all three steps run in order on
     * the worker thread.
     */
    private static void reloadAll(final Handler handler) {
        reloadFormalCustomers();
        reloadTempCustomers();
        handler.obtainMessage(9).sendToTarget();
    }

    private static void updateCustomerInStore(Customer customer) {
        CustomerDao.updateCustomer(customer);
    }

    /**
     * If loadFormalCustomers returns null, filterAccessed returns an empty list and
     * partitionByStatus adds nothing, so all four formal lists end up empty.
     */
    private synchronized void reloadFormalCache() {
        List<Customer> formalList = CustomerDao.loadFormalCustomers();

        recentFormalCustomers.clear();
        // The recent list is built from the full formal list before partitioning, so recent
        // customers are also present in one of the three status lists.
        List<Customer> allAccessed = CustomerDao.filterAccessed(formalList);
        if(allAccessed != null && allAccessed.size() > 0){
            recentFormalCustomers.addAll(allAccessed);
        }

        // partitionByStatus only appends to the lists, so clearing them first is what stops a
        // reload from duplicating every entry.
        pendingMeasureCustomers.clear();
        advancedCustomers.clear();
        otherCustomers.clear();
        CustomerDao.partitionByStatus(formalList, pendingMeasureCustomers, advancedCustomers, otherCustomers);
    }

    private synchronized void reloadTempCache() {
        List<Customer> temp = CustomerDao.loadTempCustomers();
        
        tempCustomers.clear();
        if(temp != null && temp.size() > 0){
            tempCustomers.addAll(temp);
        }
        
        // temp now holds only the customers with a positive lastAccessTime; tempCustomers already
        // keeps the full list.
        temp = CustomerDao.filterAccessed(temp);
        recentTempCustomers.clear();
        if(temp != null && temp.size() > 0){
            recentTempCustomers.addAll(temp);
        }
        
    }

    /**
     * The recent lists are not searched because each of their entries is also in tempCustomers or
     * in one of the status lists. The first match wins, so a cid present in both the temp and
     * formal lists returns the temp entry.
     */
    private synchronized Customer findCachedCustomer(String cid) {
        if(cid == null){
            return null;
        }
        
        for(Customer customer : tempCustomers){
            if(cid.equals(customer.getCid())){
                return customer;
            }
        }
        
        for(Customer customer : pendingMeasureCustomers){
            if(cid.equals(customer.getCid())){
                return customer;
            }
        }
        
        for(Customer customer : advancedCustomers){
            if(cid.equals(customer.getCid())){
                return customer;
            }
        }
        
        for(Customer customer : otherCustomers){
            if(cid.equals(customer.getCid())){
                return customer;
            }
        }
        
        return null;
    }
}
