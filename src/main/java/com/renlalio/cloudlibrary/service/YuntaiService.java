package com.renlalio.cloudlibrary.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renlalio.cloudlibrary.presenter.CloudDevicePresenter;
import com.renlalio.cloudlibrary.presenter.LibraryPresenter;

/**
 * Receives device details through intents and hands them to the presenter behind the binder.
 */
public class YuntaiService extends ALongRunningService {
    private YuntaiBinder binder = new YuntaiBinder();

    @Override
    protected void handleIntent(Intent intent) {
        String mac = intent.getStringExtra("mMac");
        String ip = intent.getStringExtra("mIp");
        String taskId = intent.getStringExtra("mTaskId");
        String token = intent.getStringExtra("mToken");
        // A non-empty ip takes precedence and is shown as an error, so the mac warning is skipped.
        // Neither is shown while a check runs.
        if (!TextUtils.isEmpty(ip)) {
            if (!binder.isChecking()) {
                binder.showError(ip);
            }
        } else if (!TextUtils.isEmpty(mac) && !binder.isChecking()) {
            binder.showWarning(mac);
        }
        // Submitting needs mac, token and task id all non-empty, and is skipped once cancelled. It
        // runs regardless of the messages above.
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(taskId)) {
            if (!binder.isCancelled()) {
                binder.submitForm(mac, token, taskId);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class YuntaiBinder extends Binder implements LibraryPresenter {
        /**
         * One presenter per service instance; every binder method delegates to it.
         */
        private CloudDevicePresenter presenter = new CloudDevicePresenter();

        @Override
        public void onStart() {
            presenter.onStart();
        }

        @Override
        public void showMessage(String message) {
            presenter.showMessage(message);
        }

        @Override
        public void showWarning(String message) {
            presenter.showWarning(message);
        }

        @Override
        public void showError(String message) {
            presenter.showError(message);
        }

        @Override
        public void showNotice(String message) {
            presenter.showNotice(message);
        }

        @Override
        public boolean isChecking() {
            return presenter.isChecking();
        }

        @Override
        public boolean isCancelled() {
            return presenter.isCancelled();
        }

        @Override
        public void bindListener(CloudDevicePresenter.PresenterView callback) {
            presenter.bindListener(callback);
        }

        @Override
        public void cancel() {
            presenter.cancel();
        }

        @Override
        public void submitForm(String mac, String token, String taskId) {
            presenter.submitForm(mac, token, taskId);
        }
    }
}
