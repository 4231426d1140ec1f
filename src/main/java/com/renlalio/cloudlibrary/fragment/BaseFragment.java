/*
 * Supplies shared lifecycle hooks, activity launching and message helpers for fragments. onCreate
 * asks for the instance to be retained, and onActivityCreated then runs bindListeners before
 * loadData, so a subclass overriding both can register listeners before its first data load.
 * launchActivity and launchActivityForResult resolve the target class from a fully qualified name
 * by reflection, and log a StatService event under that name before attempting the launch. Toast
 * helpers send every resource or string message through showToast, which skips the toast while no
 * activity is attached.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;

import permissions.dispatcher.PermissionRequest;

public class BaseFragment extends Fragment {
    protected void bindListeners() {
        // do nothing
    }

    protected void loadData() {
        // do nothing
    }

    public void openActivity(String name) {
        Intent intent = new Intent();
        launchActivity(name, intent);
    }

    public void openActivityForResult(String name, int requestCode) {
        Intent intent = new Intent();
        launchActivityForResult(name, intent, requestCode);
    }

    /**
     * The StatService event is logged before the class lookup, so it is recorded even when the
     * name does not resolve. A ClassNotFoundException is swallowed, and nothing starts in that
     * case.
     */
    public void launchActivity(String name, Intent intent) {
        StatService.onEvent(getActivity(), name, "");
        try {
            Class c = Class.forName(name);
            intent.setClass(getActivity(), c);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * The result reaches this fragment's onActivityResult under requestCode. An unresolvable name
     * is ignored silently, as in launchActivity.
     */
    public void launchActivityForResult(String name, Intent intent, int requestCode) {
        StatService.onEvent(getActivity(), name, "");
        try {
            Class c = Class.forName(name);
            intent.setClass(getActivity(), c);
            startActivityForResult(intent, requestCode);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Confirm calls request.proceed and cancel calls request.cancel.
     */
    protected void showConfirmDialog(@StringRes int messageId, final PermissionRequest request) {
        // Because setCancelable(false) is set, back presses and outside touches cannot close the
        // dialog, so one of the two buttons always settles the permission request.
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(messageId)
                .show();
    }

    protected void showShortToastResource(int resouceId) {
        showToastResource(resouceId, Toast.LENGTH_SHORT);
    }

    protected void showToastResource(int resouceId, int duration) {
        showToast(getString(resouceId), duration);
    }

    protected void showShortToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    protected void showToast(String message, int duration) {
        // Without this check a message arriving after the fragment has detached would give Toast a
        // null context.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, duration).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindListeners runs before loadData, so any listener a subclass registers is already
        // present when the first data is loaded.
        bindListeners();
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across a configuration change, and
        // onActivityCreated still runs again for the new activity.
        setRetainInstance(true);
    }
}
