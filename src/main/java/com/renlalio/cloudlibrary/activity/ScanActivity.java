/*
 * Shows a live QR scanner and returns the first decoded text to the caller as the QRcode extra
 * with RESULT_OK, after a 200 ms vibration. The camera is started and spotting begins in onStart
 * and the camera is stopped in onStop, so scanning runs only while the screen is visible; the
 * scanner view is released in onDestroy.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.renlalio.cloudlibrary.R;

/**
 *扫描二维码
 */
public class ScanActivity extends BaseActivity implements QRCodeView.Delegate {
    private static final String TAG = "ScanActivity";
    private ZXingView qrView;

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200l);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        vibrate();

        Intent intent=new Intent();
        intent.putExtra("QRcode",result);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * When the scene is dark, appends a newline plus the dark-scene tip, but only once. When it is
     * light again, cuts the tip text at the first occurrence of that tip, dropping it and anything
     * after it.
     */
    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        String tipText = qrView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n" + getString(R.string.scan_dark_tip);
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                qrView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                qrView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "onScanQRCodeOpenCameraError");
    }


    @Override
    protected void onStart() {
        super.onStart();
        qrView.startCamera();
        qrView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        qrView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        qrView.onDestroy();
        super.onDestroy();
    }
    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scan);
        qrView = (ZXingView) findViewById(R.id.zxing_view);
        // The delegate must be set so that scan results and brightness changes reach this
        // activity.
        qrView.setDelegate(this);

    }
}
