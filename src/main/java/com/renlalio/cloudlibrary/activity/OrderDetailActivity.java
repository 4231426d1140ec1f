/*
 * Shows one order fetched from the order URL stored in preferences, and falls back to a cached
 * JSON file for that order when the request fails. readArguments takes the order code and status,
 * and initViews binds the views. onResume starts loadOrder while the customer name is still blank.
 * loadOrder converts the XML reply to JSON and hands it to parseOrder, which builds an OrderDetail
 * and passes it to renderOrder. The header's right action depends on the order status, and after
 * confirmation it either sends the submit request or repeats the detail request; every request
 * carries the stored user name and token with GBK encoding.
 */
package com.renlalio.cloudlibrary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.Attachment;
import com.renlalio.cloudlibrary.entity.Comment;
import com.renlalio.cloudlibrary.entity.OrderDetail;
import com.renlalio.cloudlibrary.entity.Package;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single order; it overrides readArguments, initViews, setupHeader and setListeners,
 * and its network callbacks fill the views in.
 */
public class OrderDetailActivity extends BaseActivity {

    /**
     * Order code read from the launching intent or saved state; it is sent as the "o" parameter of
     * every request and also names the cache file.
     */
    private String orderCode;
    /**
     * Order status text from the same source; setupHeader matches it against fixed status texts to
     * pick the header action.
     */
    private String orderStatus;
    /**
     * Cache file name inside LocalPaths.getOrderDir(), set by loadOrder to the order code plus
     * ".json"; for example, code "A1" gives "A1.json".
     */
    private String cacheKey;

    private YfHeader header;

    private TextView customerNameView;
    private TextView customerIdView;
    private TextView customerTelView;
    private TextView customerAddrView;
    private TextView productInfoView;
    private TextView spaceView;
    private TextView createTimeView;
    private TextView colorView;
    private TextView checkManView;
    private TextView checkTelView;
    private TextView priceLsView;
    private TextView priceJmView;
    private TextView orderTypeView;
    private TextView levelView;
    private TextView remarkView;
    private TextView issupplementView;
    private TextView commentsCountView;
    private TextView attachmentsCountView;
    private TextView packagesCountView;


    /**
     * Request code for the comments screen; onActivityResult re-renders only when a result comes
     * back with this code.
     */
    private int requestCode = 1;

    /**
     * Picks what the confirmation dialog runs: BUDAN repeats the detail request and CHONGSHEN
     * submits the order.
     */
    enum ConfirmType {
        BUDAN, CHONGSHEN
    }

    /**
     * 获取补单订单
     */
    private void requestOrderDetail() {
        // Sends the same parameters as loadOrder, including fn "i", but the reply is only checked
        // for whether it converts to JSON; nothing is parsed or rendered here.
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.setEncoding("GBK");
        PreferenceStore preferenceStore = PreferenceStore.get();
        String userName = preferenceStore.getString("userName", "");
        String userToken = preferenceStore.getString("userToken", "");
        params.put("n", userName);
        params.put("p", userToken);
        // fn is "i" here and in loadOrder and "submit" in submitOrder; it is the only parameter
        // that differs between the three requests.
        params.put("fn", "i");
        params.put("o", orderCode);
        params.put("from", "yd");

        String url = preferenceStore.getStringValue(ConfigKeys.urlOrder, "");
        client.post(url, params, new StringMessageHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                hideLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // 将xml数据转为json数据
                JSONObject jsonObject = XmlUtil.xml2JSON(content);
                // A null result means the reply could not be converted; a non-null one only
                // triggers the success toast.
                if (jsonObject != null) {
                    showToast(R.string.str_request_succeed);

                } else {
                    showToast(R.string.str_error_response);
                }
            }
        });
    }

    /**
     * 显示确认对话框
     *
     * @param message 消息文本
     * @param type    补单或重审
     */
    private void showConfirmDialog(String message, final ConfirmType type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
        builder.setTitle(getString(R.string.str_help));
        builder.setMessage(message);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        // The cancel-labelled button is attached as the positive button and does nothing beyond
        // closing the dialog.
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The ok-labelled button is attached as the negative button and starts the action chosen
        // by type.
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == ConfirmType.BUDAN) {
                    requestOrderDetail();
                } else if (type == ConfirmType.CHONGSHEN) {
                    submitOrder();
                }
            }
        });
        builder.show();
    }

    private void loadOrder() {

        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.setEncoding("GBK");
        PreferenceStore preferenceStore = PreferenceStore.get();
        String userName = preferenceStore.getString("userName", "");
        String userToken = preferenceStore.getString("userToken", "");
        // The cache key is fixed here, before the request, so the failure handler reads the same
        // file that a successful reply would have written.
        cacheKey = orderCode + ".json";
        params.put("n", userName);
        params.put("p", userToken);
        params.put("fn", "i");
        params.put("o", orderCode);
        params.put("from", "yd");

        String url = preferenceStore.getStringValue(ConfigKeys.urlOrder, "");
        client.post(url, params, new StringMessageHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                hideLoading();
                // 尝试在缓存中读取该订单
                String fileContent = FileTextUtils.readFileTextInDir(LocalPaths.getOrderDir(), cacheKey, null);
                // A cached copy is parsed and rendered exactly like a fresh reply. A cached file
                // that is not valid JSON or lacks a required field is only logged, and the
                // connect-error toast appears only when there is no cached text.
                if (!TextUtils.isEmpty(fileContent)) {
                    try {
                        JSONObject jsonObject = new JSONObject(fileContent);
                        parseOrder(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(R.string.str_error_connect);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // 将xml数据转为json数据
                JSONObject jsonObject = XmlUtil.xml2JSON(content);
                if (jsonObject != null) {
                    // A reply with an "order" key is rendered first and then cached. Because
                    // parseOrder runs first, a reply that throws while parsing is never written to
                    // the cache and shows the response-error toast instead.
                    if (jsonObject.has("order")) {
                        try {
                            parseOrder(jsonObject);
                            // 保存到缓存
                            FileTextUtils.writeTextFileInDir(jsonObject.toString(), LocalPaths.getOrderDir(), cacheKey,
                                    null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(R.string.str_error_response);
                        }
                    } else {
                        try {
                            // Without "order", only an "err" equal to one fixed text has an
                            // effect, which is to send the user to the launcher activity; any
                            // other error shows nothing.
                            if (jsonObject.has("err")) {
                                String err = jsonObject.getString("err");
                                if ("身份验证错误".equals(err)) {
                                    ActivityRouter.startLauncherActivity(OrderDetailActivity.this);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    showToast(R.string.str_error_response);
                }
            }
        });
    }

    /**
     * Returns null instead of throwing when "name" or "fid" is missing, so one bad entry drops
     * only itself; parseOrder strips the nulls.
     */
    private Attachment parseAttachment(JSONObject attachmentObject) {
        try {
            Attachment attachment = new Attachment();
            attachment.setName(attachmentObject.getString("name"));
            attachment.setFid(attachmentObject.getString("fid"));
            return attachment;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same null-on-missing rule, here for "name", "posttime" and "content".
     */
    private Comment parseComment(JSONObject commentObject) {
        try {
            Comment comment = new Comment();
            comment.setName(commentObject.getString("name"));
            comment.setPosttime(commentObject.getString("posttime"));
            comment.setContent(commentObject.getString("content"));
            return comment;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns null when any of the six package fields is missing.
     */
    private Package parsePackage(JSONObject packageObject) {
        try {
            Package pkg = new Package();
            pkg.setPkgnum(packageObject.getString("pkgnum"));
            pkg.setPkgname(packageObject.getString("pkgname"));
            pkg.setBatch(packageObject.getString("batch"));
            pkg.setStep(packageObject.getString("step"));
            pkg.setRuku(packageObject.getString("ruku"));
            pkg.setChucang(packageObject.getString("chucang"));
            return pkg;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds an OrderDetail from the "order" object and renders it. The fifteen fields read with
     * getString below are required: if any one is missing, JSONException leaves this method and
     * nothing is rendered.
     */
    private void parseOrder(JSONObject jsonObject) throws JSONException {
        JSONObject orderObject = jsonObject.getJSONObject("order");
        final OrderDetail od = new OrderDetail();
        od.setJf_date(orderObject.getString("jf_date"));
        od.setCheck_tel(orderObject.getString("check_tel"));
        od.setCustomer_name(orderObject.getString("customer_name"));
        od.setCreate_time2(orderObject.getString("create_time2"));
        od.setCheck_man(orderObject.getString("check_man"));
        od.setCode(orderObject.getString("code"));
        od.setCreate_man(orderObject.getString("create_man"));
        od.setSpace(orderObject.getString("space"));
        od.setCustomer_addr(orderObject.getString("customer_addr"));
        od.setColor(orderObject.getString("color"));
        od.setCreate_time(orderObject.getString("create_time"));
        od.setProduct_info(orderObject.getString("product_info"));
        od.setCustomer_id(orderObject.getString("customer_id"));
        od.setOrder_type(orderObject.getString("order_type"));
        od.setCustomer_tel(orderObject.getString("customer_tel"));
        // These fields are optional. Each is read on its own, so a missing one leaves only that
        // field unset.
        try {
            // 如果服务器不返回该字段,则catch
            od.setLevel(orderObject.getString("dif_grade"));
        } catch (Exception e) {
        }
        try {
            // A budan value of 0 shows "否" and any other integer shows "是". A non-integer value
            // throws and leaves only this field unset.
            od.setIssupplement(orderObject.getInt("budan") == 0 ? "否" : "是");
        } catch (Exception e) {
        }
        try {
            od.setRemark(orderObject.getString("comment"));
        } catch (Exception e) {
        }
        try {
            od.setPrice_ls(orderObject.getString("price_ls"));
        } catch (Exception e) {
        }
        try {
            od.setPrice_jm(orderObject.getString("price_jm"));
        } catch (Exception e) {
        }

        // 评论
        List<Comment> comments = new ArrayList<Comment>();

        // org.json's get throws when a key is absent, so "comments", "attachments" and "packages"
        // must each be present. An empty-string value stands for no entries and skips the block.
        Object objComment = orderObject.get("comments");
        if (objComment != null && !"".equals(objComment)) {
            // The inner "comment" value may be one object or an array of them, and both are
            // handled; any other type leaves the list empty. A non-empty "comments" value that is
            // not an object makes getJSONObject throw.
            objComment = orderObject.getJSONObject("comments").get("comment");
            if (objComment instanceof JSONObject) {
                // parseComment returns null when any field is missing, and such entries are
                // removed from the list before it is stored.
                comments.add(parseComment((JSONObject) objComment));
            } else if (objComment instanceof JSONArray) {
                JSONArray commentArray = (JSONArray) objComment;
                for (int i = 0; i < commentArray.length(); i++) {
                    comments.add(parseComment(commentArray.getJSONObject(i)));
                }
            }
        }
        // Removes every null left by a failed parseComment; for example, three entries with one
        // lacking "content" leave two comments.
        comments.removeAll(Collections.singleton(null));
        od.setComments(comments);
        // 附件
        List<Attachment> attachments = new ArrayList<Attachment>();
        // The same variable is reused; attachments follow the comments pattern with the inner key
        // "attachment".
        objComment = orderObject.get("attachments");
        if (objComment != null && !"".equals(objComment)) {
            objComment = orderObject.getJSONObject("attachments").get("attachment");
            if (objComment instanceof JSONObject) {
                attachments.add(parseAttachment((JSONObject) objComment));
            } else if (objComment instanceof JSONArray) {
                JSONArray attachmentArray = (JSONArray) objComment;
                for (int i = 0; i < attachmentArray.length(); i++) {
                    attachments.add(parseAttachment(attachmentArray.getJSONObject(i)));
                }
            }
        }
        attachments.removeAll(Collections.singleton(null));
        od.setAttachments(attachments);
        // 包裹
        List<Package> packages = new ArrayList<Package>();
        // Packages follow the same pattern with the inner key "package".
        objComment = orderObject.get("packages");
        if (objComment != null && !"".equals(objComment)) {
            objComment = orderObject.getJSONObject("packages").get("package");
            if (objComment instanceof JSONObject) {
                packages.add(parsePackage((JSONObject) objComment));
            } else if (objComment instanceof JSONArray) {
                JSONArray packageArray = (JSONArray) objComment;
                for (int i = 0; i < packageArray.length(); i++) {
                    packages.add(parsePackage(packageArray.getJSONObject(i)));
                }
            }
        }
        packages.removeAll(Collections.singleton(null));
        od.setPackages(packages);

        // Rendering happens inside parsing, so each caller of parseOrder also updates the views.
        renderOrder(od);
    }

    private void submitOrder() {

        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.setEncoding("GBK");
        PreferenceStore preferenceStore = PreferenceStore.get();
        String userName = preferenceStore.getString("userName", "");
        String userToken = preferenceStore.getString("userToken", "");
        params.put("n", userName);
        params.put("p", userToken);
        // Differs from loadOrder's parameters only in fn being "submit".
        params.put("fn", "submit");
        params.put("o", orderCode);
        params.put("from", "yd");

        String url = preferenceStore.getStringValue(ConfigKeys.urlOrder, "");
        client.post(url, params, new StringMessageHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                hideLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only the exact reply "ok" counts as success; a reply that is neither "ok" nor
                // contains "<err>" shows nothing.
                if ("ok".equals(content)) {
                    showToast(R.string.str_submit_ok);
                } else if (content.contains("<err>")) {
                    // The text after the "<err>" tag up to its closing tag, or to the end if
                    // there is none, is shown. Example: "<err>busy</err>" yields "busy".
                    int start = content.indexOf("<err>") + 5;
                    // Searching from start ignores any closing tag that appears before the opening
                    // one.
                    int end = content.indexOf("</err>", start);
                    showMessage(end >= 0 ? content.substring(start, end) : content.substring(start));
                }
            }
        });
    }

    /**
     * Writes every text field and rewires the three count rows. It runs after each parse and again
     * with the OrderDetail returned from the comments screen; setOnClickListener replaces the
     * earlier listeners, so clicks always act on the latest od.
     */
    private void renderOrder(final OrderDetail od) {

        customerNameView.setText(od.getCustomer_name());

        customerIdView.setText(od.getCustomer_id());

        customerTelView.setText(od.getCustomer_tel());

        customerAddrView.setText(od.getCustomer_addr());

        productInfoView.setText(od.getProduct_info());

        spaceView.setText(od.getSpace());

        createTimeView.setText(od.getCreate_time());

        colorView.setText(od.getColor());

        checkManView.setText(od.getCheck_man());

        checkTelView.setText(od.getCheck_tel());

        priceLsView.setText(od.getPrice_ls());

        priceJmView.setText(od.getPrice_jm());

        orderTypeView.setText(od.getOrder_type());

        levelView.setText(od.getLevel());

        remarkView.setText(od.getRemark());

        issupplementView.setText(od.getIssupplement());

        // The count text comes from the str_all_count format with the list size; for example, two
        // comments fill its placeholder with 2.
        commentsCountView.setText(getString(R.string.str_all_count, od.getComments().size()));
        commentsCountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        commentsCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The whole OrderDetail is passed, and the comments screen is opened for a result
                // so that onActivityResult can re-render with the OrderDetail it returns under
                // "od".
                intent.putExtra("comments", od);
                openActivityForResult("com.renlalio.cloudlibrary.activity.OrderCommentActivity", intent, requestCode);
            }
        });

        attachmentsCountView.setText(getString(R.string.str_all_count, od.getAttachments().size()));
        attachmentsCountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        attachmentsCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The list is cast to Serializable to fit the extra, and the order code is sent
                // alongside it.
                intent.putExtra("attachments", (Serializable) od.getAttachments());
                intent.putExtra("code", orderCode);
                openActivity("com.renlalio.cloudlibrary.activity.OrderAttachmentActivity", intent);
            }
        });

        // The size is captured at render time, so the row opens the packages screen only if the
        // rendered order had at least one package; with zero, the click does nothing.
        final int packagesSize = od.getPackages().size();
        packagesCountView.setText(getString(R.string.str_all_count, od.getPackages().size()));
        packagesCountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        packagesCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (packagesSize > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("packages", (Serializable) od.getPackages());
                    openActivity(OrderPackageActivity.class.getName(), intent);
                }
            }
        });
    }

    @Override
    protected void setupHeader(Intent intent) {
        super.setupHeader(intent);

        // Two fixed status values give a submit action confirmed as CHONGSHEN. Any other status
        // leaves the header's right side unchanged unless it contains a third fixed text, in which
        // case it gets a detail action confirmed as BUDAN. header and orderStatus must both be set
        // before this runs.
        if ("审核退回".equals(orderStatus) || "建单中".equals(orderStatus)) {
            header.setRightText(getString(R.string.str_submit));
            header.setRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(getString(R.string.str_submit_detail), ConfirmType.CHONGSHEN);
                }
            });
        } else {
            // contains rather than equals, so any status that includes the text matches.
            if (orderStatus.contains("补单")) {
                header.setRightText(getString(R.string.str_order_detail));
                header.setRightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(getString(R.string.str_chaxun_detail), ConfirmType.BUDAN);
                    }
                });
            }
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Only binds views; the count rows get their text and listeners later, in renderOrder.
        setContentView(R.layout.activity_order_detail);
        header = (YfHeader) findViewById(R.id.yh_name);

        customerNameView = (TextView) findViewById(R.id.tv_customer_name);

        customerIdView = (TextView) findViewById(R.id.tv_customer_id);

        customerTelView = (TextView) findViewById(R.id.tv_customer_tel);

        customerAddrView = (TextView) findViewById(R.id.tv_customer_addr);

        productInfoView = (TextView) findViewById(R.id.tv_product_info);

        spaceView = (TextView) findViewById(R.id.tv_space);

        createTimeView = (TextView) findViewById(R.id.tv_create_time);

        colorView = (TextView) findViewById(R.id.tv_color);

        checkManView = (TextView) findViewById(R.id.tv_check_man);

        checkTelView = (TextView) findViewById(R.id.tv_check_tel);

        commentsCountView = (TextView) findViewById(R.id.tv_comments_count);

        attachmentsCountView = (TextView) findViewById(R.id.tv_attachments_count);

        packagesCountView = (TextView) findViewById(R.id.tv_packages_count);

        priceLsView = (TextView) findViewById(R.id.tv_price_ls);

        priceJmView = (TextView) findViewById(R.id.tv_price_jm);

        orderTypeView = (TextView) findViewById(R.id.tv_order_type);

        levelView = (TextView) findViewById(R.id.tv_level);

        remarkView = (TextView) findViewById(R.id.tv_remark);

        issupplementView = (TextView) findViewById(R.id.tv_issupplement);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        super.readArguments(savedInstanceState);
        // Saved state takes priority over the intent, so a recreated activity keeps the code and
        // status that onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            orderCode = savedInstanceState.getString("code");
            orderStatus = savedInstanceState.getString("status");
        } else {
            Intent intent = getIntent();
            orderCode = intent.getStringExtra("code");

            orderStatus = intent.getStringExtra("status");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the comments request re-renders, using the OrderDetail in the "od"
        // extra of the returned intent.
        if (resultCode == RESULT_OK) {
            if (requestCode == this.requestCode) {
                OrderDetail od = (OrderDetail) data.getSerializableExtra("od");
                renderOrder(od);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty customer name means nothing has been rendered yet, so returning from a child
        // screen does not reload. An order whose customer name really is empty is fetched again on
        // every resume.
        if (TextUtils.isEmpty(customerNameView.getText().toString())) {
            loadOrder();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same keys that readArguments reads back.
        outState.putString("code", orderCode);
        outState.putString("status", orderStatus);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        // Tapping opens the dialer prefilled through a tel: URI built from the view's text;
        // ACTION_DIAL does not place the call itself, and an empty view does nothing.
        customerTelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = customerTelView.getText().toString();
                if (!TextUtils.isEmpty(tel)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                    startActivity(intent);
                }
            }
        });

        // Same behaviour for checkTelView, using its own text.
        checkTelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = checkTelView.getText().toString();
                if (!TextUtils.isEmpty(tel)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                    startActivity(intent);
                }
            }
        });
    }
}
