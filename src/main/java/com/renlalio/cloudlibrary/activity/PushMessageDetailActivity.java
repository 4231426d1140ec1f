/*
 * Displays one message's title, time and content from the intent extras. As soon as the data is
 * set up, it marks that message read in MessageDB by its _id.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.MessageDB;

/**
 * @Description: 消息详情界面. Shows the message the list passes (_id, title, time, content) and
 * marks it read.
 */
public class PushMessageDetailActivity extends BaseActivity {
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_push_message_detail);
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        ((TextView) findViewById(R.id.message_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.message_time)).setText(intent.getStringExtra("time"));
        ((TextView) findViewById(R.id.message_content)).setText(intent.getStringExtra("content"));
        // Without an "_id" extra, the id passed is 0.
        new MessageDB(this).markAsReadById(intent.getIntExtra("_id", 0));
    }
}
