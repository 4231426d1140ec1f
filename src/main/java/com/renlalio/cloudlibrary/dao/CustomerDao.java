/*
 * Stores customers as JSON: the formal list in allcustomer.json under the customer directory and
 * the temp list in temp.json under the temp client directory, plus one XML file per customer.
 * Every change loads a whole file, edits the list, and writes the whole list back. These
 * load-edit-save methods are static synchronized, so they hold the class lock for the entire
 * sequence. Server data goes through syncFromServerJson into mergeAndSaveCustomers, which carries
 * local read and access state over to the incoming records. The status checks here classify
 * customers for CustomerCache, and new customers can optionally be added to the device contacts
 * when a preference is set.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.renlalio.cloudlibrary.businessutil.ContactsUtil;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.renlalio.common.utils.json.GsonUtil;

public class CustomerDao {

    /**
     * Joined with LocalPaths.getCustomerDir() by both saveAllCustomers and loadFormalCustomers, so
     * these two methods always share one file.
     */
    public static final String ALL_CUSTOMERS_FILE_NAME = "allcustomer.json";

    /**
     * Joined with LocalPaths.getTempClientDir() when the temp list is read and written.
     */
    public static final String TEMP_FILE_NAME = "temp.json";

    /**
     * "customs.custom" is read as an array when count is above 1 and as a single object when count
     * is 1. If the "customs" key is missing or count is negative, nothing is written and true is
     * returned.
     */
    public synchronized static boolean syncFromServerJson(Context ctx, JSONObject json) throws Exception {
        boolean isSuccess = true;
        if (json.has("customs")) {
            JSONObject result = json.getJSONObject("customs");

            if(result.getInt("count") > 1){
                JSONArray cusJsons = result.getJSONArray("custom");
                List<Customer> customerList = GsonUtil.parseList(cusJsons.toString(),
                        new TypeToken<List<Customer>>(){});

                isSuccess = mergeAndSaveCustomers(ctx, customerList);
            } else if(result.getInt("count") == 1){
                JSONObject cusJson = result.getJSONObject("custom");
                Customer customer = GsonUtil.parseObject(cusJson.toString(), Customer.class);

                List<Customer> customerList = new ArrayList<Customer>();
                customerList.add(customer);
                isSuccess = mergeAndSaveCustomers(ctx, customerList);
            } else if(result.getInt("count") == 0){
                // A null list writes empty text, which loadFormalCustomers reads back as an empty
                // list, so a count of 0 clears every formal customer.
                isSuccess = saveAllCustomers(null);
            }
        }
        return isSuccess;
    }

    /**
     * Largest cid comes first. A customer with a null cid is placed ahead of one with a cid, and two
     * null cids compare equal.
     */
    public static void sortByCidDescending(List<Customer> customers) {
        Collections.sort(customers, new Comparator<Customer>() {
            @Override
            public int compare(Customer o1, Customer o2) {
                int diff = 0;
                if(o1.getCid() == null){
                    diff = o2.getCid() == null ? 0 : -1;
                    return diff;
                }

                if(o2.getCid() == null){
                    diff = 1;
                    return diff;
                }

                // cids are Strings, so the order is lexicographic. For example, "10", "9" and "2"
                // sort as "9", "2", "10", because '9' > '2' > '1'.
                if (o1.getCid().compareTo(o2.getCid()) > 0){
                    diff = -1;
                } else if (o1.getCid().compareTo(o2.getCid()) < 0){
                    diff = 1;
                }
                return diff;
            }
        });
    }

    /**
     * Returns a new list in input order, and the input list is never modified; a null input gives
     * an empty list and not null.
     */
    public synchronized static List<Customer> filterPendingMeasure(List<Customer> all) {
        List<Customer> result = new ArrayList<Customer>();
        if(all == null){
            return result;
        }

        for(Customer customer : all){
            if(isPendingMeasureStatus(customer)){
                result.add(customer);
            }
        }
        return result;
    }

    /**
     * Same contract as filterPendingMeasure, using isPostMeasureStatus.
     */
    public synchronized static List<Customer> filterPostMeasure(List<Customer> all) {
        List<Customer> result = new ArrayList<Customer>();
        if(all == null){
            return result;
        }

        for(Customer customer : all){
            if(isPostMeasureStatus(customer)){
                result.add(customer);
            }
        }
        return result;
    }

    /**
     * Same contract as filterPendingMeasure, using isOtherStatus.
     */
    public synchronized static List<Customer> filterOtherStatus(List<Customer> all) {
        List<Customer> result = new ArrayList<Customer>();
        if(all == null){
            return result;
        }

        for(Customer customer : all){
            if(isOtherStatus(customer)){
                result.add(customer);
            }
        }
        return result;
    }

    /**
     * Keeps customers with a positive lastAccessTime, which updateCustomerState sets to the
     * current time in milliseconds.
     */
    public synchronized static List<Customer> filterAccessed(List<Customer> all) {
        List<Customer> result = new ArrayList<Customer>();
        if(all == null){
            return result;
        }

        for(Customer customer : all){
            if(customer.getLastAccessTime() > 0){
                result.add(customer);
            }
        }
        return result;
    }

    /**
     * Appends to the caller's lists without clearing them, so callers must clear them first. The
     * pending check runs first, so each customer lands in exactly one list. A null all leaves all
     * three lists unchanged.
     */
    public synchronized static void partitionByStatus(List<Customer> all,
                                                      List<Customer> pendingMeasureList,
                                                      List<Customer> advancedList,
                                                      List<Customer> otherCustomers) {
        if(all == null){
            return;
        }

        for(Customer customer : all){
            if(isPendingMeasureStatus(customer)){
                pendingMeasureList.add(customer);
            } else if(isPostMeasureStatus(customer)){
                advancedList.add(customer);
            } else {
                otherCustomers.add(customer);
            }
        }
    }

    /**
     * Appends without clearing, and all must be non-null because there is no null check.
     */
    public synchronized static void splitByReadState(List<Customer> all,
                                                     List<Customer> unreadList,
                                                     List<Customer> readList) {
        for(Customer customer : all){
            if(!customer.read){
                unreadList.add(customer);
            } else {
                readList.add(customer);
            }
        }
    }

    /**
     * The exact complement of the two checks below, so a null or unrecognized status counts as
     * other.
     */
    public static boolean isOtherStatus(Customer customer) {
        if (isPendingMeasureStatus(customer) || isPostMeasureStatus(customer)) {
            return false;
        }

        return true;
    }

    /**
     * Uses an exact match against one literal; a null status gives false, because the literal's
     * equals returns false for null.
     */
    public static boolean isPendingMeasureStatus(Customer customer) {
        boolean inProject = false;
        String status = customer.getCstatus();
        if("待量尺".equals(status)){
            inProject = true;
        } 
        return inProject;
    }
    
    /**
     * True only for an exact match with one of these four literals.
     */
    public static boolean isPostMeasureStatus(Customer customer) {
        boolean isPostMeasureStatus = false;
        String status = customer.getCstatus();
        
        if("已量尺".equals(status) ||
                "方案沟通".equals(status) ||
                "已签合同".equals(status) ||
                "建单阶段".equals(status)){
            isPostMeasureStatus = true ;
        }
        
        return isPostMeasureStatus;
    }


    /**
     * Picks the file by isTemp and replaces the stored entry that has the same cid. The new object
     * is appended, so it moves to the end of the list. If no stored entry matches, nothing is
     * written, so this never inserts a customer.
     */
    public synchronized static void updateCustomer(Customer customers) {
        if (customers.isTemp()) {
            List<Customer> tmpCustomers = loadTempCustomers();
            Customer cus = findCustomerByCid(tmpCustomers, customers.getCid());
            if(cus != null){
                tmpCustomers.remove(cus);
                tmpCustomers.add(customers);
                saveTempCustomers(tmpCustomers);
            }
        } else {
            List<Customer> formalCustomers = loadFormalCustomers();
            Customer cus = findCustomerByCid(formalCustomers, customers.getCid());
            if(cus != null){
                formalCustomers.remove(cus);
                formalCustomers.add(customers);
                saveAllCustomers(formalCustomers);
            }
        }
    }

    /**
     * 标记客户已读并记录访问时间
     */
    public synchronized static void updateCustomerState(Customer customer) {
        // Setting a positive lastAccessTime is what makes filterAccessed include this customer the
        // next time the cache is rebuilt.
        if (customer != null) {
            customer.setLastAccessTime(System.currentTimeMillis());
            customer.read = true;
            updateCustomer(customer);
        } else {
            LogUtil.e("NullPointerException", "updateCustomerState customer is null");
        }
    }

    /**
     * 根据cid查询客户
     * 
     * @param cid
     * @return
     */
    public synchronized static Customer findCustomerByCid(List<Customer> customerList, String cid) {
        // Returns the first entry in list order whose cid matches; a null or empty list gives
        // null.
        if(customerList == null || customerList.size() == 0){
            return null;
        }
        
        Customer customer = null;
        for (Customer cus : customerList) {
            if(cid.equals(cus.getCid())){
                customer = cus;
                break;
            }
        }
        return customer;
    }

    /**
     * Reads the file from disk on every call and does not use CustomerCache.
     */
    public synchronized static Customer findCustomer(String cid, boolean isTemp) {
        Customer customer = null;
        if(isTemp){
            customer = findTempCustomer(cid);
        } else {
            customer = findFormalCustomer(cid);
        }
        return customer;
    }
    
    public synchronized static Customer findFormalCustomer(String cid) {
        List<Customer> customers = loadFormalCustomers();
        return findCustomerByCid(customers, cid);
    }
    
    public synchronized static Customer findTempCustomer(String cid) {
        List<Customer> customers = loadTempCustomers();
        return findCustomerByCid(customers, cid);
    }

    /**
     * An empty input skips both the read and the write. A cid that is already stored keeps its
     * stored entry, and a duplicate within tmpCusList is added only once because the first copy is
     * already in customers. Each new entry is marked unread and passed to addToContacts.
     */
    public synchronized static void addTempCustomers(Context ctx, List<Customer> tmpCusList) {
        if (tmpCusList.size() > 0) {
            List<Customer> customers = loadTempCustomers();
            for (Customer cus : tmpCusList) {
                cus.setTemp(true);
                Customer temp = findCustomerByCid(customers, cus.getCid());

                if (temp == null) {
                    cus.read = false;
                    customers.add(cus);
                    addToContacts(ctx, cus);
                }
            }
            saveTempCustomers(customers);
        }
    }

    /**
     * The incoming list replaces the whole file, so any stored customer that is missing from it is
     * dropped. A null load result returns false without writing anything.
     */
    public static synchronized boolean mergeAndSaveCustomers(Context ctx, List<Customer> customers) {
        boolean isSuccess = true;
        List<Customer> existedCustomers = loadFormalCustomers();
        if(existedCustomers == null){
            return false;
        }

        if (customers != null && customers.size() > 0) {
            for (Customer cus : customers) {
                Customer temp = findCustomerByCid(existedCustomers, cus.getCid());
                if (temp == null) {
                    cus.read = false;
                    addToContacts(ctx, cus);
                } else {
                    // A matching stored record passes on its access time, read flag and backup
                    // flag. A changed status marks the customer unread again; for example, a
                    // stored read=true entry becomes read=false if the incoming status differs.
                    cus.setLastAccessTime(temp.getLastAccessTime());
                    cus.read = temp.read;
                    cus.setBackup(temp.isBackup());
                    if(!cus.getCstatus().equals(temp.getCstatus())){
                        cus.read = false;
                    }
                }
            }
            isSuccess = saveAllCustomers(customers);
        } else {
            isSuccess = saveAllCustomers(null);
        }

        return isSuccess;
    }

    /**
     * 注册到通讯录
     */
    public static synchronized void addToContacts(Context context, Customer customer) {
        // Does nothing unless the AUTOCONTACTS preference is true; it defaults to false.
        if(!PreferenceStore.get().getBoolean("AUTOCONTACTS", false)){
            return;
        }
        
        if (context != null && customer != null) {
            ContactsUtil util = ContactsUtil.getInstance(context);
            ArrayList<String> existContacts = util.getContactNames();
            String cTel = customer.getCtel();
            
            // Compares the customer's phone number with the list that getContactNames returns; a
            // contact is added only if that number is not in the list.
            if (!existContacts.contains(cTel)) {
                String name = customer.getCname();
                String tel = cTel;
                String addr = customer.getCaddr();
                // When the address is null or empty, the loupan value is used as the contact
                // address instead.
                if(customer.getCaddr() == null || "".equals(customer.getCaddr())){
                    addr = customer.getLoupan();
                }
                String sex = customer.getCsex();
                String blank = null;
                
                ContactsUtil.getInstance(context).addContact(
                        name, tel, addr, sex, null, blank);
            }
        }
    }

    /**
     * Not synchronized itself; each addToContacts call takes the class lock on its own.
     */
    public static void addAllToContacts(Context context, List<Customer> customers) {
        if(!PreferenceStore.get().getBoolean("AUTOCONTACTS", false)){
            return;
        }
        
        if (context != null && customers != null) {
            Iterator<?> iterator = customers.iterator();
            while (iterator.hasNext()) {
                Customer customer = (Customer) iterator.next();
                addToContacts(context, customer);
            }
        }
    }
    
    /**
     * Appends without checking for an existing cid, and skips the write when the load returns
     * null.
     */
    public synchronized static void addFormalCustomer(Customer customer) {
        List<Customer> customers = loadFormalCustomers();
        if(customers != null){
            customers.add(customer);
            saveAllCustomers(customers);
        }
    }

    /**
     * Appends without checking for duplicates and returns saveTempCustomers' 0 or -1 code, which
     * CustomerCache uses to decide whether to show a toast.
     */
    public synchronized static int addTempCustomer(Customer customer) {
        List<Customer> customers = loadTempCustomers();
        customers.add(customer);
        return saveTempCustomers(customers);
    }

    /**
     * Removes and returns the first entry with a matching cid; when nothing matches it returns
     * null and the file is not rewritten.
     */
    public synchronized static Customer removeTempCustomer(String cid) {
        Customer customer = null;
        List<Customer> customers = loadTempCustomers();
        for (Customer cus : customers) {
            if (cus.getCid().equals(cid)) {
                customer = cus;
                break;
            }
        }
        if (customer != null) {
            customers.remove(customer);
            saveTempCustomers(customers);
        }

        return customer;
    }

    /**
     * 读取所有客户信息(包括正常列表和临时表)
     * 
     * @return
     */
    public synchronized static List<Customer> getAllCustomers() {
        // Formal customers come first, then temp ones; a null formal load adds nothing.
        List<Customer> customers = new ArrayList<Customer>();
        List<Customer> formalCustomers = loadFormalCustomers();
        List<Customer> tmpCustomers = loadTempCustomers();
        
        if (formalCustomers != null && formalCustomers.size() > 0) {
            customers.addAll(formalCustomers);
        }
        if (tmpCustomers != null && tmpCustomers.size() > 0) {
            customers.addAll(tmpCustomers);
        }
        return customers;
    }

    /**
     * 客户资料清单
     */
    public synchronized static List<Customer> getFormalCustomers() {
    	return loadFormalCustomers();
    }

    /**
     * 获取临时客户信息
     */
    public synchronized static List<Customer> getTempCustomers() {
    	return loadTempCustomers();
    }
    
    /**
     *  写临时客户资料
     * 
     * @param customers
     * @return 0 成功，-1 失败
     */
    public synchronized static int saveTempCustomers(List<Customer> customers) {
    	// Overwrites temp.json with the whole serialized list.
    	String data = GsonUtil.toJson(customers);
        String filePath = LocalPaths.getTempClientDir() + File.separator + TEMP_FILE_NAME;
        boolean success = FileTextUtils.writeTextFile(data, filePath);

        if (success) {
            return 0;
        }
        return -1;
    }


    /**
     * 客户列表写入文件
     * @param list 客户列表对象
     * @return true 成功，false 失败
     */
    public synchronized static boolean saveAllCustomers(List<Customer> list) {
        //装换为字符串
        String data = "";
        // A null list leaves data as empty text, and loadFormalCustomers turns empty text into an
        // empty list.
        if(list != null) {
            data = GsonUtil.toJson(list);
        }

        String dir = LocalPaths.getCustomerDir();
        String fullFilePath = dir + File.separator + ALL_CUSTOMERS_FILE_NAME;

        try {
            // Because other IOExceptions return true, mergeAndSaveCustomers and syncFromServerJson
            // report failure only when the message contains "Permission denied".
            return IOstreamUtil.writeTextIntoOutput(data, new FileOutputStream(fullFilePath), null);
        } catch (IOException e) {
            // 只有无权限时才算失败
            if(e.getMessage() != null && e.getMessage().contains("Permission denied")){
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the XML text from writeCustomerXml. It is null only for a null
     * customer.
     */
    public static String getCustomerXml(Customer customer) {
        String xml = null;
        if (customer != null) {
            xml = writeCustomerXml(customer, customer.isTemp());
        }
        
        return xml;
    }

    /**
     * The file is named cid + ".xml" and placed in the temp or customer directory according to
     * temp. If the directory can neither be found nor created, "" is returned.
     */
    public static String writeCustomerXml(Customer customer, boolean temp) {
        if (customer == null) return "";
        
        String dir = LocalPaths.getCustomerDir();
        if (temp) {
            dir = LocalPaths.getTempClientDir();
        }
        String file = customer.getCid() + ".xml";
        
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            return "";
        }
        
        // 已有缓存的xml则直接返回其内容
        String s = FileTextUtils.readFileTextInDir(dir, file, null);
        // Because an existing file is returned as is, later changes to the customer do not appear
        // in the XML until that file is removed.
        if (s != null) {
            return s;
        }
        
        StringBuffer buffer = new StringBuffer();
        
        // The username is read from preferences and defaults to empty; the shopname and ccomment
        // elements are always written empty.
        String username = PreferenceStore.get().getString("userName", "");
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><mobileapi>");
        buffer.append("<customer_id>").append(escapeXml(customer.getCid())).append("</customer_id>");
        buffer.append("<username>").append(escapeXml(username)).append("</username>");
        buffer.append("<shopname>").append("</shopname>");
        buffer.append("<cname>").append(escapeXml(customer.getCname())).append("</cname>");
        buffer.append("<csex>").append(escapeXml(customer.getCsex())).append("</csex>");
        buffer.append("<ctel>").append(escapeXml(customer.getCtel())).append("</ctel>");
        buffer.append("<caddr>").append(escapeXml(customer.getCaddr())).append("</caddr>");
        buffer.append("<loupan>").append(escapeXml(customer.getLoupan())).append("</loupan>");
        buffer.append("<gps>").append(escapeXml(customer.getGps())).append("</gps>");
        buffer.append("<cstatus>").append(escapeXml(customer.getCstatus())).append("</cstatus>");
        buffer.append("<ccomment>").append("</ccomment>");
        buffer.append("</mobileapi>");
        
        FileTextUtils.writeTextFileInDir(buffer.toString(), dir,
                file, null);
        
       return buffer.toString();
    }

    // 转义xml特殊字符，null 仍写为 "null"
    static String escapeXml(Object value) {
        // Example: "A&B" becomes "A&amp;B".
        return TextUtils.htmlEncode(String.valueOf(value));
    }
    
    /**
     * Returns null for an empty or unreadable file and on any parse error. Only eight tags are
     * read, and username, shopname and ccomment are ignored. A field that escapeXml wrote for a
     * null value comes back as the text "null".
     */
    public static Customer parseCustomerXml(String path) {
        String xml = FileTextUtils.readFileText(path);
        Customer customer;
        XmlPullParser parser;
        
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        
        try {
            customer = new Customer();
            parser = XmlPullParserFactory.newInstance().newPullParser();   
            parser.setInput(new StringReader(xml));
            
            int event;
            
            // nextText moves the parser to the matching end tag, so the loop continues from the
            // next sibling element.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("customer_id".equals(parser.getName())) {
                            customer.setCid(parser.nextText());
                        } else if ("cname".equals(parser.getName())) {
                            customer.setCname(parser.nextText());
                        } else if ("csex".equals(parser.getName())) {
                            customer.setCsex(parser.nextText());
                        } else if ("ctel".equals(parser.getName())) {
                            customer.setCtel(parser.nextText());
                        } else if ("caddr".equals(parser.getName())) {
                            customer.setCaddr(parser.nextText());
                        } else if ("loupan".equals(parser.getName())) {
                            customer.setLoupan(parser.nextText());
                        } else if ("gps".equals(parser.getName())) {
                            customer.setGps(parser.nextText());
                        } else if ("cstatus".equals(parser.getName())) {
                            customer.setCstatus(parser.nextText());
                        }
                        break;
                }
            }
            
            return customer;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * 读取服务端发过来的所有客户的信息
     * @return 无读取权限时返回 null
     */
    public synchronized static List<Customer> loadFormalCustomers() {
        // Returns null only when the read fails with a "Permission denied" message; any other
        // IOException leaves data null and yields an empty list.
        List<Customer> customers = new ArrayList<Customer>();
        String data = null;

        try {
            InputStream in = new FileInputStream(new File(LocalPaths.getCustomerDir(), ALL_CUSTOMERS_FILE_NAME));
            data = IOstreamUtil.readTextFromInput(in, null);
        } catch (IOException e) {
            if(e.getMessage() != null && e.getMessage().contains("Permission denied")){
                return null;
            }
        }

        if(!TextUtils.isEmpty(data)) {
            try {
                customers = GsonUtil.parseList(data, new TypeToken<List<Customer>>(){});
            } catch (Exception e) {
                // Unparseable content deletes the file and returns the empty list, so the next
                // save starts from a clean file.
                FileUtils.deleteRecursively(LocalPaths.getCustomerDir() + File.separator + ALL_CUSTOMERS_FILE_NAME);
            }
        }
        return customers;
    }

    /**
     * 读取暂存的客户的信息
     */
    public synchronized static List<Customer> loadTempCustomers() {
        // Any exception, including a parse failure, gives an empty list and leaves the file in
        // place.
        List<Customer> customers = new ArrayList<Customer>();
        String s;
        
        try {
            s = FileTextUtils.readFileTextInDir(LocalPaths.getTempClientDir(),
                    TEMP_FILE_NAME, null);
            if (!TextUtils.isEmpty(s)) {
                customers = GsonUtil.parseList(s,
                        new TypeToken<List<Customer>>() {});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customers;
    }

}
