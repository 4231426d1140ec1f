/*
 * Lists an order's attachments by name and opens a tapped one through an ACTION_VIEW intent.
 * initData takes the attachment list and the order code from the intent and fills a plain text
 * list. The click listener, set afterwards in initListener, builds the address from the stored
 * attachment address plus the user's name and token, the order code and the tapped attachment's
 * fid.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Attachment;
import com.renlalio.common.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 订单附件界面. Lists the attachments ("attachments") of the order "code"; a tapped
 * one is opened from the attachment address in the app that shows its kind of file.
 */
public class OrderAttachmentActivity extends BaseActivity {
    private ListView listView;
    private List<Attachment> attachments;
    private String orderCode;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_attachment);
        listView = (ListView) findViewById(R.id.attachment_list);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        attachments = (List<Attachment>) intent.getSerializableExtra("attachments");
        orderCode = intent.getStringExtra("code");
        // Names are added in the same order as attachments, so a row position indexes straight
        // back into attachments on click.
        List<String> names = new ArrayList<String>();
        for (Attachment attachment : attachments) {
            names.add(attachment.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void initListener() {
        super.initListener();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PreferenceStore store = PreferenceStore.get();
                // The parameters are appended to any query the stored address already has, with
                // each value encoded by Uri.Builder; an address ending in ?x=1 becomes
                // ...?x=1&n=...&p=...&o=...&fid=....
                Uri uri = Uri.parse(store.getStringValue(ConfigKeys.urlAttache, "")).buildUpon()
                        .appendQueryParameter("n", store.getString("userName", ""))
                        .appendQueryParameter("p", store.getString("userToken", ""))
                        .appendQueryParameter("o", orderCode)
                        .appendQueryParameter("fid", attachments.get(position).getFid()).build();
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }
}
