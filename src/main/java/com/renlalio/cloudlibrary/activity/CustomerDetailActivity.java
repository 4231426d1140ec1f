/*
 * Shows one customer's details in two collapsible sections, basic info and process info. A
 * customer not yet submitted is read from the local temporary store and shown in a separate panel,
 * with no network call. Otherwise requestCustomerDetail fetches an XML reply and converts it to
 * JSON, and dispatchResponse both caches it as a per-customer file and fills the rows. When the
 * request or its parsing fails, the cached copy is shown instead; with no cache, the launcher
 * screen opens. The customer ID and temporary flag are saved in the instance state, so a recreated
 * screen reads them back.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.customview.CusRow;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.XmlUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailActivity extends BaseActivity {
    public String logTag = CustomerDetailActivity.class.getSimpleName();

    private String customerId;          //客户ID
    private boolean isTemporary;        //是否未提交

    // 基本信息相关控件
    private LinearLayout baseInfoLayout;
    private ImageView baseInfoArrow;
    private RelativeLayout baseInfoHeader;

    private CusRow customerIdRow;
    private CusRow nameRow;
    private CusRow phoneRow;
    private CusRow createdAtRow;
    private CusRow creatorRow;
    private CusRow salesmanRow;
    private CusRow designerRow;
    private CusRow custBelongsRow;
    private CusRow salesRow;
    private CusRow spaceRow;
    private CusRow startTimeRow;
    private CusRow addressRow;
    private CusRow loupanRow;
    private CusRow remarkRow;

    // 流程信息相关控件
    private LinearLayout processLayout;
    private ImageView processArrow;
    private RelativeLayout processHeader;

    private CusRow lcTimeRow;
    private CusRow deliveryTimeRow;
    private CusRow customerTypeRow;
    private CusRow decorationStageRow;
    private CusRow moveInRow;
    private CusRow processTypeRow;
    private CusRow customerOccupationRow;
    private CusRow areaRow;
    private CusRow priceRow;
    private CusRow houseTypeRow;
    private CusRow budgetRow;
    private CusRow familyMembersRow;
    private CusRow otherRow;
    private CusRow decorationStyleRow;
    private CusRow employeeReferralRow;
    private CusRow colorRow;
    private CusRow commentRow;

    /**
     * Appended to the customer ID to name the cache file in the customer directory. For example,
     * ID "1024" gives "1024_detail.json".
     */
    private String cacheFileSuffix = "_detail.json";

    @Override
    protected void initArguments(Bundle bundle) {
        super.initArguments(bundle);
        // A saved state bundle takes priority and uses the keys written by onSaveInstanceState
        // ("cid", "bIsTemp"). On first launch the values come from the intent extras, where the
        // flag's key is "isTemp" and it defaults to false when absent.
        if (bundle != null) {
            customerId = bundle.getString("cid");
            isTemporary = bundle.getBoolean("bIsTemp");
        } else {
            customerId = getIntent().getStringExtra("cid");
            isTemporary = getIntent().getBooleanExtra("isTemp", false);
        }
    }

    @Override
    protected void initView(Bundle bundle) {
        setContentView(R.layout.p_a_customer_detail_activity);

        // Records a Baidu mobile statistics event "viewCustomer" with the customer ID as its label
        // and a count of 1.
        StatService.onEvent(this, "viewCustomer", String.valueOf(customerId), 1);

        // 基本信息相关控件
        baseInfoLayout = (LinearLayout) findViewById(R.id.baseInfoLayout);
        baseInfoArrow = (ImageView) findViewById(R.id.baseInfoArrow);
        baseInfoHeader = (RelativeLayout) findViewById(R.id.p_a_basic_info_layout);
        customerIdRow = (CusRow) findViewById(R.id.nameRow);
        nameRow = (CusRow) findViewById(R.id.sexRow);
        phoneRow = (CusRow) findViewById(R.id.phoneRow);
        // 电话号码可点击
        phoneRow.setValueAutolink(4);
        createdAtRow = (CusRow) findViewById(R.id.id_time_row);
        creatorRow = (CusRow) findViewById(R.id.staffRow);
        salesmanRow = (CusRow) findViewById(R.id.addressRow);
        designerRow = (CusRow) findViewById(R.id.designerRow);
        custBelongsRow = (CusRow) findViewById(R.id.custBelongsRow);
        salesRow = (CusRow) findViewById(R.id.salesRow);
        spaceRow = (CusRow) findViewById(R.id.spaceRow);
        startTimeRow = (CusRow) findViewById(R.id.firstSeeTimeRow);
        addressRow = (CusRow) findViewById(R.id.firstSeeAddressRow);
        loupanRow = (CusRow) findViewById(R.id.loupanRow);
        remarkRow = (CusRow) findViewById(R.id.remarkRow);

        // 流程信息相关控件
        processLayout = (LinearLayout) findViewById(R.id.processLayout);
        processArrow = (ImageView) findViewById(R.id.processArrow);
        processHeader = (RelativeLayout) findViewById(R.id.p_a_process_layout);

        lcTimeRow = (CusRow) findViewById(R.id.p_cr_lc_time);
        deliveryTimeRow = (CusRow) findViewById(R.id.p_cr_jhgttime);
        customerTypeRow = (CusRow) findViewById(R.id.p_cr_khxz);
        decorationStageRow = (CusRow) findViewById(R.id.p_cr_zxjd);
        moveInRow = (CusRow) findViewById(R.id.p_cr_jhrz);
        processTypeRow = (CusRow) findViewById(R.id.p_cr_lcxz);
        customerOccupationRow = (CusRow) findViewById(R.id.p_cr_khzy);
        areaRow = (CusRow) findViewById(R.id.p_cr_area);
        priceRow = (CusRow) findViewById(R.id.p_cr_price);
        houseTypeRow = (CusRow) findViewById(R.id.p_cr_hx);
        budgetRow = (CusRow) findViewById(R.id.p_cr_ys);
        familyMembersRow = (CusRow) findViewById(R.id.p_cr_jtcy);
        otherRow = (CusRow) findViewById(R.id.p_cr_qt);
        decorationStyleRow = (CusRow) findViewById(R.id.p_cr_zxfg);
        employeeReferralRow = (CusRow) findViewById(R.id.p_cr_ygjj);
        colorRow = (CusRow) findViewById(R.id.p_cr_color);
        commentRow = (CusRow) findViewById(R.id.p_cr_comment);
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        // A temporary customer exists only in the local store, so its few known fields are shown
        // in a dedicated panel instead of the server-backed rows.
        if (isTemporary) {
            LinearLayout p_q_cus_list_header_ll = (LinearLayout) findViewById(R.id.p_q_cus_list_header_ll);
            LinearLayout p_a_temp_customer_detail_linearlayout1 = (LinearLayout) findViewById(R.id.p_a_temp_customer_detail_linearlayout1);
            CusRow a_temp_cus_baseinfo_name = (CusRow) findViewById(R.id.a_temp_cus_baseinfo_name);
            CusRow a_temp_cus_baseinfo_sex = (CusRow) findViewById(R.id.a_temp_cus_baseinfo_sex);
            CusRow a_temp_cus_baseinfo_phone = (CusRow) findViewById(R.id.a_temp_cus_baseinfo_phone);
            CusRow a_temp_cus_baseinfo_loupan = (CusRow) findViewById(R.id.a_temp_cus_baseinfo_loupan);
            CusRow a_temp_cus_baseinfo_lctime = (CusRow) findViewById(R.id.a_temp_cus_baseinfo_lctime);
            // The regular list header is hidden and the temporary-customer panel is revealed, so
            // only one of the two layouts is visible.
            p_q_cus_list_header_ll.setVisibility(View.GONE);
            p_a_temp_customer_detail_linearlayout1.setVisibility(View.VISIBLE);

            // Scans the stored temporary customers for the first one whose cid equals customerId,
            // then stops. If none matches or the list is empty, the panel rows keep their layout
            // defaults.
            List<Customer> customers = CustomerDao.loadTempCustomers();
            if (customers != null && customers.size() > 0) {
                for (Customer c : customers) {
                    if (customerId.equals(c.getCid())) {
                        a_temp_cus_baseinfo_name.setValue(c.getCname());
                        a_temp_cus_baseinfo_sex.setValue(c.getCsex());
                        a_temp_cus_baseinfo_phone.setValue(c.getCtel());
                        a_temp_cus_baseinfo_loupan.setValue(c.getLoupan());
                        a_temp_cus_baseinfo_lctime.setValue(c.getCtime());
                        break;
                    }
                }
            }
        }

        // Only a submitted customer triggers the server request; a temporary one never reaches the
        // network or the cache.
        if (!isTemporary) {
            requestCustomerDetail();
        }
    }

    private void requestCustomerDetail() {
        // A new client and parameter set are built on each call, so a repeated request from
        // onActivityResult starts fresh.
        HttpClient httpClient = new HttpClient();
        RequestParams params = new RequestParams();
        // The GBK encoding applies only to the POST parameters. The GET branch below builds its
        // own URL and does not send params.
        params.setEncoding("GBK");
        // Credentials come from preferences and fall back to an empty string when not stored.
        PreferenceStore preferences = PreferenceStore.get();
        String name = preferences.getString("userName", "");
        String password = preferences.getString("userToken", "");
        params.put("n", name);
        params.put("p", password);
        params.put("fn", "cusinfo");
        params.put("from", "yd");      // 区分是来自哪里的接口请求
        params.put("cid", String.valueOf(customerId));
        StringMessageHandler responseCallback = new StringMessageHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {
                    // 请求到的结果是xml结构
                    JSONObject response = XmlUtil.xml2JSON(content);
                    JSONObject root = response.getJSONObject("root");
                    int retcode = root.getInt("retcode");
                    // Retcode 3 is the one value handled here: its message is shown as a toast and
                    // the login screen is restarted, with nothing cached. Every other code goes to
                    // dispatchResponse with caching turned on.
                    if (retcode == 3) {
                        Toast.makeText(CustomerDetailActivity.this, root.getString("retmsg"), Toast.LENGTH_SHORT).show();
                        ActivityRouter.restartLoginActivity(CustomerDetailActivity.this);
                    } else {
                        dispatchResponse(response, true);
                    }
                } catch (Exception e) {
                    // Any exception, including a reply with no root or no retcode, is routed to
                    // onFailure. The cache fallback then runs just as it does for a network error.
                    e.printStackTrace();
                    // 解析失败时按请求失败处理，读取缓存
                    onFailure(e, content);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // Progress is dismissed here as well as in onFinish, so the cache fallback also
                // clears the indicator when it is reached from onSuccess.
                dismissProgress();
                // 请求失败时读取缓存
                String detail = FileTextUtils.readFileTextInDir(LocalPaths.getCustomerDir(), customerId + cacheFileSuffix, null);
                // A missing or empty cache leaves nothing to show, so the user is sent to the
                // launcher. A cache that exists but fails to parse only shows a toast.
                if (!TextUtils.isEmpty(detail)) {
                    try {
                        JSONObject response = new JSONObject(detail);
                        dispatchResponse(response, false);
                    } catch (JSONException e) {
                        showToast(R.string.data_parse_error);
                    }
                } else {
                    ActivityRouter.startLauncherActivity(CustomerDetailActivity.this);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgress();
            }

            @Override
            public void onStart() {
                super.onStart();
                showProgress();
            }
        };
        // 接口地址，然后再根据渠道切换
        String url;
        // The "yf" channel uses GET against a URL template stored in preferences. Every other
        // channel POSTs the params to the URL under ConfigKeys.urlCustomer.
        if ("yf".equals(SettingsHelper.getChannel(this))) {
            url = preferences.getStringValue("key_url_customer_info", "");
            // The template's format specifiers are filled in this order: user name, token,
            // customer ID, function name "cusinfo", and source "yd". An empty template yields an
            // empty URL.
            url = String.format(url, name, password, String.valueOf(customerId), "cusinfo", "yd");
            httpClient.get(url, responseCallback);
        } else {
            url = preferences.getStringValue(ConfigKeys.urlCustomer, "");
            httpClient.post(url, params, responseCallback);
        }
    }

    /**
     * Both paths end here. The network path passes true to refresh the cache, and the cache path
     * passes false so it does not rewrite the file it just read.
     */
    private void dispatchResponse(JSONObject response, boolean storeResponse) {
        // The write happens before retcode is examined. Any reply that reaches this point
        // therefore replaces the cached copy, whether or not it holds customer data.
        if (storeResponse) {
            // 将结果缓存下来
            FileTextUtils.writeTextFileInDir(response.toString(), LocalPaths.getCustomerDir(), customerId + cacheFileSuffix, null);
        }

        try {
            // Rows are filled only when root exists, retcode is 0 and custom is present. In any
            // other case the method returns quietly and the rows keep their previous values.
            if (response.has("root")) {
                JSONObject root = response.getJSONObject("root");
                int retcode = root.getInt("retcode");
                if (retcode == 0) {
                    if (root.has("custom")) {
                        JSONObject custom = root.getJSONObject("custom");
                        // 基本信息
                        if (custom.has("baseinfo")) {
                            JSONObject baseinfo = custom.getJSONObject("baseinfo");
                            fillBaseInfo(baseinfo);
                        }
                        // 流程信息
                        if (custom.has("lcinfo")) {
                            // The two sections are independent. A reply with only baseinfo updates
                            // the basic rows and leaves the process rows untouched.
                            JSONObject lcinfo = custom.getJSONObject("lcinfo");
                            fillProcessInfo(lcinfo);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from a required field in fillBaseInfo arrives here after the rows
            // before it have been set. In that case lcinfo is never processed.
            e.printStackTrace();
            showToast(R.string.data_parse_error);
        }
    }

    /**
     * Fills the basic-info rows. The ID row shows the locally known customerId rather than a value
     * from the reply.
     */
    private void fillBaseInfo(JSONObject baseinfo) throws JSONException {
        customerIdRow.setValue(String.valueOf(customerId));
        // cname, csex and ctel are required: getString throws when they are absent, which aborts
        // the fill. For example, cname "X" and csex "F" display as "X[F]".
        nameRow.setValue(baseinfo.getString("cname") + "[" + baseinfo.getString("csex") + "]");
        phoneRow.setValue(baseinfo.getString("ctel"));
        // Each optional field is checked with has first, so a missing key shows an empty string
        // instead of throwing.
        createdAtRow.setValue(baseinfo.has("created_at") ? baseinfo.getString("created_at") : "");
        creatorRow.setValue(baseinfo.has("creator") ? baseinfo.getString("creator") : "");
        salesmanRow.setValue(baseinfo.has("") ? baseinfo.getString("") : "");
        designerRow.setValue(baseinfo.has("designer") ? baseinfo.getString("designer") : "");
        custBelongsRow.setValue(baseinfo.has("") ? baseinfo.getString("") : "");
        salesRow.setValue(baseinfo.has("") ? baseinfo.getString("") : "");
        spaceRow.setValue(baseinfo.has("space") ? baseinfo.getString("space") : "");
        startTimeRow.setValue(baseinfo.has("lctime0") ? baseinfo.getString("lctime0") : "");
        addressRow.setValue(baseinfo.has("caddr") ? baseinfo.getString("caddr") : "");
        loupanRow.setValue(baseinfo.has("loupan") ? baseinfo.getString("loupan") : "");
        remarkRow.setValue(baseinfo.has("ccomment") ? baseinfo.getString("ccomment") : "");
    }

    /**
     * Fills the process-info rows. Every key is optional and falls back to an empty string, so
     * this method throws only if a present value cannot be read as a string.
     */
    private void fillProcessInfo(JSONObject lcinfo) throws JSONException {
        lcTimeRow.setValue(lcinfo.has("lctime") ? lcinfo.getString("lctime") : "");
        deliveryTimeRow.setValue(lcinfo.has("jhgttime") ? lcinfo.getString("jhgttime") : "");
        customerTypeRow.setValue(lcinfo.has("khxz") ? lcinfo.getString("khxz") : "");
        decorationStageRow.setValue(lcinfo.has("zxjd") ? lcinfo.getString("zxjd") : "");
        moveInRow.setValue(lcinfo.has("jhrz") ? lcinfo.getString("jhrz") : "");
        processTypeRow.setValue(lcinfo.has("lcxz") ? lcinfo.getString("lcxz") : "");
        customerOccupationRow.setValue(lcinfo.has("khzy") ? lcinfo.getString("khzy") : "");
        areaRow.setValue(lcinfo.has("area") ? lcinfo.getString("area") : "");
        priceRow.setValue(lcinfo.has("price") ? lcinfo.getString("price") : "");
        houseTypeRow.setValue(lcinfo.has("hx") ? lcinfo.getString("hx") : "");
        budgetRow.setValue(lcinfo.has("ys") ? lcinfo.getString("ys") : "");
        familyMembersRow.setValue(lcinfo.has("jtcy") ? lcinfo.getString("jtcy") : "");
        otherRow.setValue(lcinfo.has("qt") ? lcinfo.getString("qt") : "");
        decorationStyleRow.setValue(lcinfo.has("zxfg") ? lcinfo.getString("zxfg") : "");
        employeeReferralRow.setValue(lcinfo.has("ygjj") ? lcinfo.getString("ygjj") : "");
        colorRow.setValue(lcinfo.has("color") ? lcinfo.getString("color") : "");
        commentRow.setValue(lcinfo.has("comment") ? lcinfo.getString("comment") : "");
    }

    @Override
    protected void initListener() {
        super.initListener();
        // baseinfo设置监听
        baseInfoHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content layout's visibility is the only toggle state. GONE collapses the
                // section and frees its layout space, and the arrow icon is switched to match.
                if (baseInfoLayout.getVisibility() == View.VISIBLE) {
                    baseInfoLayout.setVisibility(View.GONE);
                    baseInfoArrow.setImageResource(R.drawable.ic_section_collapsed);
                } else {
                    baseInfoLayout.setVisibility(View.VISIBLE);
                    baseInfoArrow.setImageResource(R.drawable.ic_section_expanded);
                }
            }
        });
        // processinfo设置监听
        processHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works the same way as the basic-info toggle but on its own layout and arrow, so
                // the two sections expand and collapse independently.
                if (processLayout.getVisibility() == View.VISIBLE) {
                    processLayout.setVisibility(View.GONE);
                    processArrow.setImageResource(R.drawable.ic_section_collapsed);
                } else {
                    processLayout.setVisibility(View.VISIBLE);
                    processArrow.setImageResource(R.drawable.ic_section_expanded);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 reloads the details from the server whatever resultCode or data came
        // back. Other request codes are ignored.
        if (requestCode == 0) {
            requestCustomerDetail();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones initArguments reads from a non-null bundle. Changing one side
        // without the other would lose the ID or flag when the screen is recreated.
        outState.putString("cid", customerId);
        outState.putBoolean("bIsTemp", isTemporary);
    }
}
