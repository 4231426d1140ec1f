/*
 * Edits a temp customer's name, phone, loupan and address, and creates one when the intent yields
 * no known customer. Saving needs a name and a phone. A new customer gets a generated id, default
 * sex, status and time, and its flags; it is written to XML and added to CustomerCache. An
 * existing customer is only updated in the cache. A save that passes the check then asks for the
 * write-contacts permission, and each outcome ends the screen with RESULT_OK.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.CustomerActions;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.utils.DateFormatUtil;

import permissions.dispatcher.PermissionRequest;

/**
 * A temp customer's fields: a new one (no extra, from the customer tab's banner) or the one named
 * by "customerId" (the temp customer card's detail row). Saving stores it as the add-customer
 * dialog does, then copies it into the phone's contacts behind TempCustomerPermissions and returns.
 */
public class TempCustomerActivity extends BaseActivity {
    private Customer customer;
    private YfHeader header;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText loupanInput;
    private EditText addressInput;

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_temp_customer);
        header = findViewById(R.id.header);
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        loupanInput = findViewById(R.id.et_loupan);
        addressInput = findViewById(R.id.et_address);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // When the lookup returns null, nothing is filled in and save treats the customer as new.
        customer = CustomerCache.findCustomerById(intent.getStringExtra("customerId"));
        if (customer != null) {
            nameInput.setText(customer.getCname());
            phoneInput.setText(customer.getCtel());
            loupanInput.setText(customer.getLoupan());
            addressInput.setText(customer.getCaddr());
        }
    }

    @Override
    protected void bindListeners() {
        header.setRightListener(v -> save());
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        String tel = phoneInput.getText().toString().trim();
        // Only the name and phone are required; loupan and address may be saved as empty strings.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(tel)) {
            showToast(R.string.temp_customer_fields_needed);
            return;
        }
        // isNew is taken before customer is assigned, so the second branch below still knows
        // whether this save created the customer.
        boolean isNew = customer == null;
        if (isNew) {
            // Defaults are set only on creation, so an edit keeps the stored sex, status, time and
            // flags.
            customer = new Customer(DateFormatUtil.generateId());
            customer.setCsex(getString(R.string.default_sex));
            customer.setLctime0(DateFormatUtil.getCurrent_YMD_TIME_Str());
            customer.setSaveCon(false);
            customer.setTemp(true);
            customer.setCstatus(getString(R.string.default_status));
        }
        customer.setCname(name);
        customer.setCtel(tel);
        customer.setLoupan(loupanInput.getText().toString().trim());
        customer.setCaddr(addressInput.getText().toString().trim());
        if (isNew) {
            // A new customer is written to XML and added to the cache; an edit only goes through
            // the cache's asynchronous update.
            CustomerDao.writeCustomerXml(customer, true);
            CustomerCache.addCustomerAsync(customer);
            showToast(R.string.customer_added);
        } else {
            CustomerCache.updateCustomerAsync(customer);
        }
        // The screen stays open until a permission callback calls done. A second tap meanwhile
        // saves again, and because customer is now set it updates instead of creating.
        TempCustomerPermissions.requestWriteContactsPermission(this);
    }

    void onWriteContactsGranted() {
        // The task gets the application context, which outlives this activity, which finishes
        // right after.
        new CustomerActions.SendSmsTask(getApplicationContext(), customer).execute();
        done();
    }

    void onWriteContactsDenied() {
        showToast(R.string.contacts_permission_denied);
        done();
    }

    void onWriteContactsNeverAskAgain() {
        showToast(R.string.contacts_permission_never_ask);
        done();
    }

    void showWriteContactsRationale(PermissionRequest request) {
        showRationale(R.string.contacts_permission_rationale, request);
    }

    /** The customer tab reloads its lists on the result. */
    private void done() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TempCustomerPermissions.handleRequestResult(this, requestCode, grantResults);
    }
}
