/*
 * Shows stored push messages from MessageDB in a list, opens a detail screen on tap and deletes
 * messages after confirmation. initData loads one page and wires the list listeners only when
 * messages exist; otherwise it shows the empty view. It uses listView and emptyView, so initView
 * must have run first. A long press deletes one message and the header button deletes all; both go
 * through showDeleteDialog, which tells the cases apart by the id passed in.
 */
package com.renlalio.cloudlibrary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.MessageAdapter;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.MessageDB;
import com.renlalio.cloudlibrary.entity.Message;
import com.renlalio.common.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 消息列表界面
 */
public class PushMessageListActivity extends BaseActivity {
    /**
     * Only one page is read, from offset 0 with 15 rows; neither value changes in this class.
     */
    private int offset = 0, pageSize = 15;
    private ListView listView;
    private TextView emptyView;
    private MessageAdapter adapter;
    private List<Message> messages = new ArrayList<Message>();
    private YfHeader header;

    /**
     * On confirm, an _id above 0 deletes that message and -1 deletes every message; any other id
     * does nothing. The cancel button just closes the dialog, and setCancelable(false) stops the
     * back key from closing it.
     */
    private void showDeleteDialog(String title, final int _id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.jqts));
        builder.setMessage(title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.qd,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageDB db = new MessageDB(PushMessageListActivity.this);
                        // adapter is not null here, because a long press, the only source of a
                        // positive id, is wired only after the adapter is created.
                        if (_id > 0) {
                            db.deleteById(_id);
                            //从列表中移除该消息
                            adapter.removeMessageById(_id);
                            // The empty view replaces the list once the last message has been
                            // removed from the adapter.
                            if (adapter.getCount() == 0) {
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else if (_id == -1) {
                            // Deleting all hides the list without clearing the adapter's contents.
                            db.deleteAll();
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                });
        builder.setNegativeButton(R.string.qx, null);
        builder.show();
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        // Resets the remind_xxtz preference to 0 each time the list opens.
        PreferenceStore.get().putInt("remind_xxtz", 0);
        MessageDB db = new MessageDB(PushMessageListActivity.this);
        messages = db.getMessages(offset, pageSize);
        if (messages.size() > 0) {
            adapter = new MessageAdapter(messages,
                    PushMessageListActivity.this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Intent intent = new Intent();
                    // The tapped message's fields are passed as extras, and the detail screen is
                    // started by class name through launchActivity.
                    intent.putExtra("_id", messages.get(position).get_id());
                    intent.putExtra("title", messages.get(position).getTitle());
                    intent.putExtra("time", messages.get(position).getTime());
                    intent.putExtra("content", messages.get(position)
                            .getContent());
                    launchActivity("com.renlalio.cloudlibrary.activity.PushMessageDetailActivity", intent);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    // Returning true consumes the long press, so the item click does not also
                    // fire.
                    int _id = messages.get(position).get_id();
                    String title = getString(R.string.scts);
                    showDeleteDialog(title, _id);
                    return true;
                }
            });
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_push_message_list);
        listView = (ListView) findViewById(R.id.message_list);
        emptyView = (TextView) findViewById(R.id.empty);
        header = (YfHeader) findViewById(R.id.message_list_top);
        header.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.qctt);
                // -1 selects the delete-all branch of showDeleteDialog.
                showDeleteDialog(title, -1);
            }
        });
    }
}
