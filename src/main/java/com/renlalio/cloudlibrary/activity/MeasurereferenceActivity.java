/*
 * Opens a reference web page whose address is a preference-stored format template. The template is
 * filled with employee, customer, encoded address, estate, brand, app version and, optionally,
 * coordinates. With locate type 1, the default, it starts a location request and builds the page
 * only when a fix arrives; any other type builds it at once with blank coordinates.
 * `loadImageList` restores the customer fields before `initData` uses them, and `onStop` stops the
 * location client.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;

import java.net.URLEncoder;

public class MeasurereferenceActivity extends WebviewActivity {
    private String customerId;
    private String customerAddress;
    private String estateName;
    /**
     * 1 means locate before opening the page; 1 is also the default when the value is absent.
     */
    private int locateType;
    private LocationClient locationClient;

    /**
     * The fix is requested in bd09ll coordinates with GPS allowed. A scan span of 0 asks for a
     * single fix rather than periodic updates.
     */
    private void startLocation(){
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // A null location loads nothing, so the page stays empty until a valid fix
                // arrives.
                if (location == null) {
                    return;
                }
                openReferUrl(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setAddrType("all");
        locationClient.setLocOption(option);
        locationClient.start();
    }

    private void openReferUrl(String latitude, String longitude){
        // If encoding fails, the raw address is used. The estate name is passed in without
        // encoding.
        String encodedAddress = customerAddress;
        try {
            //将详细地址地址进行url编码
            encodedAddress = URLEncoder.encode(customerAddress, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreferenceStore preferenceStore = PreferenceStore.get();
        String employeeId = preferenceStore.getString("userName", "");
        String version = AppUtils.getVersionName(MeasurereferenceActivity.this);
        String urlRefer = preferenceStore.getStringValue(ConfigKeys.urlLcck, "");

        String brand = preferenceStore.getString("userBrand", "");

        // The template's specifiers are filled in this order: employee, customer, address, estate,
        // brand, version, latitude, longitude. Surplus arguments are ignored, but a template with
        // more than eight specifiers throws `MissingFormatArgumentException`.
        String refer_url = String.format(urlRefer, employeeId, customerId, encodedAddress, estateName, brand, version, latitude,longitude);
        webView.loadUrl(refer_url);

        // A statistics event tagged with the customer id is recorded each time a URL is opened.
        StatService.onEvent(this, "lcRefer", customerId, 1);
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        header.setLeftText(getString(R.string.header_left_text));
        header.setRightText(getString(R.string.header_right_text));

        // Any type other than 1 opens the page immediately with empty coordinates.
        if (locateType == 1) {
            startLocation();
        } else {
            openReferUrl("", "");
        }

    }

    @Override
    protected void loadImageList(Bundle savedInstanceState) {
        super.loadImageList(savedInstanceState);
        if (savedInstanceState != null) {
            customerId = savedInstanceState.getString("cid");
            customerAddress = savedInstanceState.getString("caddr");
            estateName = savedInstanceState.getString("loupan");
            locateType = savedInstanceState.getInt("type", 1);
        } else {
            Intent intent = getIntent();
            customerId = intent.getStringExtra("cid");
            customerAddress = intent.getStringExtra("caddr");
            estateName = intent.getStringExtra("loupan");
            locateType = intent.getIntExtra("type", 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cid", customerId);
        outState.putString("caddr", customerAddress);
        outState.putString("loupan", estateName);
        outState.putInt("type", locateType);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The client exists only when locating was started, hence the null check.
        if (locationClient != null) {
            locationClient.stop();
        }
    }

}
