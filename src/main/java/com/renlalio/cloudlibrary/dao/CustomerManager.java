/*
 * Keeps two customer lists as JSON files: temp customers in the shared temp folder and formal
 * customers in the current user's customer folder. Each list is read whole into memory, edited
 * there and written back whole. The sync methods merge server lists with the local files, keep
 * device-side fields such as read flags and access times, and may copy new customers into the
 * phone contacts. Other methods split customers into groups by their status string, sort them by
 * id, and build or parse a per-customer XML file.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlalio.cloudlibrary.businessutil.ContactsUtil;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.FileUtil;
import com.renlalio.common.utils.IOstreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 客户管理器
 */
public class CustomerManager {

    /**
     * File name of the formal list, kept under the current user's customer folder, so each user
     * has their own.
     */
    public static final String FORMAL_CUSTOMER_JSON = "allcustomer.json";
    /**
     * File name of the temp list, kept under the shared temp root rather than a per-user folder.
     */
    public static final String TEMP_CUSTOMER_JSON = "temp.json";

    /**
     * 从现有的客户数组中，查询出对应的客户对象
     */
    public static Customer getCustomer(List<Customer> customerList, String cid) {
        // A null or empty list gives null before cid is used.
        if (customerList == null || customerList.size() == 0) {
            return null;
        }

        for (Customer customer : customerList) {
            // cid must be non-null here. The first match wins, so when ids repeat the earliest
            // entry is returned.
            if (cid.equals(customer.getCid())) {
                return customer;
            }
        }
        return null;
    }

    /**
     * Reads the whole file on each call. When looking up many ids, load the list once and use the
     * list overload.
     */
    public static Customer getCustomer(String cid, boolean isTemp) {
        return isTemp ? getTempCustomer(cid) : getFormalCustomer(cid);

    }

    public static Customer getFormalCustomer(String cid) {
        List<Customer> formalList = getFormalCustomers();
        return getCustomer(formalList, cid);
    }

    public static Customer getTempCustomer(String cid) {
        List<Customer> tempList = getTempCustomers();
        return getCustomer(tempList, cid);
    }


    /**
     * Loads the temp file, takes out the first customer whose id equals cid, and rewrites the file
     * only when one was found. Returns the removed customer, or null.
     */
    public static Customer deleteTempCustomer(String cid) {
        List<Customer> customerList = getTempCustomers();
        Customer deleteCustomer = null;
        for (Customer c : customerList) {
            // Here each stored customer needs a non-null cid, whereas getCustomer calls equals on
            // the argument.
            if (c.getCid().equals(cid)) {
                deleteCustomer = c;
                break;
            }
        }
        if (deleteCustomer != null) {
            customerList.remove(deleteCustomer);
            saveTempCustomer(customerList);
        }
        return deleteCustomer;
    }

    /**
     * 获取所有未建店客户....
     */
    public static List<Customer> getTempCustomers() {
        // Starts empty so that a missing or empty file, or a failure caught below, gives an empty
        // list.
        List<Customer> customerList = new ArrayList<Customer>();
        String tempStr = null;
        try {
            tempStr = FileUtil.readTextFromInput(DataPathManager.getTempRootPath(), TEMP_CUSTOMER_JSON, null);
            if (tempStr != null && !"".equals(tempStr)) {
                // The file holds a bare JSON array of customers, as written by saveTempCustomer.
                customerList = JSONArray.parseArray(tempStr, Customer.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customerList;

    }

    /**
     * 获取临时客户（未建店）的备份列表
     */
    public static List<Customer> getBackupTempCustomers() {
        return getTempCustomers();
    }

    /**
     * 获取正式客户（建店）的备份列表
     */
    public static List<Customer> getBackupFormalCustomers() {
        return getFormalCustomers();
    }

    /**
     * 保存未建店客户...
     *
     * @param customerList 所有未建店客户的集合
     */
    public static void saveTempCustomer(List<Customer> customerList) {
        JSONObject jo = new JSONObject();
        jo.put("data", customerList);
        try {
            // Only the list stored under "data" is serialized, so the file holds a bare JSON array
            // that getTempCustomers can parse back. The write replaces the whole file.
            IOstreamUtil.writeTextIntoOutput(jo.get("data").toString(), DataPathManager.getTempRootPath(), TEMP_CUSTOMER_JSON, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个未建店的客户信息
     */
    public static void addTempCustomer(Customer customer) {
        // A read-modify-write of the whole file with no duplicate check, so adding a cid that is
        // already stored keeps both entries.
        List<Customer> customerList = getTempCustomers();
        customerList.add(customer);
        saveTempCustomer(customerList);
    }

    /**
     * 获取所有已建店客户....
     */
    public static List<Customer> getFormalCustomers() {
        List<Customer> customerList = new ArrayList<Customer>();
        String tempStr = null;
        try {
            // Unlike the temp read, any error here is dropped without logging and leaves the empty
            // list.
            tempStr = FileUtil.readTextFromInput(DataPathManager.getCurrentUserCustomerPath(), FORMAL_CUSTOMER_JSON, null);

            if (tempStr != null && !"".equals(tempStr)) {
                customerList = JSONArray.parseArray(tempStr, Customer.class);
            }
        } catch (Exception e) {
        }
        return customerList;
    }

    /**
     * 获取所有客户....
     */
    public static List<Customer> getAllCustomers() {
        // Formal customers come first, then temp ones. An id present in both files appears twice.
        List<Customer> allCustomers = new ArrayList<>();
        List<Customer> formalCustomers = getFormalCustomers();
        List<Customer> tempCustomers = getTempCustomers();
        if (formalCustomers != null && formalCustomers.size() > 0) {
            allCustomers.addAll(formalCustomers);
        }

        if (tempCustomers != null && tempCustomers.size() > 0) {
            allCustomers.addAll(tempCustomers);
        }

        return allCustomers;
    }

    /**
     * 保存所有已建店客户到当前用户客户目录下的allcustomer.json文件...
     *
     * @param customerList 所有已建店客户...
     */
    public static void saveFormalCustomer(List<Customer> customerList) {
        // A null list writes an empty string, which getFormalCustomers reads back as an empty
        // list. This is how the formal list is cleared.
        String text = "";
        if (customerList != null) {
            JSONObject jo = new JSONObject();
            jo.put("data", customerList);
            text = jo.get("data").toString();
        }
        try {
            IOstreamUtil.writeTextIntoOutput(text, DataPathManager.getCurrentUserCustomerPath(), FORMAL_CUSTOMER_JSON, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个已建店的客户信息
     */
    public static void addFormalCustomer(Customer customer) {
        List<Customer> customerList = getFormalCustomers();
        customerList.add(customer);
        saveFormalCustomer(customerList);
    }


    /**
     * 更新客户数据
     */
    public static void updateCustomer(Customer customer) {

        // The file is chosen by the customer's own temp flag. A customer not already in that file
        // is ignored rather than added.
        if (customer.isTemp()) {
            List<Customer> customerList = getTempCustomers();
            Customer localCustomer = getCustomer(customerList, customer.getCid());
            if (localCustomer != null) {
                // The new copy goes at the end, so list order shifts with each update.
                customerList.remove(localCustomer);
                customerList.add(customer);
                saveTempCustomer(customerList);
            }
        } else {
            List<Customer> customerList = getFormalCustomers();
            Customer localCustomer = getCustomer(customerList, customer.getCid());
            if (localCustomer != null) {
                customerList.remove(localCustomer);
                customerList.add(customer);
                saveFormalCustomer(customerList);
            }
        }
    }

    /**
     * 更新客户当前状态
     */
    public static void updateCustomerState(Customer customer) {
        // Marks the customer as opened now. A positive access time is what getRecentlyCustomer
        // filters on.
        customer.setLastAccessTime(System.currentTimeMillis());
        customer.read = true;
        updateCustomer(customer);
    }


    /**
     * 同步已建店客户数据....
     */
    public static void synFormalData(Context context, List<Customer> serverFormalCustomers) {
        // The server list replaces the local formal file as a whole, so local customers absent
        // from it are dropped. A null or empty server list clears the file.
        if (serverFormalCustomers != null && serverFormalCustomers.size() > 0) {
            List<Customer> localFormalCustomerList = getFormalCustomers();
            for (Customer serverCustomer : serverFormalCustomers) {
                Customer localCustomer = getCustomer(localFormalCustomerList, serverCustomer.getCid());

                if (localCustomer == null) {
                    // Customers new to this device start unread and may be copied into the phone
                    // contacts.
                    serverCustomer.read = false;
                    savaCustomer2Contacts(context, serverCustomer);
                } else {
                    // The server copy is the one that gets saved, so device-side fields (access
                    // time, read flag, backup flag) are copied onto it from the local copy.
                    serverCustomer.setLastAccessTime(localCustomer.getLastAccessTime());
                    serverCustomer.read = localCustomer.read;
                    serverCustomer.setBackup(localCustomer.isBackup()); // 保留是否备份文件
                    // A status change marks the customer unread again: a customer read under one
                    // status and arriving with another gets read=false. The server copy needs a
                    // non-null status here.
                    if (!serverCustomer.getCstatus().equals(localCustomer.getCstatus())) {
                        serverCustomer.read = false;
                    }
                }
            }
            saveFormalCustomer(serverFormalCustomers);
        } else {
            saveFormalCustomer(null);
        }
    }


    /**
     * 同步未建店客户数据....
     */
    public static void synTemplData(Context context, List<Customer> serverTempCustomerList) {
        // Unlike the formal sync, this only adds. Temp customers already on the device are kept as
        // they are and none are removed. The list must be non-null, and an empty one leaves the
        // file unchanged.
        if (serverTempCustomerList.size() > 0) {
            List<Customer> localCustomerList = getTempCustomers();
            for (Customer serverCustomer : serverTempCustomerList) {    // 从服务器获取的客户信息，是非建店客户.需要将非建店客户属性修改
                // The flag is set on every server entry, so new entries are saved as temp
                // customers and later updateCustomer calls go to the temp file.
                serverCustomer.setTemp(true);
                if (getCustomer(localCustomerList, serverCustomer.getCid()) == null) {
                    serverCustomer.read = false;
                    localCustomerList.add(serverCustomer);
                    savaCustomer2Contacts(context, serverCustomer);
                }
            }
            // Saves the merged local list, not the server list.
            saveTempCustomer(localCustomerList);
        }
    }

    /**
     * 解析已建店的客户集合...
     * 保存到json文件
     */
    public static void parseFormalCustomer(Context context, org.json.JSONObject root) throws Exception {
        // Without a customs key, nothing changes.
        if (root.has("customs")) {
            org.json.JSONObject customs = root.getJSONObject("customs");
            // The count sets the shape of custom: above 1 it is an array, at exactly 1 it is a
            // single object, and both become a list before syncing. A count of 0 clears the formal
            // file, and a negative count does nothing.
            if (customs.getInt("count") > 1) {
                org.json.JSONArray array = customs.getJSONArray("custom");
                List<Customer> customerList = JSONArray.parseArray(array.toString(), Customer.class);
                synFormalData(context, customerList);
            } else if (customs.getInt("count") == 1) {
                org.json.JSONObject one = customs.getJSONObject("custom");
                Customer customer = JSONObject.parseObject(one.toString(), Customer.class);
                List<Customer> customerList = new ArrayList<>();
                customerList.add(customer);
                synFormalData(context, customerList);

            } else if (customs.getInt("count") == 0) {
                saveFormalCustomer(null);
            }
        }

    }

    /**
     * 分类获取最近访问的客户
     */
    public static List<Customer> getRecentlyCustomer(List<Customer> customerList) {
        List<Customer> recentlyCustomer = new ArrayList<>();
        for (Customer c : customerList) {
            // Only customers opened at least once, that is with a positive access time, count as
            // recent. Input order is kept.
            if (c.getLastAccessTime() > 0) {
                recentlyCustomer.add(c);
            }
        }
        return recentlyCustomer;

    }

    /**
     * 分类获取需要测量的客户
     */
    public static List<Customer> getMeasureCustomer(List<Customer> customers) {
        List<Customer> scales = new ArrayList<>();
        for (Customer customer : customers) {
            if (isMeasureCustomer(customer)) {
                scales.add(customer);
            }
        }
        return scales;
    }

    public static boolean isMeasureCustomer(Customer customer) {
        // The measure group is exactly one fixed status string, compared exactly.
        return "\u5f85\u91cf\u5c3a".equals(customer.getCstatus());
    }

    /**
     * 分类获取需要设计的客户
     */
    public static List<Customer> getDesignCustomer(List<Customer> customerList) {
        List<Customer> designs = new ArrayList<>();
        for (Customer customer : customerList) {
            if (isDesignCustomer(customer)) {
                designs.add(customer);
            }
        }
        return designs;
    }

    public static boolean isDesignCustomer(Customer customer) {
        // The design group is any of four fixed status strings. A null status matches none of
        // them.
        return "\u5df2\u91cf\u5c3a".equals(customer.getCstatus())
                || "\u65b9\u6848\u6c9f\u901a".equals(customer.getCstatus())
                || "\u5df2\u7b7e\u5408\u540c".equals(customer.getCstatus())
                || "\u5efa\u5355\u9636\u6bb5".equals(customer.getCstatus());
    }

    /**
     * 分类获取需要生产的客户
     */
    public static List<Customer> getProductCustomer(List<Customer> customerList) {
        List<Customer> produces = new ArrayList<>();
        for (Customer customer : customerList) {
            if (isProductCustomer(customer)) {
                produces.add(customer);
            }
        }
        return produces;
    }

    public static boolean isProductCustomer(Customer customer) {
        // Production is the catch-all, so unknown and null statuses land here.
        return !isMeasureCustomer(customer) && !isDesignCustomer(customer);
    }


    /**
     * 初始化正式客户（已测量，已设计，已生产的客户）
     */
    public static void initFormalCustomer(List<Customer> customerList, List<Customer> measureCustomers, List<Customer> designCustomers, List<Customer> productCustomers) {
        // Does the same split as the three is-methods in one pass, putting each customer into
        // exactly one output list. The caller supplies the lists, which are appended to and not
        // cleared.
        for (Customer customer : customerList) {
            if (isMeasureCustomer(customer)) {
                measureCustomers.add(customer);
            } else if (isDesignCustomer(customer)) {
                designCustomers.add(customer);
            } else {
                productCustomers.add(customer);
            }
        }
    }


    /**
     * 创建顾客的存储xml
     * <p/>
     * 需要根据顾客的ID获取顾客的信息
     */
    public static String createCustomerXML(String cid, boolean isTemp) {
        // The customer is found among formal and then temp customers, but the isTemp argument
        // still decides which folder the XML goes into.
        Customer c = getCustomer(getAllCustomers(), cid);
        if (c != null) {
            return createCustomerXML(c, isTemp);
        } else {
            return null;
        }
    }


    /**
     * 创建顾客的存储xml
     */
    public static String createCustomerXML(Customer customer, boolean isTemp) {
        // XML for formal customers goes in the user's customer folder and XML for temp customers
        // in the temp root. The file is named by cid.
        String pDir = DataPathManager.getCurrentUserCustomerPath();
        if(isTemp){
            pDir = DataPathManager.getTempRootPath();
        }

        String filename = customer.getCid() + ".xml";

        File dir = new File(pDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // An existing file is returned as it is, so later changes to the customer do not rewrite
        // it.
        String xml = FileUtil.readTextFromInput(pDir, filename, null);

        if (xml == null) { // 如果文件路径不存在相应的顾客xml，则创建顾客xml
            StringBuffer sb = new StringBuffer();
            if (customer != null) {
                // The user name comes from the stored config and defaults to empty. shopname and
                // ccomment are written empty.
                String username = YFConfig.instance()
                        .get("userName", "");
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><mobileapi>");
                sb.append("<customer_id>").append(customer.getCid()).append("</customer_id>");
                sb.append("<username>").append(username).append("</username>");
                sb.append("<shopname>").append("</shopname>");
                // Text fields pass through CustomerDao.escapeXml. The id and user name are
                // appended as they are.
                sb.append("<cname>").append(CustomerDao.escapeXml(customer.getCname())).append("</cname>");
                sb.append("<csex>").append(CustomerDao.escapeXml(customer.getCsex())).append("</csex>");
                sb.append("<ctel>").append(CustomerDao.escapeXml(customer.getCtel())).append("</ctel>");
                sb.append("<caddr>").append(CustomerDao.escapeXml(customer.getCaddr())).append("</caddr>");
                sb.append("<loupan>").append(CustomerDao.escapeXml(customer.getLoupan())).append("</loupan>");
                sb.append("<gps>").append(CustomerDao.escapeXml(customer.getGps())).append("</gps>");
                sb.append("<cstatus>").append(CustomerDao.escapeXml(customer.getCstatus())).append("</cstatus>");
                sb.append("<ccomment>").append("</ccomment>");
                sb.append("</mobileapi>");
                FileUtil.writeTextIntoOutput(sb.toString(), pDir, filename, null);
            }

            // Returns the same text that was just written.
            xml = sb.toString();
        }
        return xml;

    }

    /**
     * XML数据装换为数据对象
     */
    public static Customer parseXML2Customer(String xmlpath) {

        // Takes a full file path, unlike the other reads, which take a folder and a file name.
        String xml = FileUtil.readTextFromInput(xmlpath);
        Customer customer;
        if (xml != null && !"".equals(xml)) {
            try {
                customer = new Customer();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xml));
                // Starts at the first event after the document start.
                int eventType = parser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // Only these eight tags are read, matched by name at any depth.
                            // nextText moves past each tag's end, and other tags such as username
                            // are skipped.
                            if ("customer_id".equals(parser.getName())) {
                                String id = parser.nextText();
                                customer.setCid(id);
                            } else if ("cname".equals(parser.getName())) {
                                String cname = parser.nextText();
                                customer.setCname(cname);
                            } else if ("csex".equals(parser.getName())) {
                                String csex = parser.nextText();
                                customer.setCsex(csex);
                            } else if ("ctel".equals(parser.getName())) {
                                String ctel = parser.nextText();
                                customer.setCtel(ctel);
                            } else if ("caddr".equals(parser.getName())) {
                                String caddr = parser.nextText();
                                customer.setCaddr(caddr);
                            } else if ("loupan".equals(parser.getName())) {
                                String loupan = parser.nextText();
                                customer.setLoupan(loupan);
                            } else if ("gps".equals(parser.getName())) {
                                String gps = parser.nextText();
                                customer.setGps(gps);
                            } else if ("cstatus".equals(parser.getName())) {
                                String cstatus = parser.nextText();
                                customer.setCstatus(cstatus);
                            }

                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {

                e.printStackTrace();
                // Any parse or read error throws away the partly filled customer and returns null.
                // A missing or empty file also gives null.
                customer = null;
            } catch (IOException e) {

                e.printStackTrace();
                customer = null;
            }
        } else {
            customer = null;
        }
        return customer;
    }


    public static void savaCustomer2Contacts(Context context, Customer customer) {
        // Copies into contacts only when the AUTOCONTACTS setting is on, and it defaults to off.
        boolean bInsert = YFConfig.instance().getBoolean("AUTOCONTACTS", false);
        if (!bInsert || context == null || customer == null) {
            return;
        }
        ArrayList<String> contactList = ContactsUtil.getInstance(context).getContactNames();
        String tel = customer.getCtel();
        // A customer is skipped when their phone number appears in the list returned by
        // getContactNames.
        if (!contactList.contains(tel)) {
            String name = customer.getCname();
            String sex = customer.getCsex();
            String addr;
            // Falls back to the loupan field when the address is null or empty.
            if (customer.getCaddr() != null && !"".equals(customer.getCaddr())) {
                addr = customer.getCaddr();
            } else {
                addr = customer.getLoupan();
            }
            ContactsUtil.getInstance(context).addContact(name, tel, addr, sex, null, null);
        }


    }

    public static void savaCustomer2Contacts(Context context, List<Customer> customerList) {
        boolean bInsert = YFConfig.instance().getBoolean("AUTOCONTACTS", false);
        // The setting is checked here and again for each customer.
        if (!bInsert || context == null || customerList == null) {
            return;
        }
        for (Customer customer : customerList) {
            savaCustomer2Contacts(context, customer);
        }

    }

    /**
     * 根据ID 降序排序
     */
    public static void sortCustomerById(List<Customer> customerList) {
        Collections.sort(customerList, new Comparator<Customer>() {
            @Override
            public int compare(Customer lhs, Customer rhs) {

                // Orders by cid in descending string order. For example, "9" sorts before "10"
                // because strings compare character by character.
                return lhs.getCid().compareTo(rhs.getCid()) > 0 ? -1 : lhs.getCid().compareTo(rhs
                        .getCid()) < 0 ? 1 : 0;
            }
        });

    }

    /**
     * 分类未读的客户
     */
    public static void classifyCustomer(List<Customer> customerList, List<Customer>
            notReadCustomers,
                                        List<Customer> readCustomers) {
        // Splits by the read flag. The output lists are appended to and not cleared.
        for (Customer customer : customerList) {
            if (!customer.read) {
                notReadCustomers.add(customer);
            } else {
                readCustomers.add(customer);
            }

        }
    }


}
