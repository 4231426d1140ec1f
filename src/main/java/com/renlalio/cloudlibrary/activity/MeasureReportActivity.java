/*
 * Builds an editable measurement report for one customer's house and keeps it stored with that
 * house. The report has labelled lines for user, customer, address and phone, then one line per
 * room that is not deleted, drawn from that room's tag XML. When opened, a report already stored
 * in the house record is shown; only when none exists is a fresh one generated. The editor text is
 * written back and saved in `onDestroy`. Key handlers keep each new line indented and delete a
 * line break together with its indent as one unit.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.MarkRenderer;
import com.renlalio.cloudlibrary.businessutil.TextShareHelper;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomLabel;
import com.renlalio.common.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MeasureReportActivity extends BaseActivity {
    private YfHeader header;
    private EditText reportEditor;
    private Customer customer;
    private String userName;
    private String customerName;
    //出现在报告中的小区地址
    private String estateName;
    private String customerTel;
    //房屋编号
    private String customerId;

    /**
     * Line separator used when assembling the report.
     */
    private final String lineBreak = "\n";
    /**
     * Three-space prefix for each new line; the key handlers look for "\n" plus this prefix to
     * detect the start of a line.
     */
    private final String indent = "   ";
    /**
     * Chooses between the temporary-client directory and the room directory when locating room tag
     * files.
     */
    private boolean isTemporary;
    /**
     * Created in `initData` and used again in `onDestroy`, so `onDestroy` expects `initData` to
     * have run.
     */
    private RoomListStore houseStore;

    /**
     * Room tag files are looked up as base/customerId/room_id/room_idtag.xml. For example,
     * customer "c9" and room "r1" give base/c9/r1/r1tag.xml. Each room's line is collected first,
     * then the whole text is assembled.
     */
    private String buildReportText() {
        List<String> pics = new ArrayList<>();
        StringBuffer sb = new StringBuffer(LocalPaths.getRoomDir());
        if (isTemporary) {
            sb = new StringBuffer(LocalPaths.getTempClientDir());
        }
        sb.append("/");
        sb.append(customerId);
        HouseBean house = houseStore.ensureLoaded();
        // A house with no rooms yields a report with the room heading but no room lines.
        if (house.roomList != null && house.roomList.size() > 0) {
            for (RoomBean room : house.roomList) {
                if (!room.isDelete()) {
                    RoomLabel label = MarkRenderer.parseRoomLabel(this, sb + "/" + room.room_id + "/" + room.room_id + "tag.xml");
                    //测量数据
                    StringBuffer sbPic = new StringBuffer();
                    // With a label, the line reads "  name : comment,action,strength,terrain";
                    // without one it is just "  name : ".
                    if (label != null) {
                        // `room_type` is parsed as an integer to select the resource map, so a
                        // non-numeric value throws `NumberFormatException`.
                        HashMap<String, String[]> resArray = MarkRenderer.buildResourceMap(this, Integer.parseInt(room.room_type));
                        String mComment = label.getTag_comment();
                        String maction = "";
                        // Only the first entry of the `r` tag list is used as the action.
                        if (label.getTag_r() != null && label.getTag_r().size() > 0) {
                            maction = label.getTag_r().get(0);
                        }
                        String msrength = lookupMapValue(resArray, "s", label.getTag_s());
                        String mterrain = lookupMapValue(resArray, "m", label.getTag_m());
                        // Missing values become empty strings, so the commas still line up.
                        maction = maction == null ? "" : maction;
                        msrength = msrength == null ? "" : msrength;
                        mterrain = mterrain == null ? "" : mterrain;
                        sbPic.append("  ");
                        sbPic.append(room.room_name);
                        sbPic.append(" : ");
                        sbPic.append(mComment);
                        sbPic.append(",");
                        sbPic.append(maction);
                        sbPic.append(",");
                        sbPic.append(msrength);
                        sbPic.append(",");
                        sbPic.append(mterrain);
                        pics.add(sbPic.toString());
                    } else {
                        sbPic.append("  ");
                        sbPic.append(room.room_name);
                        sbPic.append(" : ");
                        pics.add(sbPic.toString());
                    }
                }
            }
        }

        // Fixed order: user, customer, address, phone, rooms heading and room lines, then three
        // closing labels.
        StringBuffer result = new StringBuffer();

        result.append(getString(R.string.report_user_label));
        result.append(userName);
        result.append(lineBreak);

        result.append(getString(R.string.report_customer_label));
        result.append(customerName);
        result.append(lineBreak);

        result.append(getString(R.string.report_address_label));
        result.append(estateName);
        result.append(lineBreak);

        result.append(getString(R.string.report_tel_label));
        result.append(customerTel);
        result.append(lineBreak);

        result.append(getString(R.string.report_rooms_label));
        result.append(lineBreak);

        for (String pic : pics) {
            result.append(pic);
            result.append(lineBreak);
        }

        result.append(getString(R.string.report_after_rooms_label));
        result.append(lineBreak);

        result.append(getString(R.string.report_closing_label));
        result.append(lineBreak);

        result.append(getString(R.string.report_end_label));
        result.append(lineBreak);

        // Ends with the indent so that typing continues on an indented line.
        result.append(indent);

        return result.toString();
    }

    /**
     * `map` holds parallel arrays: `key` holds display values and `key + "_id"` holds their ids.
     * The method returns the value at the first index whose id equals `type`, or null if none
     * does. For example, s = {"a","b"} and s_id = {"1","2"} with type "2" give "b".
     */
    private String lookupMapValue(HashMap<String, String[]> map, String key, String type) {
        String[] values = map.get(key);
        String[] types = map.get(key + "_id");
        String result = null;
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                if (types[i].equals(type)) {
                    result = values[i];
                    break;
                }
            }
        }
        return result;
    }

    private void setEditorText(String text) {
        reportEditor.setText(text);
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        // The user name comes from the "usernm" preference.
        userName = PreferenceStore.get().getString("usernm", "");
        customerName = customer.getCname();
        String loupan = customer.getLoupan();
        // An empty estate name, or the value "其他", falls back to the customer's detailed address.
        if (TextUtils.isEmpty(loupan) || "其他".equals(loupan)) {
            estateName = customer.getCaddr();
        } else {
            estateName = loupan;
        }
        customerTel = customer.getCtel();
        customerId = customer.getCid();
        isTemporary = customer.isTemp();
        houseStore = new RoomListStore(customerId, isTemporary);
        HouseBean house = houseStore.ensureLoaded();

        // A stored report takes priority, so earlier edits survive reopening; a new report is
        // generated only when none is stored.
        String report = house.getMeasureReport();
        if (report == null || "".equals(report)) {
            report = buildReportText();
        }
        setEditorText(report);
        reportEditor.requestFocus();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_measure_report);
        header = findViewById(R.id.header);
        reportEditor = findViewById(R.id.report_edit);
    }

    /**
     * `initData` dereferences `customer`, so this method must set it first, from saved state on
     * recreation or from the intent otherwise.
     */
    @Override
    protected void loadImageList(Bundle savedInstanceState) {
        super.loadImageList(savedInstanceState);
        if (savedInstanceState != null) {
            customer = (Customer) savedInstanceState.getSerializable("customer");
        } else {
            customer = (Customer) getIntent().getSerializableExtra("customer");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Copies the editor text into the house record and saves it, so the next opening shows the
        // edited report.
        HouseBean house = houseStore.ensureLoaded();
        house.setMeasureReport(reportEditor.getText().toString());
        houseStore.save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("customer", customer);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        header.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share dialog receives the current text, and its extra action regenerates the
                // report. That discards edits and puts the cursor at the end.
                TextShareHelper.showShareDialog(MeasureReportActivity.this, reportEditor.getText().toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = buildReportText();
                        setEditorText(text);
                        reportEditor.setSelection(text.length());
                    }
                });
            }
        });

        reportEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // `IME_NULL` is the plain Enter case. It replaces the selection with a newline
                // plus indent; for example, "ab|cd" becomes "ab\n   |cd".
                if (actionId == EditorInfo.IME_NULL) {
                    String content = reportEditor.getText().toString();
                    int start = reportEditor.getSelectionStart();
                    int end = reportEditor.getSelectionEnd();
                    String prev = content.substring(0, start);
                    String following = content.substring(end);
                    String newLine = prev + "\n" + indent;
                    setEditorText(newLine + following);
                    reportEditor.setSelection(newLine.length());
                    return true;
                }
                return false;
            }
        });

        reportEditor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handled only on `ACTION_DOWN`, since both the down and up events arrive here.
                // Any selected text is also dropped, because the text after the cursor is taken
                // from the selection end.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    String content = reportEditor.getText().toString();
                    int start = reportEditor.getSelectionStart();
                    int end = reportEditor.getSelectionEnd();
                    String prev = content.substring(0, start);
                    String following = content.substring(end);
                    // True when the text before the cursor ends with a newline followed by the
                    // indent.
                    boolean isLabelStart = prev.equals("") || !prev.endsWith("\n" + indent) ? false : true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (isLabelStart) {
                            // Removes the indent and the newline together; for example, "ab\n   |"
                            // becomes "ab|".
                            String newStart = prev.substring(0, prev.length() - indent.length() - 1);
                            setEditorText(newStart + following);
                            reportEditor.setSelection(newStart.length());
                            return true;
                        } else if (!prev.equals("") && prev.endsWith("\n【")) {
                            String newStart = prev.substring(0, prev.length() - 1) + "   ";
                            setEditorText(newStart + following);
                            reportEditor.setSelection(newStart.length());
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}
