/*
 * Drives a photo editor screen for a room's pictures. It lets the user place labels, draw
 * graffiti, tune gain, contrast and brightness, delete photos, and feed Bluetooth distance-meter
 * readings into the current input. Each toolbar button shows one panel through showOnlyPanelView
 * and sets a matching ModifyPhotoView mode: 0 for main, 1 for labels, 2 for graffiti and 3 for
 * brightness. onKeyDown uses that mode to decide what the back key does. Bluetooth flows from
 * onResume through startBluetoothScan and the permission callbacks into
 * BluetoothConnectionHelper.startConnect. Readings come back through the handler field, and
 * onPause stops scanning. initData reads roomName, filePath, cid, roomId and temp, which
 * parseIntent fills from the saved state or the launching Intent.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnectionHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothManager2;
import com.renlalio.cloudlibrary.customview.YfSwitchButton;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ModifyPhotoActivity extends BaseActivity implements ModifyPhotoView.Callback {
    private YfHeader header;
    private ModifyPhotoView photoView;
    /**
     * mainPanel, adjustPanel, tuyaPanel, brightPanel and overlayLayout are switched by
     * showOnlyPanelView so that one shows at a time. onSelectionChanged and doneButton toggle
     * mainPanel and adjustPanel directly.
     */
    private LinearLayout mainPanel, adjustPanel,tuyaPanel,brightPanel;

    private ImageView markButton, tuyaButton,brightButton,deleteButton,doneButton,cancelButton;
    private ImageView cropButton,confirmButton,helpButton;
    private ImageView thinStrokeButton, thickStrokeButton;
    private ImageView redColorButton, blueColorButton, greenColorButton, yellowColorButton, orangeColorButton;
    private ImageView  undoTuyaButton, confirmTuyaButton, revertButton, modeOneButton, modeTwoButton, modeZeroButton;
    private SeekBar gainSeekBar,brightnessSeekBar,contrastSeekBar;
    private ImageView resetButton;

    private RelativeLayout overlayLayout;
    /**
     * Collects the full paths of photos removed in this screen. It is returned to the caller only
     * when the last single image is removed and the activity finishes.
     */
    private ArrayList<String> deletedPaths = new ArrayList<>();//删除的图片路径列表

    /**
     * onActivityResult treats a result with this code as the answer to enabling Bluetooth. Cancel
     * turns scanning off, and OK turns it back on and asks for location permission.
     */
    private final int modeRequestCode = 1;
    private String filePath, cid, roomId, roomName;
    /**
     * Passed with cid to RoomListStore and LocalPaths.toRelativePath, and saved under the key
     * "isTemp".
     */
    private boolean temp;
    /**
     * Set to false when the user cancels the request for modeRequestCode. While false, onResume
     * and MSG_DISCONNECTED no longer start a Bluetooth scan.
     */
    private boolean bluetoothEnabled = true;
    /**
     * Set true when any result for request 2004 is a denial. While true, onResume scans only if
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are both granted by then.
     */
    private boolean bluetoothPermissionDenied = false;
    /**
     * Offset added to each colour channel. The brightness slider sets it to progress minus 87, so
     * progress 87 gives 0.
     */
    private int brightness = 0; //亮度
    /**
     * Set from the contrast slider as (progress + 64) / 128, so progress 64 gives 1.0 and progress
     * 0 gives 0.5.
     */
    private float contrast = 1.0f; //对比度
    /**
     * Set from the gain slider as progress / 100. It is multiplied with contrast, so gain 1.5 and
     * contrast 1.0 scale each channel by 1.5.
     */
    private float gain = 1.0f;

    /**
     * Rebuilds the bitmap paint's colour filter from the current gain, contrast and brightness.
     * Each slider change calls this, so the filter always reflects the values together rather than
     * stacking on the last one.
     */
    private void applyColorMatrix() {
        // A fresh matrix is built on every call, so the result depends only on the three fields
        // and never on earlier filters.
        ColorMatrix colorMatrix = new ColorMatrix();
        float contrastScaled = contrast * gain;
        int brightnessAdjusted = brightness;
        // Row-major 4x5 matrix: each colour channel becomes channel * contrast * gain + brightness,
        // and alpha passes through. With contrast 1.5, gain 1.0 and brightness 10, a red value of
        // 100 becomes 160. ColorMatrix clamps results to 0..255.
        ColorMatrix contrastMatrix = new ColorMatrix(new float[]{
                contrastScaled,0,0,0, brightnessAdjusted, //red
                0, contrastScaled,0,0, brightnessAdjusted,//green
                0, 0, contrastScaled,0, brightnessAdjusted, //blue
                0, 0, 0, 1, 0 // alpha
        });
        colorMatrix.set(contrastMatrix);
        // The new filter replaces any filter already on the view's bitmap paint. invalidate then
        // schedules a redraw that uses it.
        photoView.getBitPaint().setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        photoView.markDirty();
        photoView.invalidate();
    }

    /**
     * Despite the method name, this asks the server to delete the current photo. It sends a GET to
     * the urlDeleteResrc address with a query built from the urlDeleteResrcPar template, and
     * removes the photo locally only when the reply's retcode is SUCCESS.
     */
    private void uploadPhoto() {
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        String path = photoView.getCurrentFilePath();
        // Takes the text after the last slash, so "/a/b/img1.jpg" gives "img1.jpg". A path with no
        // slash gives lastIndexOf -1, then index 0, so the whole path is used.
        String imageFileName = path.substring(path.lastIndexOf("/") + 1, path.length());
        // The format template comes from preferences. It is filled in order with the user name,
        // cid, roomId and the file name.
        String s = String.format(PreferenceStore.get().getStringValue(ConfigKeys.urlDeleteResrcPar, ""),
                PreferenceStore.get().getStringValue("userName", ""), cid, roomId, imageFileName);
        params.put("s", s);

        // The query string s is attached to the URL after a "?".
        client.get(String.valueOf(PreferenceStore.get().getString(ConfigKeys.urlDeleteResrc, "") + "?" + s), new StringMessageHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The progress dialog is shown in onStart and dismissed in onFinish, so it covers
                // the request whatever its outcome.
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    // The reply is XML. It is converted to JSON and the code is read from
                    // mobileapi.retcode.
                    JSONObject object = XmlUtil.xml2JSON(response);
                    if (object != null) {
                        String result = object.getJSONObject("mobileapi").getString("retcode");
                        if ("SUCCESS".equals(result)) {
                            // The photo is removed only on SUCCESS. Any other code, a null
                            // conversion or a missing key, which throws JSONException, shows
                            // delete_failed and leaves the photo in place.
                            removeCurrentPhoto();
                            showToast(R.string.delete_success);
                        } else {
                            showToast(R.string.delete_failed);
                        }
                    } else {
                        showToast(R.string.delete_failed);
                    }
                } catch (JSONException e) {
                    showToast(R.string.delete_failed);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // Network or HTTP failures show request_failed instead of delete_failed.
                Toast.makeText(ModifyPhotoActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Records the current photo in RoomListStore through its path relative to cid and temp, and
     * adds the full path to deletedPaths. It then either removes the photo from the view or, for
     * the only image, finishes with a result.
     */
    private void removeCurrentPhoto() {
        RoomListStore helper = new RoomListStore(cid, temp);
        if (photoView == null) return;
        helper.markResourceUploaded(LocalPaths.toRelativePath(photoView.getCurrentFilePath(), cid, temp));
        deletedPaths.add(photoView.getCurrentFilePath());
        if (photoView.isSingleImage()) {
            setResult(6);
            Intent data = new Intent();
            data.putExtra("DEL",true);
            data.putStringArrayListExtra("deletePhotos", deletedPaths);
            // This call replaces the result code set just above, so the caller receives RESULT_OK
            // with DEL set to true and the deletePhotos list.
            setResult(RESULT_OK, data);
            finish();
        } else {
            // With several images, the view drops the current one and the activity stays open.
            photoView.removeCurrentImage();
        }
    }

    private void startBluetoothScan() {
        // API 31 and above need the runtime permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT. If
        // either is missing, both are requested under code 2004, and onRequestPermissionsResult
        // starts the connection after a full grant.
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2004);
            } else {
                // Readings and disconnect notices come back as messages to the handler field.
                BluetoothConnectionHelper.startConnect(handler, 1);
            }

        } else {
            // Older versions go through LocationPermissionHelper instead. Once location is
            // granted, startLocationScan starts the connection.
            LocationPermissionHelper.requestLocationPermission(this);
        }
    }

    /**
     * Forwards the flag to saveRoomAndImage. The back key and header back pass true, while the
     * cancel and reset buttons pass false.
     */
    private void setEditMode(boolean dirty) {
        photoView.saveRoomAndImage(dirty);
    }

    /**
     * Shows the given panel and hides every other panel among the five, so switching never leaves
     * two toolbars visible.
     */
    private void showOnlyPanelView(View panelView) {
        panelView.setVisibility(View.VISIBLE);
        if (mainPanel != panelView) mainPanel.setVisibility(View.GONE);
        if (adjustPanel != panelView) adjustPanel.setVisibility(View.GONE);
        if (tuyaPanel != panelView) {
            tuyaPanel.setVisibility(View.GONE);
        } else {
            // 显示当前图涂面板时，隐藏撤消按钮
            undoTuyaButton.setVisibility(View.VISIBLE);
            revertButton.setVisibility(View.GONE);
        }
        if (brightPanel != panelView) brightPanel.setVisibility(View.GONE);
        if (overlayLayout != panelView) overlayLayout.setVisibility(View.GONE);
    }

    /**
     * Shows a full-width dialog anchored to the bottom with a cancel and a confirm button. Confirm
     * dismisses the dialog and then runs listener. marginLeft is used as the left drawable
     * resource id, and callers pass R.drawable values.
     */
    private void showActionDialogView(final View.OnClickListener listener, String  confirmAction,int marginLeft){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View optionView = LayoutInflater.from(this).inflate(R.layout.dialog_photo_action, null);
        ImageButton cancelButton = (ImageButton) optionView.findViewById(R.id.btn_dialog_cancel);
        ImageButton confirmButton = (ImageButton) optionView.findViewById(R.id.btn_dialog_confirm);
        TextView confirmText = (TextView) optionView.findViewById(R.id.tv_dialog_action);
        confirmText.setText(confirmAction);
        confirmText.setCompoundDrawablesWithIntrinsicBounds(marginLeft, 0, 0, 0);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the action runs, so an action that finishes the
                // activity does not leave it showing.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                listener.onClick(v);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.bottom_dialog_animation);
        // setContentView comes after show so that the custom layout replaces the dialog's default
        // content.
        alertDialog.show();
        alertDialog.setContentView(optionView);
    }

    /**
     * Shows a centred help dialog with an OK button and two switches. Each toggle is written to
     * PreferenceStore at once. SHOW_HELPDLG_INDIM is the flag initData checks to open this dialog
     * automatically, and both keys default to true.
     */
    private void showHelpDialogView() {
        // Logs a photohelp statistics event tagged with cid each time the dialog opens.
        StatService.onEvent(this, "photohelp", cid, 1);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View helpView = LayoutInflater.from(this).inflate(R.layout.dialog_photo_help, null);
        Button okButton = (Button) helpView.findViewById(R.id.btn_help_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        YfSwitchButton continuousSwitch = (YfSwitchButton) helpView.findViewById(R.id.switch_continuous_label);
        final PreferenceStore ps = PreferenceStore.get();
        continuousSwitch.setChecked(ps.getBoolean("CONTINUOUS_LABEL_MODE", true));
        continuousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change stores the switch's new state under CONTINUOUS_LABEL_MODE.
                if (isChecked) {
                    ps.putBoolean("CONTINUOUS_LABEL_MODE", true);
                } else {
                    ps.putBoolean("CONTINUOUS_LABEL_MODE", false);
                }
            }
        });

        YfSwitchButton showDialogSwitch = (YfSwitchButton) helpView.findViewById(R.id.switch_show_help);
        showDialogSwitch.setChecked(ps.getBoolean("SHOW_HELPDLG_INDIM", true));
        showDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning this off stops initData from opening the dialog on later visits. The
                // header's right button still opens it.
                if (isChecked) {
                    ps.putBoolean("SHOW_HELPDLG_INDIM", true);
                } else {
                    ps.putBoolean("SHOW_HELPDLG_INDIM", false);
                }
            }
        });

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.center_dialog_animation);
        alertDialog.show();
        alertDialog.setContentView(helpView);
    }

    /**
     * Deselects all five colour buttons, then selects the one whose id matches and sets the
     * graffiti paint colour. An id that matches none leaves every button deselected and the paint
     * colour unchanged.
     */
    private void selectPenColorById(int colorId) {
        redColorButton.setSelected(false);
        blueColorButton.setSelected(false);
        yellowColorButton.setSelected(false);
        orangeColorButton.setSelected(false);
        greenColorButton.setSelected(false);
        if( colorId == redColorButton.getId()) {
            redColorButton.setSelected(true);
            photoView.getTuPaint().setColor(Color.RED);
        } else if(colorId == greenColorButton.getId()) {
            greenColorButton.setSelected(true);
            photoView.getTuPaint().setColor(Color.GREEN);
        } else if(colorId == blueColorButton.getId()) {
            blueColorButton.setSelected(true);
            photoView.getTuPaint().setColor(Color.BLUE);
        } else if(colorId == yellowColorButton.getId()) {
            yellowColorButton.setSelected(true);
            photoView.getTuPaint().setColor(Color.YELLOW);
        } else if(colorId == orangeColorButton.getId()) {
            orangeColorButton.setSelected(true);
            // Orange is built as opaque RGB 255, 165, 0.
            photoView.getTuPaint().setColor(Color.argb(255, 255, 165, 0));
        }
    }

    /**
     * The argument is a view id despite its name. The thin button sets a stroke width of 2 and the
     * thick button 6. Any other id deselects both and leaves the width as it was.
     */
    private void selectStrokeWidthById(int width) {
        thinStrokeButton.setSelected(false);
        thickStrokeButton.setSelected(false);
        if( width ==R.id.btn_stroke_thin) {
            thinStrokeButton.setSelected(true);
            photoView.getTuPaint().setStrokeWidth(2);
        } else if(width == R.id.btn_stroke_thick ) {
            thickStrokeButton.setSelected(true);
            photoView.getTuPaint().setStrokeWidth(6);
        }
    }

    // ModifyPhotoView.Callback Implements
    @Override
    public void onDirty() {
        // Moves the brightness slider back to its neutral 87. If the progress was different, the
        // listener fires, brightness becomes 0 and the filter is rebuilt with the current gain and
        // contrast.
        brightnessSeekBar.setProgress(87);
    }

    @Override
    public void onPageChanged(int index, int totalNum) {
        // Builds a title such as "Kitchen(2/5)" from roomName and the index and total the view
        // reports, passing the index through unchanged.
        StringBuffer titleBuilder = new StringBuffer().append(roomName).append("(").append(index).append("/")
                .append(totalNum).append(")");
        header.setTitle(titleBuilder.toString());
    }

    @Override
    public void onClear() {
        // Also reached from the back key in brightness mode. It returns to the main toolbar and
        // mode 0 without touching the colour filter.
        showOnlyPanelView(mainPanel);
        photoView.setViewMode(0);

    }

    @Override
    public void onSelectionChanged(int selectionCount) {
        // A count of zero or less shows the main toolbar. Any selection swaps in the adjust panel
        // and makes confirmButton visible, while the other panels stay as they are.
        if (selectionCount <= 0) {
            mainPanel.setVisibility(View.VISIBLE);
            adjustPanel.setVisibility(View.GONE);
        } else {
            adjustPanel.setVisibility(View.VISIBLE);
            mainPanel.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUndoStateChanged(boolean allowUndo) {
        // When strokes can be undone, revertButton replaces the clear button, and without strokes
        // the clear button returns.
        if (allowUndo) {
            revertButton.setVisibility(View.VISIBLE);
            undoTuyaButton.setVisibility(View.GONE);
        } else {
            undoTuyaButton.setVisibility(View.VISIBLE);
            revertButton.setVisibility(View.GONE);
        }
    }

    // End ModifyPhotoView.Callback Implements
    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
		// The plain room name is the title until the view first reports a page through
		// onPageChanged.
		header.setTitle(roomName);
        // The image list is always taken from the launching Intent, even when the other fields
        // were restored from saved state.
        List<String> paths = (List<String>) getIntent().getSerializableExtra("paths");
        photoView.setImages(paths, filePath,roomId, cid, temp);
        photoView.setViewMode(0);
        photoView.setCallback(this);
        // Default selections are the thick stroke and graffiti mode 0. No colour is selected yet,
        // so the graffiti button's handler falls back to yellow on first use.
        thickStrokeButton.setSelected(true);
        modeZeroButton.setSelected(true);
        // helpButton is shown only when the Bluetooth feature is enabled in settings. Its click
        // sends a status request to the meter.
        if (SettingsHelper.isBluetoothFeatureEnabled(this)) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }

        // Opens help automatically unless the user has turned off the help switch.
        if (PreferenceStore.get().getBoolean("SHOW_HELPDLG_INDIM", true)) {
            showHelpDialogView();
        }
    }

    @Override
    protected void initView(android.os.Bundle savedInstanceState) {
        setContentView(R.layout.activity_modify_photo);
        header = (YfHeader) findViewById(R.id.header);
        photoView = (ModifyPhotoView) findViewById(R.id.modify_photo_view);
        
        mainPanel = (LinearLayout) findViewById(R.id.main_panel);
        adjustPanel = (LinearLayout) findViewById(R.id.adjust_panel);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay_layout);
        tuyaPanel = (LinearLayout) findViewById(R.id.tuya_panel);
        brightPanel = (LinearLayout) findViewById(R.id.bright_panel);


        markButton = (ImageView) findViewById(R.id.btn_mark);
        tuyaButton = (ImageView) findViewById(R.id.btn_tuya);
        brightButton = (ImageView) findViewById(R.id.btn_bright);
        deleteButton = (ImageView) findViewById(R.id.btn_delete);
        cropButton = (ImageView) findViewById(R.id.btn_crop);
        confirmButton = (ImageView) findViewById(R.id.btn_confirm);

        helpButton = (ImageView) findViewById(R.id.btn_help);
        doneButton = (ImageView) findViewById(R.id.btn_done);
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);

        thinStrokeButton = (ImageView) findViewById(R.id.btn_stroke_thin);
        thickStrokeButton = (ImageView) findViewById(R.id.btn_stroke_thick);

        undoTuyaButton = (ImageView) findViewById(R.id.btn_undo_tuya);
        confirmTuyaButton = (ImageView) findViewById(R.id.btn_confirm_tuya);
        revertButton = (ImageView) findViewById(R.id.btn_revert);

        redColorButton = (ImageView) findViewById(R.id.btn_color_red);
        blueColorButton = (ImageView) findViewById(R.id.btn_color_blue);
        yellowColorButton = (ImageView) findViewById(R.id.btn_color_yellow);
        greenColorButton = (ImageView) findViewById(R.id.btn_color_green);
        orangeColorButton= (ImageView) findViewById(R.id.btn_color_orange);

        modeOneButton = (ImageView)findViewById(R.id.btn_tuya_mode_one);
        modeTwoButton = (ImageView)findViewById(R.id.btn_tuya_mode_two);
        modeZeroButton = (ImageView)findViewById(R.id.btn_tuya_mode_zero);
        
        gainSeekBar = (SeekBar) findViewById(R.id.seekbar_gain);

        brightnessSeekBar = (SeekBar)findViewById(R.id.seekbar_brightness);
        // Progress 87 is the neutral point, because the brightness listener subtracts 87 to get
        // the offset.
        brightnessSeekBar.setProgress(87);
        contrastSeekBar = (SeekBar)findViewById(R.id.seekbar_contrast);

        resetButton = (ImageView)findViewById(R.id.btn_reset);


    }

    /**
     * PermissionsDispatcher calls this once location permission is granted, and it starts the
     * meter connection with the same handler as the API 31 path.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void startLocationScan() {
        BluetoothConnectionHelper.startConnect(handler, 1);
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationRationale(PermissionRequest request) {
        showRationale(R.string.location_permission_rationale, request);
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionDenied() {
        // On API 31 and above, the Bluetooth message is shown instead of the location one.
        if (Build.VERSION.SDK_INT >= 31) {
            Toast.makeText(this, R.string.bluetooth_permission_denied, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationNeverAskAgain() {
        showToast(R.string.location_permission_never_ask);
    }

    @Override
    protected void parseIntent(android.os.Bundle savedInstanceState) {
        super.parseIntent(savedInstanceState);
        // A saved bundle takes priority over the Intent. The keys match those written in
        // onSaveInstanceState, so a recreated activity reopens the same room.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
            cid = savedInstanceState.getString("cid");
            temp = savedInstanceState.getBoolean("isTemp", false);
            roomId = savedInstanceState.getString("roomId");
            roomName = savedInstanceState.getString("roomName");

        } else {			Intent intent = getIntent();
            filePath = intent.getStringExtra("filePath");
            cid = intent.getStringExtra("cid");
            temp = intent.getBooleanExtra("isTemp",false);
            roomId = intent.getStringExtra("roomId");
            roomName = intent.getStringExtra("roomName");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == modeRequestCode) {
            // On cancel, scanning is turned off and the helper is reset. A non-cancelable dialog
            // then tells the user Bluetooth stays off until onActivityResult later receives
            // RESULT_OK.
            if (resultCode == RESULT_CANCELED) {
                bluetoothEnabled = false;
                BluetoothConnectionHelper.reset();
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.bluetooth_disabled_title))
                        .setMessage(getString(R.string.bluetooth_disabled_message))
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else if (resultCode == RESULT_OK) {
                // Re-enables scanning and asks for location permission, which leads to
                // startLocationScan when granted.
                bluetoothEnabled = true;
                LocationPermissionHelper.requestLocationPermission(this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After any configuration change handled here, the view is asked to show its input method
        // again.
        photoView.showInputMethod(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key depends on the view mode. Each edit mode returns to the main toolbar and
        // consumes the key, and only in mode 0 does the activity close after any dirty edits are
        // saved.
        int mode = photoView.getMode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode == 3) { // 亮度
                onClear();
                return true;
            } else if (mode == 2) { // 涂印
                // Leaving graffiti mode goes through the same handler as the confirm button.
                confirmTuyaButton.performClick();
                return true;
            } else if (mode == 1) { // 编辑标注
                // With a label selected, back acts as Done and clears the selection. Otherwise it
                // acts as Cancel and saves with false.
                if (photoView.hasSelection()) {
                    doneButton.performClick();
                } else {
                    cancelButton.performClick();
                }
                return true;
            } else {
                if (photoView.isDirty()) {
                    // Dirty edits are saved with true before the default handling closes the
                    // screen.
                    setEditMode(true);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Scanning stops and the handler is detached, so no readings arrive while paused. onResume
        // starts scanning again.
        BluetoothConnectionHelper.stopScanning();
        BluetoothConnectionHelper.clearHandler();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is first passed to LocationPermissionHelper. Only request code 2004 is
        // handled here.
        LocationPermissionHelper.handleLocationPermissionResult(this, requestCode, grantResults);
        if (requestCode == 2004) {
            // An empty result array, as when the request is interrupted, changes nothing.
            if (grantResults.length == 0) {
                return;
            }
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // A single denial among the results is enough to block the automatic scan in
                    // onResume.
                    bluetoothPermissionDenied = true;
                    Toast.makeText(this, R.string.bluetooth_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // 权限获取成功后，开始扫描
            bluetoothPermissionDenied = false;
            BluetoothConnectionHelper.startConnect(handler, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; after a Bluetooth permission denial it only scans once both
        // permissions are granted.
        if (bluetoothEnabled && (!bluetoothPermissionDenied
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            // The && groups before ||, so this runs when bluetoothEnabled is true and either no
            // denial is recorded or both permissions are now granted.
            startBluetoothScan();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dirty edits are saved with false before the activity may be destroyed, and then the
        // fields parseIntent reads are stored.
        if (photoView.isDirty()) {
            photoView.saveRoomAndImage(false);
        }
        outState.putString("filePath", filePath);
        outState.putString("cid", cid);
        outState.putString("roomId", roomId);
        outState.putString("roomName", roomName);
        outState.putBoolean("isTemp", temp);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        header.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's right button always opens help, whatever the preference says.
                showHelpDialogView();
            }
        });
        header.setleftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the header back button saves dirty edits with true, just as the back
                // key does in mode 0.
                if (photoView.isDirty()) {
                    setEditMode(true);
                }
                finish();
            }
        });

        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlyPanelView(overlayLayout);
                // Mode 1 is the label mode. The header's right-text state is switched on and a
                // statistics event is logged.
                photoView.setViewMode(1);
                header.setRightText(true);
                StatService.onEvent(ModifyPhotoActivity.this, "mark", cid, 1);
            }
        });

        tuyaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlyPanelView(tuyaPanel);
                // Only a red or blue selection is carried over. Any other case applies yellow, and
                // the stroke width is reapplied the same way before entering mode 2.
                if(redColorButton.isSelected())
                {
                    selectPenColorById(redColorButton.getId());
                } else if (blueColorButton.isSelected()) {
                    selectPenColorById(blueColorButton.getId());
                }else {
                    selectPenColorById(yellowColorButton.getId());
                }
                if(thinStrokeButton.isSelected())
                {
                    selectStrokeWidthById(thinStrokeButton.getId());
                } else {
                    selectStrokeWidthById(thickStrokeButton.getId());
                }
                photoView.setViewMode(2);
                StatService.onEvent(ModifyPhotoActivity.this, "tuya", cid, 1);
            }
        });

        brightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlyPanelView(brightPanel);
                photoView.setViewMode(3);
                StatService.onEvent(ModifyPhotoActivity.this, "bright", cid, 1);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves any edit mode first. The dialog then checks RoomListStore: a photo
                // already on the server is deleted there before local removal, and an unsent photo
                // is removed only locally.
                photoView.setViewMode(0);
                showActionDialogView(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RoomListStore helper = new RoomListStore(cid, temp);
                        if (helper.isFileUploaded(roomId, LocalPaths.toRelativePath(photoView.getCurrentFilePath(), cid, temp))) {
                            uploadPhoto();
                        } else {
                            removeCurrentPhoto();
                        }
                    }
                }, getString(R.string.delete_photo),R.drawable.ic_dialog_delete);

                StatService.onEvent(ModifyPhotoActivity.this, "delete", cid, 1);
            }
        });

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlyPanelView(overlayLayout);
                // Shows the overlay toolbar and removes the selected label through the view.
                photoView.deleteLabel();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoView.showLabelEditor();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Asks the connected meter for its status. Any reply arrives through the handler
            // field.
            BluetoothConnectionHelper.sendStatusRequest();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the adjust panel. Only with a selection does it also show the main toolbar
                // and clear the selection.
                adjustPanel.setVisibility(View.GONE);
                if(photoView.hasSelection()) {
                    showOnlyPanelView(mainPanel);
                    photoView.clearLabelSelection();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves label mode without the save flag: dirty edits are saved with false and
                // the view returns to mode 0.
                showOnlyPanelView(mainPanel);
                if (photoView.isDirty()) {
                    setEditMode(false);
                }
                photoView.setViewMode(0);
            }
        });

        thinStrokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStrokeWidthById(v.getId());
            }
        });
        thickStrokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStrokeWidthById(v.getId());
            }
        });

        undoTuyaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing all graffiti is offered only in mode 2 and needs confirmation in the
                // bottom dialog.
                if (photoView.getMode() == 2) {
                    showActionDialogView(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            photoView.clearGraffiti();
                        }
                    },getString(R.string.clear_graffiti),R.drawable.ic_dialog_clear);
                }
            }
        });

        confirmTuyaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the main toolbar and then calls cancelGraffiti on the view. The back key
                // in mode 2 comes here too.
                showOnlyPanelView(mainPanel);
                photoView.cancelGraffiti();
            }
        });

        revertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes a stroke through deleteGraffiti and puts the clear button back in view.
                if (photoView.getMode() == 2) {
                    photoView.deleteGraffiti();
                    revertButton.setVisibility(View.GONE);
                    undoTuyaButton.setVisibility(View.VISIBLE);
                }
            }
        });

        redColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPenColorById(v.getId());
            }
        });

        blueColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPenColorById(v.getId());
            }
        });
        greenColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPenColorById(v.getId());
            }
        });
        yellowColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPenColorById(v.getId());
            }
        });
        orangeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPenColorById(v.getId());
            }
        });

        modeOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three mode buttons act as a radio group: one is selected and the view gets
                // mode 0, 1 or 2.
                modeOneButton.setSelected(true);
                modeTwoButton.setSelected(false);
                modeZeroButton.setSelected(false);
                photoView.setTuyamode(1);
            }
        });
        modeTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeOneButton.setSelected(false);
                modeTwoButton.setSelected(true);
                modeZeroButton.setSelected(false);
                photoView.setTuyamode(2);
            }
        });
        modeZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeZeroButton.setSelected(true);
                modeOneButton.setSelected(false);
                modeTwoButton.setSelected(false);
                photoView.setTuyamode(0);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlyPanelView(mainPanel);
                if (photoView.isDirty()) {
                    setEditMode(false);
                }
                // A null paint is passed when resetting. The sliders keep their positions, so the
                // next slider move rebuilds the filter from the current gain, contrast and
                // brightness.
                photoView.setBitPaint(null);
                photoView.setViewMode(0);
                photoView.invalidate();

            }
        });

        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Division by 100.0 avoids integer division, so progress 150 gives gain 1.5.
                gain = (float) (progress / 100.0);
                applyColorMatrix();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //亮度
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 100 gives +13 and progress 0 gives -87, which are added to every
                // channel.
                brightness = progress - 87;
                applyColorMatrix();
                }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //对比度
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 192 gives (192 + 64) / 128 = 2.0.
                contrast = (float) ((progress+64)/128.0);
                applyColorMatrix();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });




    }

    /**
     * Created with no Looper, so it uses the looper of the thread that builds the activity, and
     * messages run on that thread. Returning true marks each message as handled.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothManager2.MSG_DATA: //收到测距仪读数

                    // MSG_DATA carries the meter reading as a String in obj, and it goes straight
                    // to the view's current input.
                    String reading = (String) msg.obj;

                    photoView.onInputText(reading);
                    break;
                // A dropped meter connection triggers a new scan only while the user has not
                // turned Bluetooth off.
                case BluetoothManager2.MSG_DISCONNECTED://测距仪断开, 重新扫描
                    if (bluetoothEnabled) {
                        startBluetoothScan();
                    }
                    break;
            }
            return true;
        }
    });


}
