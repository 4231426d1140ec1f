/*
 * Keeps one CloudDevicePresenter behind a binder and drives it both from incoming intents and from
 * bound clients. handleIntent reads mac, ip, task id and token extras and uses them to connect the
 * device, either directly by ip or through an ip lookup by mac, and to open the task channel.
 * Because onBind returns the same binder each time, intents and every bound client act on one
 * presenter and share its connection state.
 */
package com.renlalio.cloudlibrary.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renlalio.cloudlibrary.presenter.CloudDevicePresenter;
import com.renlalio.cloudlibrary.presenter.LibraryPresenter;

public class YuntaiService extends ALongRunningService {
    /**
     * Created with the service, so a single presenter serves every intent and bind for the
     * service's lifetime.
     */
    private YuntaiBinder binder = new YuntaiBinder();

    @Override
    protected void handleIntent(Intent intent) {
        // getStringExtra yields null for an absent extra, which TextUtils.isEmpty treats as empty,
        // so a missing value just skips the step that needs it.
        String mac = intent.getStringExtra("mMac");
        String ip = intent.getStringExtra("mIp");
        String taskId = intent.getStringExtra("mTaskId");
        String token = intent.getStringExtra("mToken");
        // A non-empty ip takes precedence and is connected to directly, so the ip lookup by mac is
        // skipped. Neither runs while the device is already connected.
        if (!TextUtils.isEmpty(ip)) {
            if (!binder.isDeviceConnected()) {
                binder.connectDevice(ip);
            }
        } else if (!TextUtils.isEmpty(mac) && !binder.isDeviceConnected()) {
            binder.requestIp(mac);
        }
        // Connecting the task channel needs mac, token and task id all non-empty, and is skipped
        // while it is already connected. It runs regardless of the device connection above.
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(taskId)) {
            if (!binder.isTaskChannelConnected()) {
                binder.connectTaskChannel(mac, token, taskId);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Every LibraryPresenter method forwards unchanged to the single presenter this binder
     * creates, so the binder adds no state or checks of its own.
     */
    public class YuntaiBinder extends Binder implements LibraryPresenter {
        private CloudDevicePresenter presenter = new CloudDevicePresenter();

        @Override
        public void release() {
            presenter.release();
        }

        @Override
        public void sendDeviceCommand(String command) {
            presenter.sendDeviceCommand(command);
        }

        @Override
        public void requestIp(String mac) {
            presenter.requestIp(mac);
        }

        @Override
        public void connectDevice(String ip) {
            presenter.connectDevice(ip);
        }

        @Override
        public void uploadHandDrawing(String filepath) {
            presenter.uploadHandDrawing(filepath);
        }

        @Override
        public boolean isDeviceConnected() {
            return presenter.isDeviceConnected();
        }

        @Override
        public boolean isTaskChannelConnected() {
            return presenter.isTaskChannelConnected();
        }

        @Override
        public void bindListener(CloudDevicePresenter.PresenterView callback) {
            presenter.bindListener(callback);
        }

        @Override
        public void startMeasuring() {
            presenter.startMeasuring();
        }

        @Override
        public void connectTaskChannel(String mac, String token, String taskId) {
            presenter.connectTaskChannel(mac, token, taskId);
        }
    }
}
