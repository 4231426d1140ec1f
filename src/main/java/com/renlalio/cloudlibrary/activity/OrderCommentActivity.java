/*
 * Shows an order's comments and posts new ones. initData draws one row per comment of the
 * OrderDetail passed in the intent. The send button trims the input and, if it is not empty, posts
 * it with the user's name and token and the order code. An "ok" answer adds the comment to the
 * order and to the screen and sets the changed order as the result under "od". An answer holding
 * <err> shows the text inside it.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Comment;
import com.renlalio.cloudlibrary.entity.OrderDetail;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description: 订单评论界面. Lists the comments of the order passed as "comments" (an OrderDetail),
 * posts a new one to the order comment address and returns the order with it as "od".
 */
public class OrderCommentActivity extends BaseActivity {
    private OrderDetail od;
    private LinearLayout container;
    private EditText input;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_comment);
        container = (LinearLayout) findViewById(R.id.comment_container);
        input = (EditText) findViewById(R.id.comment_input);
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        od = (OrderDetail) intent.getSerializableExtra("comments");
        // Rows are appended in list order, so the screen shows comments in the order OrderDetail
        // stores them.
        for (Comment comment : od.getComments()) {
            addRow(comment);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = input.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    postComment(content);
                }
            }
        });
    }

    private void addRow(Comment comment) {
        // Inflating with attachToRoot false returns the row itself, so its text can be set before
        // it is added to the container.
        View row = getLayoutInflater().inflate(R.layout.order_comment_item, container, false);
        ((TextView) row.findViewById(R.id.comment_name)).setText(comment.getName());
        ((TextView) row.findViewById(R.id.comment_time)).setText(comment.getPosttime());
        ((TextView) row.findViewById(R.id.comment_content)).setText(comment.getContent());
        container.addView(row);
    }

    private void postComment(final String content) {
        RequestParams params = new RequestParams();
        // The posted parameters are set to GBK encoding rather than the client's default.
        params.setEncoding("GBK");
        final PreferenceStore store = PreferenceStore.get();
        params.put("n", store.getString("userName", ""));
        params.put("p", store.getString("userToken", ""));
        params.put("o", od.getCode());
        params.put("content", content);
        params.put("from", "yd");
        new HttpClient().post(store.getStringValue(ConfigKeys.urlOrderComment, ""), params, new StringMessageHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }

            @Override
            public void onFailure(Throwable error, String body) {
                super.onFailure(error, body);
                showToast(R.string.str_error_connect);
            }

            @Override
            public void onSuccess(String body) {
                super.onSuccess(body);
                // The same answers as the order's resubmission: "ok", or the reason inside <err>.
                if ("ok".equals(body)) {
                    Comment comment = new Comment();
                    comment.setName(store.getString("usernm", ""));
                    // The post time is stamped locally when the server answers ok, in the
                    // yyyy-MM-dd HH:mm form, not taken from the server.
                    comment.setPosttime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                    comment.setContent(content);
                    // The comment goes into the same od object that is returned, so the caller
                    // receives the whole list including it. Each further successful post replaces
                    // the result with the updated order.
                    od.getComments().add(comment);
                    addRow(comment);
                    input.setText("");
                    setResult(RESULT_OK, new Intent().putExtra("od", od));
                } else if (body.contains("<err>")) {
                    // Adding 5 skips the five characters of "<err>". For the answer "<err>bad
                    // code</err>", start is 5, end is 13 and "bad code" is shown. Without a
                    // closing tag, everything after "<err>" is shown. An answer that is neither
                    // "ok" nor contains "<err>" shows nothing.
                    int start = body.indexOf("<err>") + 5;
                    int end = body.indexOf("</err>", start);
                    showMessage(end >= 0 ? body.substring(start, end) : body.substring(start));
                }
            }
        });
    }
}
