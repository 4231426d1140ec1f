/*
 * Every screen extends this class. onCreate registers the screen with the shared ActivityStack and
 * then runs four groups of empty hooks that subclasses override. onResume registers it again and
 * onDestroy unregisters it, so the stack's current activity follows whichever screen the user is
 * on. Most public helpers are aliases that delegate to a single implementation per kind (toast,
 * loading dialog, class-name launch, rationale dialog), so changing behaviour means changing only
 * that implementation.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.WatingDialog;

import permissions.dispatcher.PermissionRequest;

/**
 * Base of the app's screens. onCreate calls the template hooks in this order, each under every
 * name the screens use for it: saved state / arguments (Bundle), views (Bundle), data from the
 * launching intent (Intent), listeners. It also keeps ActivityStack up to date and holds the
 * toast, loading-dialog, start-by-class-name and permission-dialog helpers.
 */
public class BaseActivity extends AppCompatActivity {
    /** False on a screen where the back key should not just close it (see ActivityStack.handleBackPress). */
    public boolean useDefaultBehavior = true;
    /** Cleared by a screen that sets its own window style (CaptureActivity); nothing here reads it yet. */
    protected boolean useDefaultStyle = true;
    /**
     * Created on first use by showLoadingMessage and reused for the life of the screen; onDestroy
     * dismisses it.
     */
    private WatingDialog loadingDialog;

    /**
     * Each group of hooks can rely on the groups before it: the intent hooks may use views built
     * by the view hooks, and the listener hooks run last, when views and data are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed before any hook runs, so ActivityStack.getCurrentActivity already returns this
        // screen inside the hooks.
        ActivityStack.getInstance().push(this);
        restoreState(savedInstanceState);
        restoreArguments(savedInstanceState);
        readArguments(savedInstanceState);
        initArguments(savedInstanceState);
        initParams(savedInstanceState);
        onRestoreArgs(savedInstanceState);
        parseIntent(savedInstanceState);
        loadImageList(savedInstanceState);
        onLoadData(savedInstanceState);
        // Only the Bundle overload of initData runs here; the Intent overload runs later in the
        // intent group, so overriding one does not change when the other is called.
        initData(savedInstanceState);

        initViews(savedInstanceState);
        initView(savedInstanceState);
        onInitView(savedInstanceState);
        onCreateUi(savedInstanceState);

        // All eight intent hooks receive the same Intent object, so extras that one hook adds or
        // removes are seen by the hooks after it.
        Intent intent = getIntent();
        configureSizes(intent);
        setupHeader(intent);
        onPrepareData(intent);
        initData(intent);
        onIntentReceived(intent);
        loadData(intent);
        setupAdapter(intent);
        refreshProfile(intent);

        bindListeners();
        initListeners();
        initListener();
        setListeners();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // push removes the activity before appending it, so returning to an older screen moves it
        // to the end as the current one without adding a duplicate entry.
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the screen goes away, so it is not left attached to a
        // destroyed window; this does nothing if the dialog was never shown.
        hideLoading();
        // Removed before super.onDestroy, so a later getCurrentActivity or finishAll does not
        // return or finish this screen.
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    // Saved state and launch arguments.
    protected void restoreState(Bundle savedInstanceState) {}
    /**
     * Every hook defaults to doing nothing, so a screen overrides only the names it uses; hooks in
     * the same group receive the same argument and run at the same stage.
     */
    protected void restoreArguments(Bundle savedInstanceState) {}
    protected void readArguments(Bundle savedInstanceState) {}
    protected void initArguments(Bundle savedInstanceState) {}
    protected void initParams(Bundle savedInstanceState) {}
    protected void onRestoreArgs(Bundle savedInstanceState) {}
    protected void parseIntent(Bundle savedInstanceState) {}
    protected void loadImageList(Bundle savedInstanceState) {}
    protected void onLoadData(Bundle savedInstanceState) {}
    protected void initData(Bundle savedInstanceState) {}

    // Views.
    protected void initViews(Bundle savedInstanceState) {}
    protected void initView(Bundle savedInstanceState) {}
    protected void onInitView(Bundle savedInstanceState) {}
    protected void onCreateUi(Bundle savedInstanceState) {}

    // Data from the launching intent, once the views exist.
    protected void configureSizes(Intent intent) {}
    protected void setupHeader(Intent intent) {}
    protected void onPrepareData(Intent intent) {}
    protected void initData(Intent intent) {}
    protected void onIntentReceived(Intent intent) {}
    protected void loadData(Intent intent) {}
    protected void setupAdapter(Intent intent) {}
    protected void refreshProfile(Intent intent) {}

    // Listeners.
    protected void bindListeners() {}
    protected void initListeners() {}
    protected void initListener() {}
    protected void setListeners() {}
    protected void initEvents() {}

    // Toasts.
    public void showToast(String message, int duration) {
        // Every toast variant below ends here; the int variants first turn the resource id into
        // text with getString.
        Toast.makeText(this, message, duration).show();
    }
    public void showToast(String message) { showToast(message, Toast.LENGTH_SHORT); }
    public void showToast(int resId, int duration) { showToast(getString(resId), duration); }
    public void showToast(int resId) { showToast(getString(resId)); }
    public void showToastRes(int resId) { showToast(resId); }
    public void showHint(int resId) { showToast(resId); }
    public void showShortToast(String message) { showToast(message); }
    public void showShortToastResource(int resId) { showToast(resId); }
    public void showTip(String message) { showToast(message); }
    public void showMessage(String message) { showToast(message); }
    public void showMessage(String message, int duration) { showToast(message, duration); }
    public void showMessage(int resId) { showToast(resId); }
    /**
     * Only shows the message; it does not request the permission again.
     */
    public void permissionDenied(int resId) { showToast(resId); }
    public void toast(String message) { showToast(message); }

    // The loading dialog.
    public void showLoadingMessage(String message) {
        // One dialog per screen; later calls reuse it.
        if (loadingDialog == null) {
            loadingDialog = new WatingDialog(this);
        }
        // A null message keeps the last text, so showLoadingMessage("Uploading") followed by
        // showLoading() still shows "Uploading".
        if (message != null) {
            loadingDialog.setMessage(message);
        }
        // Not shown on a finishing screen, and not shown twice when it is already open.
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }
    public void showLoading() { showLoadingMessage(null); }
    public void showLoadingDialog() { showLoading(); }
    public void showProgressDialog() { showLoading(); }
    public void showProgress() { showLoading(); }
    public void hideLoading() {
        // Does nothing when the dialog was never created or is already hidden, so it can be called
        // at any time.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    public void dismissLoading() { hideLoading(); }
    public void dismissLoadingDialog() { hideLoading(); }
    public void dismissProgressDialog() { hideLoading(); }
    public void hideProgress() { hideLoading(); }
    public void dismissProgress() { hideLoading(); }

    // Starting a screen by its class name; an unknown name starts nothing.
    public void launchActivityForResult(String className, Intent intent, int requestCode) {
        try {
            // className must be a fully qualified class name; setClass overwrites any component
            // already set on the caller's intent.
            intent.setClass(this, Class.forName(className));
        } catch (ClassNotFoundException e) {
            // An unknown name is dropped silently: nothing is started and the caller is not told.
            return;
        }
        // A negative code means no result is wanted: launchActivity passes -1 and gets
        // startActivity, while a code of 0 or more, such as 0, goes through
        // startActivityForResult.
        if (requestCode < 0) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }
    /**
     * Every alias below delegates here or to launchActivityForResult; the variants without an
     * intent use a new, empty Intent.
     */
    public void launchActivity(String className, Intent intent) { launchActivityForResult(className, intent, -1); }
    public void openActivity(String className, Intent intent) { launchActivity(className, intent); }
    public void openActivity(String className) { launchActivity(className, new Intent()); }
    public void openActivityForResult(String className, Intent intent, int requestCode) { launchActivityForResult(className, intent, requestCode); }
    public void startActivityByName(String className, Intent intent) { launchActivity(className, intent); }
    public void startActivityByNameForResult(String className, Intent intent, int requestCode) { launchActivityForResult(className, intent, requestCode); }
    public void startActivityByNameForResult(String className, int requestCode) { launchActivityForResult(className, new Intent(), requestCode); }
    public void startActivityByClassName(String className, Intent intent) { launchActivity(className, intent); }
    public void startActivityByClassName(String className, Intent intent, int requestCode) { launchActivityForResult(className, intent, requestCode); }
    public void navigateTo(String className, Intent intent) { launchActivity(className, intent); }
    public void navigateTo(String className, Intent intent, int requestCode) { launchActivityForResult(className, intent, requestCode); }
    public void startActivityForResultByName(String className, Intent intent, int requestCode) { launchActivityForResult(className, intent, requestCode); }

    // Permission dialogs.
    /** Explains why a permission is needed; OK asks for it, Cancel gives up. */
    public void showRationale(int messageId, final PermissionRequest request) {
        // Because the dialog cannot be cancelled, the user must press one of the two buttons, so
        // the request always ends in either proceed or cancel.
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, (dialog, which) -> request.proceed())
                .setNegativeButton(R.string.cancel, (dialog, which) -> request.cancel())
                .show();
    }
    /**
     * Aliases of showRationale.
     */
    public void showRationaleDialog(int messageId, PermissionRequest request) { showRationale(messageId, request); }
    public void showRationaleForPermision(int messageId, PermissionRequest request) { showRationale(messageId, request); }
    public void showConfirmDialog(int messageId, PermissionRequest request) { showRationale(messageId, request); }

    /** After "never ask again": offers to open this app's page in the system settings. */
    public void showPermissionSettingDialog(int messageId) {
        // Uri.fromParts builds a package: URI for this app, which the application-details settings
        // action needs to open this app's page; Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.confirm, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
