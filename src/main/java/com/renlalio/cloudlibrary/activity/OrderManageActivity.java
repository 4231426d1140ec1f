/*
 * Shows the signed-in user's orders as collapsible groups, loaded either from a JSON cache file or
 * from the order URL. loadOrders chooses between the cache and requestOrderList. Both paths end in
 * parseCategories, which builds the Category list through parseCategory and parseOrder, splits
 * orders whose budan value is 1 into extra groups, drops empty groups and passes the result to
 * showCategories, or falls back to showEmptyView. A successful server reply rewrites the cache,
 * and a failed request falls back to it. The categories field also tells onResume whether anything
 * is shown yet.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.ExpandableOrderAdapter;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.customview.XExpandableListView;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.Category;
import com.renlalio.cloudlibrary.entity.Order;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 订单管理界面
 */
public class OrderManageActivity extends BaseActivity {
    private YfHeader header;
    private XExpandableListView orderListView;
    /**
     * Assigned only in parseCategories, and only when the data has a "category" key; it stays null
     * until then.
     */
    private List<Category> categories;
    /**
     * Reassigned by every parseCategory call to that category's order list, so after a parse it
     * refers to the last category's list.
     */
    private List<Order> orders;
    private TextView emptyView;
    /**
     * Kept in LocalPaths.getDataDir(). It holds the "list" object of the last successful reply, or
     * an empty string when the server reported no orders.
     */
    private String cacheFileName = "order_list.json";
    /**
     * 标识是否强制从服务器刷新
     */
    private boolean forceRefresh = false;

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        // Sends a "viewOrder" event to Baidu Mobile Stat, tagged with the stored user name, which
        // is empty if none is saved.
        StatService.onEvent(this, "viewOrder", PreferenceStore.get().getString("userName", ""), 1);
        // The "refresh" extra makes loadOrders skip a non-empty cache and go to the server; it
        // defaults to false.
        forceRefresh = intent.getBooleanExtra("refresh", false);
        // Resets the remind_ddgl preference to 0 each time this screen opens.
        PreferenceStore.get().putInt("remind_ddgl", 0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_manage);
        header = (YfHeader) findViewById(R.id.order_top);
        header.setTitle(getString(R.string.order_manage));
        header.setRightText(getString(R.string.order_refresh));
        orderListView = (XExpandableListView)
                findViewById(R.id.elpv_order);
        // Passing null removes the default expand arrow from the group rows.
        orderListView.setGroupIndicator(null);
        // 禁用上拉加载
        orderListView.setPullLoadEnable(false);
        emptyView = (TextView) findViewById(R.id.empty);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 only ends the pull-refresh indicator and stamps the refresh time;
        // resultCode and data are not read.
        if (requestCode == 1000) {
            orderListView.stopRefresh();
            orderListView.setRefreshTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to a screen that already shows groups does not reload. A list left empty after
        // filtering does trigger another load.
        if (categories == null || categories.size() == 0) {
            loadOrders();
        }
    }

    /**
     * 请求订单数据
     */
    private void requestOrderList() {
        // Posts the stored user name and token, GBK-encoded, to the URL saved under
        // ConfigKeys.urlOrder; fn and from are sent as fixed values.
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.setEncoding("GBK");
        PreferenceStore store = PreferenceStore.get();
        String userName = store.getString("userName", "");
        String userToken = store.getString("userToken", "");
        params.put("n", userName); //用户名
        params.put("p", userToken); //用户令牌
        params.put("fn", "l");
        params.put("from", "yd");
        String url = store.getStringValue(ConfigKeys.urlOrder, "");
        // onStart shows the loading dialog and onFinish hides it and stops the pull refresh.
        // onSuccess and onFailure both end in parseCategories or showEmptyView.
        client.post(url, params, new StringMessageHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // On network failure the cached list is shown instead. If the cache is empty,
                // the empty view is shown.
                super.onFailure(error, content);
                dismissLoadingDialog();
                // This failure path reuses the cache whatever forceRefresh says. A cache that
                // fails to parse also ends in the empty view.
                String str = FileTextUtils.readFileTextInDir(LocalPaths.getDataDir(), cacheFileName, null);
                if (!TextUtils.isEmpty(str)) {
                    try {
                        JSONObject j_ob = new JSONObject(str);
                        parseCategories(j_ob);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showEmptyView();
                    }
                } else {
                    showEmptyView();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoadingDialog();
                orderListView.stopRefresh();
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The reply is XML and is converted to JSON first; a null conversion result leaves
                // the list as it is.
                JSONObject json = XmlUtil.xml2JSON(content);
                if (json != null) {
                    System.out.println("json response:" + json.toString());
                    try {
                        // An "err" key means the request was refused. Only the identity-check
                        // error text restarts the login screen; any other error text changes
                        // nothing here.
                        if (json.has("err")) {
                            String err = json.getString("err");
                            if ("身份验证错误".equals(err)) {
                                //跳转到登录界面
                                ActivityRouter.restartLoginActivity(OrderManageActivity.this);
                            }
                        } else {
                            // An empty-string "list" means no orders. The cache is overwritten
                            // with "" so that the next loadOrders goes to the server instead of
                            // showing old orders.
                            if ("".equals(json.get("list"))) {
                                showEmptyView();
                                FileTextUtils.writeTextFileInDir("", LocalPaths.getDataDir(),
                                        cacheFileName, null);
                            } else {
                                // Only the "list" object is cached, which is why loadOrders and
                                // onFailure can pass the cache text straight to parseCategories.
                                JSONObject list = json.getJSONObject("list");
                                parseCategories(list);
                                FileTextUtils.writeTextFileInDir(list.toString(), LocalPaths.getDataDir(),
                                        cacheFileName, null);
                            }
                        }
                    } catch (Exception e) {
                        // Reaches here when "list" is missing, is neither "" nor an object, or
                        // fails to parse. Parsing runs before the write, so the cache keeps its
                        // previous content.
                        e.printStackTrace();
                        showEmptyView();
                    }
                }
            }
        });
    }

    /**
     * 加载订单数据
     */
    private void loadOrders() {
        // Three cases. A non-empty cache without forceRefresh is parsed with no network call. A
        // non-empty cache with forceRefresh is ignored and the server is asked. Null or empty
        // cache text always goes to the server.
        String str = FileTextUtils.readFileTextInDir(LocalPaths.getDataDir(), cacheFileName, null);
        if (!TextUtils.isEmpty(str)) {
            if (forceRefresh) {
                requestOrderList();
            } else {
                try {
                    JSONObject j_ob = new JSONObject(str);
                    parseCategories(j_ob);
                } catch (Exception e) {
                    e.printStackTrace();
                    showEmptyView();
                }
            }
        } else {
            requestOrderList();
        }
    }

    /**
     * Rebuilds categories from scratch. "category" may be a single object or an array; any other
     * value gives an empty list that still reaches showCategories. Without the key, the empty view
     * is shown and categories keeps its previous value.
     */
    private void parseCategories(JSONObject list) throws JSONException {
        if (list.has("category")) {
            categories = new ArrayList<Category>();
            if (list.get("category") instanceof JSONObject) {
                JSONObject j_category = list.getJSONObject("category");
                Category c = parseCategory(j_category);
                categories.add(c);
            } else if (list.get("category") instanceof JSONArray) {
                JSONArray j_categorys = list.getJSONArray("category");
                for (int i = 0; i < j_categorys.length(); i++) {
                    JSONObject j_category = j_categorys.getJSONObject(i);
                    Category c = parseCategory(j_category);
                    categories.add(c);
                }
            }
            // Moves orders with budan 1 into new groups named with the budan string resource, a
            // dash and the source name, appended after all originals, then drops every group with
            // no orders. Example: A holds a1 (budan 0) and a2 (budan 1), B holds only b1 (budan
            // 1). The result is A [a1], then budan-A [a2] and budan-B [b1]; B is dropped because
            // it is left empty.
            if (categories.size() > 0) {
                //创建补单
                List<Category> remove_category = new ArrayList<Category>();
                for (Category c : categories) {
                    // Built for every category but kept only when at least one order was moved
                    // into it.
                    Category category = new Category(getString(R.string.budan) + "-" + c.getName());
                    List<Order> orders = c.getOrder();
                    if (orders.size() > 0) {
                        List<Order> budan_orders = new ArrayList<Order>();
                        List<Order> rm_orders = new ArrayList<Order>();
                        for (Order order : orders) {
                            if (order.getBudan() == 1) {
                                budan_orders.add(order);
                                rm_orders.add(order);
                            }
                        }
                        category.setOrder(budan_orders);
                        if (rm_orders.size() > 0) {
                            orders.removeAll(rm_orders);
                        }
                    }
                    if (category.getOrder().size() > 0) {
                        remove_category.add(category);
                    }
                }
                if (remove_category.size() > 0) {
                    // Added after the loop, because adding to categories while iterating over it
                    // would throw ConcurrentModificationException.
                    categories.addAll(remove_category);
                }
                //清除没有订单的分类项
                List<Category> cs = new ArrayList<Category>();
                // Collected first and removed afterwards for the same reason. This also drops
                // original categories that had no orders from the start.
                for (Category c : categories) {
                    if (c.getOrder().size() == 0) {
                        cs.add(c);
                    }
                }
                if (cs.size() > 0) {
                    categories.removeAll(cs);
                }
            }
            showCategories(categories);
        } else {
            showEmptyView();
        }
    }

    /**
     * Throws JSONException if "name" or "order" is missing, which callers turn into the empty
     * view. An "order" value that is neither an object nor an array gives a category with no
     * orders.
     */
    private Category parseCategory(JSONObject j_category) throws JSONException {
        Category category = new Category();
        category.setName(j_category.getString("name"));
        orders = new ArrayList<Order>();
        if (j_category.get("order") instanceof JSONObject) {
            JSONObject j_order = j_category.getJSONObject("order");
            Order o = parseOrder(j_order, category);
            orders.add(o);
        } else if (j_category.get("order") instanceof JSONArray) {
            JSONArray j_orders = j_category.getJSONArray("order");
            for (int j = 0; j < j_orders.length(); j++) {
                JSONObject j_order = j_orders.getJSONObject(j);
                Order o = parseOrder(j_order, category);
                orders.add(o);
            }
        }
        if (orders.size() > 0) {
            //订单降序排序
            Collections.sort(orders, new Comparator<Order>() {
                @Override
                public int compare(Order lhs, Order rhs) {
                    // Sorts descending by code as strings, not as numbers. For example "3" sorts
                    // before "20", because "3" is greater than "20" as a string.
                    if (lhs.getCode().compareTo(rhs.getCode()) > 0) {
                        return -1;
                    } else if (lhs.getCode().compareTo(rhs.getCode()) < 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        category.setOrder(orders);
        return category;
    }

    private Order parseOrder(JSONObject j_order, Category category) throws JSONException {
        Order order = new Order();
        // code, customer_name and product_info are required; a missing one throws and aborts the
        // whole parse.
        order.setCode(j_order.getString("code"));
        order.setCustomer_name(j_order.getString("customer_name"));
        order.setProduct_info(j_order.getString("product_info"));
        // mat_color and budan are read separately. A missing field stays at Order's default.
        try {
            //套系和补单字段是非必选字段
            order.setMat_color(j_order.getString("mat_color"));
        } catch (Exception e) {
        }
        try {
            order.setBudan(j_order.getInt("budan"));
        } catch (Exception e) {
        }
        // Status is the source category's name. The budan groups are built only after parsing, so
        // a moved order keeps its original category name as status.
        order.setStatus(category.getName());
        return order;
    }

    private void showEmptyView() {
        // INVISIBLE keeps the list's layout space, unlike the GONE that showCategories uses for
        // the empty view.
        orderListView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showCategories(List<Category> categories) {
        // Headers follow the category order, so header i belongs to categories.get(i).
        List<String> headers = new ArrayList<String>();
        for (Category c : categories) {
            headers.add(c.getName());
        }
        ExpandableOrderAdapter eoa = new ExpandableOrderAdapter(OrderManageActivity.this,
                headers, categories);
        orderListView.setAdapter(eoa);
        orderListView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        orderListView.stopRefresh();
        orderListView.setRefreshTime(System.currentTimeMillis());
    }

    /**
     * Position of the one expanded group, or -1 when none is open. The group click handler uses it
     * to keep at most one group open.
     */
    int expandedGroup = -1;

    @Override
    protected void initListener() {
        super.initListener();
        header.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header button always asks the server, whatever the cache holds, and leaves
                // forceRefresh unchanged.
                requestOrderList();
            }
        });
        orderListView.setXListViewListener(new XExpandableListView.PullRefreshListener() {

            @Override
            public void onRefresh() {
                // forceRefresh stays true for the rest of this activity's life, so later loads
                // from onResume also skip a non-empty cache.
                forceRefresh = true;
                loadOrders();
            }

            @Override
            public void onLoadMore() {
            }

        });
        orderListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Example: with group 0 open, tapping 2 collapses 0, expands and selects 2 and
                // stores 2. Tapping 2 again collapses it and stores -1.
                if (expandedGroup == -1) {
                    orderListView.expandGroup(groupPosition);
                    orderListView.setSelectedGroup(groupPosition);
                    expandedGroup = groupPosition;
                } else {
                    if (expandedGroup == groupPosition) {
                        parent.collapseGroup(expandedGroup);
                        expandedGroup = -1;
                    } else {
                        orderListView.collapseGroup(expandedGroup);
                        orderListView.expandGroup(groupPosition);
                        orderListView.setSelectedGroup(groupPosition);
                        expandedGroup = groupPosition;
                    }
                }
                // Returning true marks the click as handled, so the list does not also run its own
                // expand or collapse toggle.
                return true;
            }
        });
    }
}
