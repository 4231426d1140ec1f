/*
 * Runs the room drawing screen. It loads a room's plan file into a FloorPlanEditor and lets the
 * user step through four work modes, MODE_IDLE, MODE_MEASURE, MODE_EDIT and MODE_CONFIRM, capped
 * by maxWorkMode. It saves the plan, a rendered picture and a thumbnail back into the room's
 * folder. Touches reach onTouchTool as a tool code plus the event, and it shows a floating cursor
 * or a popup depending on plan.editMode; popups read their fields back through InputValidator,
 * write to the selected element of plan, then call markDirty and invalidate the view. Meter
 * readings come in as message 7 on uiHandler and go into the focused popup field or into
 * applyValue. Saving runs on a single-thread executor and posts its UI work back through
 * uiHandler, while a compass image follows the orientation sensor or a value set by hand, stored
 * in plan.compass.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.activity.MeasureTipActivity;
import com.renlalio.cloudlibrary.activity.RoomTagActivity;
import com.renlalio.cloudlibrary.adapter.IconTextAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnectionHelper;
import com.renlalio.cloudlibrary.customview.AnchoredPopupWindow;
import com.renlalio.cloudlibrary.customview.ECSegmentedControl;
import com.renlalio.cloudlibrary.customview.FilterTextView;
import com.renlalio.cloudlibrary.customview.YfSwitchButton;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.Node;
import com.renlalio.common.NodeFactory;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.PictureUtil;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 测距画图界面
 */
@RuntimePermissions
public class DrawRoomActivity extends BaseActivity implements SensorEventListener {
    /**
     * 屏幕高度
     */
    static int screenHeight = 1920;
    /**
     * 定点
     */
    static final int MODE_IDLE = 0;

    /**
     * 测量
     */
    static final int MODE_MEASURE = 1;

    /**
     * 画图
     */
    static final int MODE_EDIT = 2;

    /**
     * 摆放
     */
    static final int MODE_CONFIRM = 3;
    /**
     * 屏幕宽度
     */
    static int screenWidth = 1080;
    /**
     * Popup that some show methods assign here (compass, opening, input, switch, tool, settings
     * and dimension popups). Only a popup held here can be closed by dismissPopup or confirmed by
     * triggerPopupAction. Popups built through showPopupWith and the picker grids keep their
     * window in a local instead. clearPopupState sets this to null when most of these popups are
     * dismissed.
     */
    private AnchoredPopupWindow popup;
    /**
     * Input fields of the open popup, in the order focus moves through them, set by bindEditTexts.
     * The meter handler looks here for the focused field and moveToNextField walks it. It is null
     * when no popup has bound fields, because clearPopupState resets it on dismissal.
     */
    private EditText[] editTexts;
    /**
     * 画布
     */
    DrawRoomView drawView;
    /**
     * 画布设置
     */
    GridSettings gridSettings;
    /**
     * Maps between screen pixels and plan coordinates. initFromIntent hands the same instance to
     * plan and renderer, so zooming it here changes what both of them draw.
     */
    ViewState viewport;
    /**
     * 房间模型
     */
    FloorPlanEditor plan;
    /**
     * 画笔
     */
    CanvasRenderer renderer;
    /**
     * 返回键
     */
    private FilterTextView backView;
    /**
     * 模式
     */
    private FilterTextView titleView;
    /**
     * Layout that most popups and pickers are anchored to. setMode opens the dimension popup only
     * when this view already has a window token, because a popup cannot be shown before the view
     * is attached.
     */
    private RelativeLayout anchorLayout;
    /**
     * 测量，画图，摆放
     */
    private ECSegmentedControl modeSwitch;
    /**
     * Tool bar whose items are replaced on each mode change (arrays c, d, e, f, g, h and i). Each
     * tap is routed by onToolSegment according to plan.editMode, and many handlers reset it to
     * index 0 when their popup closes.
     */
    private ECSegmentedControl toolSwitch;
    /**
     * Icon that toggles panelLayout. Its image is swapped between two drawables so it shows
     * whether the panel is open.
     */
    private ImageView panelToggle;
    private LinearLayout panelLayout;
    /**
     * Tool panel buttons. The grid button only redraws, the snap button flips the dimension
     * display, the center button restores the last view, and the fit button calls
     * drawView.registerView.
     */
    private ImageButton gridButton;
    private ImageButton snapButton;
    private ImageButton centerButton;
    private ImageButton fitButton;
    /**
     * Floating button placed at the touch point by showAtPoint. A tap on it runs tryDiscard in
     * MODE_IDLE and opens photo selection in MODE_CONFIRM.
     */
    private ImageView cursorImage;
    /**
     * Floating segmented control for a selected photo label (plan.mode 18): index 0 opens the
     * modify screen and index 1 deletes the label.
     */
    private ECSegmentedControl popupSwitch;
    /**
     * Compass image. It is turned by rotateCompass, and its selected state mirrors
     * plan.compass.isEnabled(), which decides whether the sensor drives the angle.
     */
    private ImageView compassImage;
    /**
     * Button that opens MeasureTipActivity. setMode makes it visible only when measure tips are
     * enabled and the tip list is not empty; nothing here hides it again.
     */
    private Button mapButton;
    private SensorManager sensorManager;
    /**
     * Both paths are built in onPrepareData: roomDir is the customer's room file path plus the
     * room id, and xtdPath is roomDir/<room_id>.xtd. The jpg, thumb, xoc and tag.xml files are
     * derived from them.
     */
    private String roomDir;
    private String xtdPath;
    private RoomBean roomBean;
    private Customer customer;
    /**
     * Screen position of the last relevant touch, stored by onTouchTool. onToolSegment later opens
     * the length, segment and size popups at this point.
     */
    private float touchX;
    private float touchY;
    /**
     * Set by onToolPicked when an item is picked with no wall selected. The next tool-11 touch in
     * MODE_MEASURE is swallowed and clears the flag, and a tool-10 touch in that mode clears it
     * too.
     */
    private boolean ignoreTap;
    /**
     * Keys for applyAction: DELETE_OPENING deletes the selected opening, DELETE_FRAME the frame,
     * DELETE_PASSAGE the passage, DELETE_DRAWN_WALL the drawn wall.
     */
    private final int DELETE_OPENING = 1;
    private final int DELETE_FRAME = 2;
    private final int DELETE_PASSAGE = 3;
    private final int DELETE_DRAWN_WALL = 4;
    /**
     * Message code that uiHandler answers by marking the plan dirty and redrawing;
     * parseXmlInBackground sends it after importing furniture.
     */
    private final int MSG_REFRESH = 1000;
    private final int TYPE_WALL = 11;
    private final int TYPE_DOOR = 12;
    /**
     * Passage kind remembered between the two taps of placePassage. The kind passed on the second
     * tap is ignored, and the value goes back to 0 once a passage is created.
     */
    private int pendingKind = 0;
    /**
     * Highest editMode allowed. initFromIntent reads it from a preference, and loadXtd, setMode
     * and checkEnoughSpace respect it.
     */
    private int maxWorkMode = MODE_CONFIRM;

    /**
     * 0 in MODE_IDLE and after a reset or template load, 1 after entering the other modes.
     * onToolPicked allows frames (item 4) and drawn walls (item 5) only while it is 1.
     */
    int editState = 0;
    /**
     * Set from tryBuildRoom in loadXtd, set true when tryStartRoom succeeds and false when it
     * fails.
     */
    boolean fitOnLoad = true;

    /**
     * State between the two taps of placePassage: whether a first wall is chosen, the plan point
     * found on it, and that wall.
     */
    boolean pendingPlace = false;
    Vector32 pendingPoint = null;
    RouteLayer pendingWall = null;
    /**
     * Item picked while no wall was selected. The first value is the plan.mode the item would
     * select (12, 13, 15, 16 or 17); the second is the type or kind that onToolPicked passes to
     * placeOpening or placePassage for the same grid index.
     */
    IntPair pendingPlacement = null;

    /**
     * Decoded from drawable resources once, in initFromIntent.
     */
    Bitmap bitmapStart = null;
    Bitmap bitmapMiddle = null;
    Bitmap bitmapPin = null;

    /**
     * Stays true until a request-code-1 result comes back canceled. While true, onResume asks for
     * Bluetooth permissions and message 8 asks for location.
     */
    private boolean locationPending = true;

    /**
     * Set once the Bluetooth permissions of request code 2003 are denied, so onResume does not ask
     * again; it still connects once they are granted in the system settings.
     */
    private boolean bluetoothDenied = false;

    /**
     * Created during construction, so it is bound to the main thread's looper. Runnables and
     * messages from the save worker, the xml thread and the Bluetooth helper therefore run on the
     * UI thread.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 7 carries a meter reading as a String. Message 8 asks for location only
            // while locationPending. MSG_REFRESH redraws after an import. Every message is
            // reported as handled.
            switch (msg.what) {
                case 7:
                    // 蓝牙测距数据
                    String data = (String) msg.obj;
                    // The reading goes into the first bound field that has focus. It is echoed
                    // back through sendInput and shown selected, then it either confirms a
                    // one-field popup or moves focus onward. Returning here means applyValue is
                    // skipped.
                    if (editTexts != null) {
                        for (int i = 0; i < editTexts.length; i++) {
                            if (editTexts[i] != null && editTexts[i].hasFocus()) {
                                sendInput(data);
                                setTextAndSelect(editTexts[i], data);
                                // A one-field popup is confirmed at once through its W8 button,
                                // which runs the same validation as a tap on confirm.
                                if (editTexts.length == 1) {
                                    triggerPopupAction();
                                } else {
                                    moveToNextField();
                                }
                                return true;
                            }
                        }
                    }
                    // Reached when no bound field has focus. applyValue parses the text with
                    // Double.parseDouble, so a reading that is not a number throws here.
                    applyValue(data);
                    break;
                case 8:
                    if (locationPending) {
                        LocationPermissionHelper.requestLocationPermission(DrawRoomActivity.this);
                    }
                    break;
                case MSG_REFRESH:
                    // 加载完毕，刷新界面
                    plan.markDirty();
                    drawView.invalidate();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * One thread, so saves run one at a time in the order they were submitted. After onDestroy
     * shuts it down, the executor rejects new tasks.
     */
    private ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * With finishAfterSave the loading message appears first; saveRoom later posts
     * finishWithResult, which hides it and closes the screen. Without the flag only the files and
     * records are written, and the screen stays open.
     */
    private void saveInBackground(boolean finishAfterSave) {
        if (finishAfterSave) {
            showLoadingMessage(getString(R.string.q0));
        }
        worker.execute(() -> saveRoom(finishAfterSave));
    }

    @Override
    protected void onDestroy() {
        // Drops the listener added in registerSensor. shutdown lets a queued save finish but
        // accepts no new work.
        sensorManager.unregisterListener(DrawRoomActivity.this);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPrepareData(Intent intent) {
        // Reports one analytics event through StatService each time data is prepared.
        StatService.onEvent(this, "drawroom", "", 1);
        registerSensor();
        String separator = File.separator;
        // customer and roomBean must already be read from the intent by initFromIntent. Example:
        // room id 12 gives <room path>/12 and <room path>/12/12.xtd.
        roomDir = LocalPaths.getRoomFilePath(customer.getCid(), customer.isTemp()) + separator + roomBean.room_id;
        xtdPath = roomDir + separator + roomBean.room_id + ".xtd";
        // 打开文件
        loadXtd(xtdPath);
    }

    /**
     * On API 31 and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions. If either
     * is missing they are requested under code 2003, unless bluetoothDenied is set; when both are
     * granted the connection starts at once. Below API 31 the location permission path runs
     * instead.
     */
    private void requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                if (!bluetoothDenied) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},
                            2003);
                }
                // Returns without connecting whether or not a request was made. After a denial the
                // connection starts only once both permissions are granted outside the app and the
                // next onResume runs.
                return;
            }
            // The helper gets uiHandler, whose message 7 case handles meter readings.
            BluetoothConnectionHelper.startConnect(uiHandler, 1);
        } else {
            LocationPermissionHelper.requestLocationPermission(this);
        }
    }

    /**
     * Uses the orientation sensor at game rate. setMode and onCompassClick check getSensorList for
     * this type and fall back to a manual angle when the device has none.
     */
    private void registerSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Runs on every sensor event. The compass is hidden when the plan has no compass value or in
     * MODE_IDLE. When the image is selected (compass enabled) the stored angle is kept and only
     * re-applied; otherwise the sensor's azimuth becomes the new value.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (plan.compass == null) {
            compassImage.setVisibility(View.GONE);
            return;
        }
        compassImage.setSelected(plan.compass.isEnabled());
        if (plan.editMode == MODE_IDLE) {
            compassImage.setVisibility(View.GONE);
            compassImage.clearAnimation();
        } else {
            compassImage.setVisibility(View.VISIBLE);
        }
        if (compassImage.getVisibility() == View.GONE) {
            return;
        }
        if (compassImage.isSelected()) {
            // Re-applies the kept angle. rotateCompass animates from the last offset to minus the
            // value, so an unchanged angle gives a zero-length turn: value 90 with offset -90
            // rotates from -90 to -90.
            plan.compass.setValue(plan.compass.getValue());
            rotateCompass(plan.compass);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // values[0] of the orientation sensor is the azimuth in degrees, 0 to 360.
                float deviceAngle = event.values[0];
                plan.compass.setValue(deviceAngle);
                rotateCompass(plan.compass);
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //region "权限控制"
    @NeedsPermission({"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    public void requestLocation() {
        // Runs once the location permissions are granted and starts the meter connection with
        // uiHandler.
        BluetoothConnectionHelper.startConnect(uiHandler, 1);
    }

    @OnShowRationale({"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    public void onRationaleShow(PermissionRequest request) {
        // Shows the rationale with the pending request, so the dialog can go on with it or cancel
        // it.
        showRationaleDialog(R.string.If, request);
    }

    @OnPermissionDenied({"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    public void onLocationDenied() {
        // On API 31 and above this uses the same text as the Bluetooth denial under code 2003;
        // older versions get a separate message.
        if (Build.VERSION.SDK_INT >= 31) {
            Toast.makeText(this, R.string.Jf, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.Gf, Toast.LENGTH_SHORT).show();
        }
    }

    @OnNeverAskAgain({"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    public void onLocationNeverAskAgain() {
        showHint(R.string.Hf);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Location results go to LocationPermissionHelper first. Only code 2003 is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);

        // Any single denial shows the message and stops. An empty result array (request
        // dismissed) stops without connecting.
        if (requestCode == 2003) {
            if (grantResults.length == 0) {
                return;
            }
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // Stops onResume from asking again on every resume.
                    bluetoothDenied = true;
                    Toast.makeText(this, R.string.Jf, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            BluetoothConnectionHelper.startConnect(uiHandler, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of SelectPhotoActivity (code 2). The chosen file is attached to whatever
        // plan.mode has selected: 10 the plan, 11 the wall, 12 or 13 the opening, 15 the frame, 16
        // the passage, 17 the drawn wall, 19 the furniture. Mode 18 instead renames the selected
        // label. The default InfoType is 1.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {
                String fileName = data.getStringExtra("InfoFile");
                int infoType = data.getIntExtra("InfoType", 1);

                int mode = plan.mode;
                if (mode == 10) {
                    // A cursor less than one unit from the origin counts as unset and moves to the
                    // centre of the plan bounds. Example: a cursor at (0.4, 0.3) is 0.5 away and
                    // is replaced.
                    if (plan.cursor.distance(Vector32.ORIGIN) < 1.0) {
                        BoundingBox box = new BoundingBox();
                        plan.computeBounds(box, true);
                        plan.cursor = box.centerPoint();
                    }
                    Annotation annotation = plan.addLabel(fileName, infoType, plan.cursor);
                    plan.addAnnotation(annotation);
                } else if (mode == 11) {
                    Annotation annotation = plan.selectedWall.addLabel(fileName, infoType, plan.cursor);
                    plan.addAnnotation(annotation);
                } else if (mode == 12 || mode == 13) {
                    Annotation annotation = plan.selectedOpening.addMarker(fileName, infoType, plan.cursor);
                    plan.addAnnotation(annotation);
                } else if (mode == 16) {
                    Annotation annotation = plan.selectedPassage.addItem(fileName, infoType, plan.cursor);
                    plan.addAnnotation(annotation);
                } else if (mode == 15) {
                    Annotation annotation = plan.selectedFrame.addItem(fileName, infoType, plan.cursor);
                    plan.addAnnotation(annotation);
                } else if (mode == 17) {
                    Annotation annotation = plan.selectedDrawnWall.addItem(fileName, infoType, plan.cursor);
                    plan.addAnnotation(annotation);
                } else if (mode == 19) {
                    Annotation annotation = plan.selectedFurniture.addMarker(fileName, infoType, plan.cursor);
                    plan.addAnnotation(annotation);
                } else if (mode == 18) {
                    if (plan.selectedLabel != null) {
                        plan.selectedLabel.name = fileName;
                    }
                }
                plan.markDirty();
                drawView.invalidate();
            }
        } else if (requestCode == 3) {
            // Result of ModifyPhotoActivity (code 3). When DEL is set, each path in deletePhotos
            // is removed from the plan, and selection is cleared and the view redrawn only if at
            // least one path matched.
            boolean deleted = false;
            if (data != null
                    && data.getBooleanExtra("DEL", false)) {
                for (String photoPath : data.getStringArrayListExtra("deletePhotos")) {
                    if (plan.removeByName(photoPath)) {
                        deleted = true;
                    }
                }
                if (deleted) {
                    plan.clearSelection();
                    drawView.invalidate();
                }
            }
        } else if (requestCode == 1) {
            // A canceled code-1 result stops further location prompts and resets the Bluetooth
            // helper; any other result asks for location again.
            if (resultCode == RESULT_CANCELED) {
                locationPending = false;
                BluetoothConnectionHelper.reset();
            } else {
                LocationPermissionHelper.requestLocationPermission(this);
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            // Result of MatchActivity (code 4), started by exportArrange. A non-empty xml string
            // is downloaded and imported off the UI thread.
            String xmlData = data.getStringExtra("xml");
            // 导入图纸
            if (!DrawingHelper.isEmptyString(xmlData)) {
                processXmlAsync(xmlData);
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops scanning and detaches the handler while paused. onResume calls
        // requestBluetoothPermission again if locationPending is still true.
        super.onPause();
        BluetoothConnectionHelper.stopScanning();
        BluetoothConnectionHelper.clearHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationPending) {
            requestBluetoothPermission();
        }
    }

    //endregion

    @Override
    protected void onCreateUi(Bundle savedInstanceState) {
        // Must run before the views are found: it reads the extras and creates viewport, plan and
        // renderer, which later handlers use without null checks.
        initFromIntent(getIntent());
        // Android requires requestWindowFeature to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.i);

        backView = (FilterTextView) findViewById(R.id.f3);
        titleView = (FilterTextView) findViewById(R.id.q6);
        anchorLayout = (RelativeLayout) findViewById(R.id.Z6);
        modeSwitch = (ECSegmentedControl) findViewById(R.id.T1);
        toolSwitch = (ECSegmentedControl) findViewById(R.id.y6);
        panelToggle = (ImageView) findViewById(R.id.A4);
        panelLayout = (LinearLayout) findViewById(R.id.F5);
        gridButton = (ImageButton) findViewById(R.id.P3);
        snapButton = (ImageButton) findViewById(R.id.U3);
        centerButton = (ImageButton) findViewById(R.id.O3);
        fitButton = (ImageButton) findViewById(R.id.T3);
        cursorImage = (ImageView) findViewById(R.id.F);
        popupSwitch = (ECSegmentedControl) findViewById(R.id.c3);
        compassImage = (ImageView) findViewById(R.id.B4);
        mapButton = (Button) findViewById(R.id.P);
        drawView = (DrawRoomView) findViewById(R.id.S1);

        // Wires the tool bar listener. The other listeners are attached in bindListeners.
        bindToolSwitch();
    }

    @Override
    protected void bindListeners() {
        // Each listener forwards to a private handler so the click logic stays in named methods.
        backView.setOnClickListener(view -> onBackClick(view));
        compassImage.setOnClickListener(view -> onCompassClick(view));
        mapButton.setOnClickListener(view -> onMeasureTipClick(view));
        titleView.setOnClickListener(view -> onNextModeClick(view));

        modeSwitch.setECSegmentedControlListener(selectedIndex -> onModeSegment(selectedIndex));
        cursorImage.setOnClickListener(view -> onCursorClick(view));
        panelToggle.setOnClickListener(view -> onToggleTools(view));
        gridButton.setOnClickListener(view -> onGridClick(view));
        snapButton.setOnClickListener(view -> onSnapClick(view));
        centerButton.setOnClickListener(view -> onCenterClick(view));
        fitButton.setOnClickListener(view -> onFitClick(view));
    }

    @Override
    public void onBackPressed() {
        // Hardware back steps down one mode: EDIT to MEASURE, CONFIRM to EDIT, MEASURE to IDLE
        // (hiding the guide when plan.hasWalls() is true). Only in MODE_IDLE does it leave, saving
        // first when the plan is modified. super.onBackPressed is never called, so leaving always
        // goes through finish or the save.
        int editMode = plan.editMode;
        if (editMode == MODE_EDIT) {
            setModeAndNotify(MODE_MEASURE);
        } else if (editMode == MODE_CONFIRM) {
            setModeAndNotify(MODE_EDIT);
        } else if (editMode == MODE_MEASURE) {
            if (plan.hasWalls()) {
                drawView.showGuide = false;
            }
            setModeAndNotify(MODE_IDLE);
        } else if (editMode == MODE_IDLE) {
            // 有修改时保存后返回
            if (plan.isModified()) {
                saveInBackground(true);
            } else {
                finish();
            }
        }
    }

    /**
     * Unlike hardware back, the back view leaves from any mode, saving first when the plan is
     * modified.
     */
    private void onBackClick(View view) {
        if (plan.isModified()) {
            saveInBackground(true);
        } else {
            finish();
        }
    }

    // 刷新画布
    private void refreshView() {
        drawView.invalidate();
    }

    /**
     * Uses a plain thread rather than the save executor, so an import does not wait behind a
     * queued save.
     */
    private void processXmlAsync(String xml) {
        new Thread(() -> parseXmlInBackground(xml)).start();
    }

    private void parseXmlInBackground(String xmlData) {
        // The download runs on its own thread. The xml is then parsed, furniture is bound to
        // models and snapped to walls, and the temporary file is deleted on the UI thread through
        // uiHandler, followed by the UI update.
        String xmlPath = DrawingHelper.downloadFileTo(xmlData, true, null, LocalPaths.getRoomDir());
        // An empty path means nothing was downloaded, and no UI work is posted.
        if (!DrawingHelper.isEmptyString(xmlPath)) {
            uiHandler.post(() -> {
                // 加载xml
                loadFurnitureXml(xmlPath);
                // 加载模型
                refreshFurniture();
                // Snap tolerance is half a grid cell in plan units plus 120. Example: with
                // gridSize 20 and 10 units per pixel, 20 * 10 / 2 + 120 = 220.
                for (int i = 0; i < plan.furnitures.size(); i++) {
                    // 靠近墙
                    plan.furnitures.get(i).snapToWall(plan, DrawRoomSettings.gridSize * viewport.getUnitsPerPixel() / 2.0 + 120.0);
                }
                new File(xmlPath).delete();
            });
            // 解析完毕，刷新界面
            Message msg = uiHandler.obtainMessage(MSG_REFRESH);
            // The refresh is queued after the runnable posted above on the same handler, so it
            // runs after the furniture is loaded and snapped.
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Binds each furniture item to its cached model. On a cache miss it loads the model from
     * assets, copies its autoNear and caches it by id; if the load fails the item stays unbound.
     * Every item is then rebuilt against plan.viewport.
     */
    private void refreshFurniture() {
        for (int i = 0; i < plan.furnitures.size(); i++) {
            Furniture furniture = plan.furnitures.get(i);
            // 关联模型
            if (!furniture.bindSource(DrawingHelper.roomCache)) {
                // 加载模型
                ModelDefinition model = DrawingHelper.loadRoomFromAssets(furniture.id, plan.activity);
                if (model != null) {
                    furniture.source = model;
                    furniture.autoNear = model.autoNear;
                    DrawingHelper.roomCache.put(new Integer(furniture.id), model);
                }
            }
            // 创建模型
            furniture.rebuild(false, plan.viewport);
        }
    }

    /**
     * Returns how many Furn nodes were read. A null root, a root not named MData, or a version
     * other than "1" returns 0 and leaves the current furniture alone.
     */
    private int loadFurnitureXml(String filePath) {
        int count = 0;
        try (FileInputStream in = new FileInputStream(filePath)) {
            Node root = NodeFactory.read(in);
            if (root == null) {
                return 0;
            }
            if (!root.getName().equals("MData")) {
                return 0;
            }
            if (!root.getValue("version").equals("1")) {
                return 0;
            }
            // The list is cleared only after the header checks pass. An IOException later on
            // leaves it holding the items read so far and returns that count.
            plan.furnitures.clear();
            int size = root.size();
            count = 0;
            for (int i = 0; i < size; i++) {
                Node node = root.getChildAt(i);
                if (node.getName().equals("Furn")) {
                    Furniture furniture = new Furniture();
                    furniture.id = Integer.parseInt(node.getValue("id"));
                    furniture.autoNear = Integer.parseInt(node.getValue("autonear"));

                    int childCount = node.size();
                    for (int j = 0; j < childCount; j++) {
                        Node child = node.getChildAt(j);
                        String element = child.getName();
                        if (element.equals("inspt")) {
                            furniture.insertPoint.x = DrawingHelper.parseDoubleSafe(child.getValue("x"));
                            furniture.insertPoint.y = DrawingHelper.parseDoubleSafe(child.getValue("y"));
                            furniture.insertPoint.z = DrawingHelper.parseDoubleSafe(child.getValue("z"));
                        } else if (element.equals("matrix")) {
                            DrawingHelper.parseMatrix(child, furniture.matrix);
                        } else if (element.equals("size")) {
                            furniture.size.x = DrawingHelper.parseDoubleSafe(child.getValue("x"));
                            furniture.size.y = DrawingHelper.parseDoubleSafe(child.getValue("y"));
                            furniture.size.z = DrawingHelper.parseDoubleSafe(child.getValue("z"));
                        }
                    }
                    plan.furnitures.add(furniture);
                    count++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Count of furniture added, which is 0 when the file held no Furn nodes.
        return count;
    }

    /**
     * Reads the plan file at filePath into plan and then applies the loaded mode. A first line
     * that is neither plain xml nor xml after XOR decoding gives the plan a fresh compass and
     * returns early, so setModeAndNotify is skipped. An IOException also creates a compass, but
     * still applies the mode.
     */
    private void loadXtd(String filePath) {
        try {
            String line = IOstreamUtil.readFirstLine(filePath);
            boolean encrypted;
            // The first line of a plain file contains the xml declaration. Anything else is
            // treated as encrypted and must decode to one.
            if (line != null && !line.contains("<?xml")) {
                // 加密文件，解密后仍不是xml则无法读取
                if (!BusinessUtil.xorToString(line.toCharArray()).contains("<?xml")) {
                    plan.compass = new Parameter();
                    return;
                }
                encrypted = true;
            } else {
                encrypted = false;
            }
            // loadPlan fills the plan and returns the stored work mode.
            PlanFileHandler loader = new PlanFileHandler(plan);
            plan.editMode = loader.loadPlan(filePath, encrypted);
            refreshFurniture();
            // 工作模式是限制的
            if (plan.editMode > maxWorkMode) {
                plan.editMode = maxWorkMode;
            }

            // Modes from MEASURE up need a room outline. When the file has none, one is built
            // here, and whether that worked becomes fitOnLoad.
            if (plan.editMode >= MODE_MEASURE && plan.room == null) {
                fitOnLoad = plan.tryBuildRoom();
            }

            if (plan.editMode == MODE_IDLE && plan.hasWalls()) {
                drawView.showGuide = false;
            }

        } catch (IOException e) {
            plan.compass = new Parameter();
            e.printStackTrace();
        }

        // Reached after a load or an IOException, so the toolbar, title and compass match the
        // loaded mode.
        setModeAndNotify(plan.editMode);
    }

    /**
     * Records the display size in the static screenWidth and screenHeight, shared by all
     * instances, and creates viewport, plan and renderer in that order, because each takes the
     * previous ones. It also reads roomBean and customer from the intent.
     */
    private void initFromIntent(Intent intent) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Example: with the preference unset, 4 - 1 = 3, which is MODE_CONFIRM; a stored 3 caps
        // the flow at MODE_EDIT.
        maxWorkMode = PreferenceStore.get().getInt("AVALIBLE_WORKMODE", 4) - 1;

        bitmapStart = BitmapFactory.decodeResource(this.getResources(), R.drawable.V);
        bitmapMiddle = BitmapFactory.decodeResource(this.getResources(), R.drawable.W5);
        bitmapPin = BitmapFactory.decodeResource(this.getResources(), R.drawable.L5);

        roomBean = (RoomBean) intent.getSerializableExtra("roomBean");
        customer = (Customer) intent.getSerializableExtra("customer");
        gridSettings = new GridSettings();
        // The viewport starts covering the whole display in pixels.
        viewport = new ViewState(new Rect(0, 0, screenWidth, screenHeight));

        plan = new FloorPlanEditor(viewport, this);

        renderer = new CanvasRenderer(gridSettings, viewport, plan);
        // 设置房间类型
        try {
            plan.roomType = Integer.parseInt(roomBean.room_type);
        } catch (NumberFormatException e) {
            LogUtil.d("DrawRoomActivity.initDrawParams", e.getMessage());
        }

        // Room type 69 starts zoomed out to 60% of the default scale. A room_type that is not a
        // number is only logged, leaving plan.roomType at its default.
        if (plan.roomType == 69) {
            viewport.setScale(viewport.getScale() * 0.6);
        }

    }

    /**
     * Applies a work mode: it clears selection, updates the compass, marks the plan dirty on a
     * real change, stores editMode, and loads that mode's toolbar items and title. bEffect only
     * controls the tip toasts.
     */
    private void setMode(int mode, boolean bEffect) {

        modeSwitch.setSelectedIndex(mode);
        // Every mode switch drops the current selection, including a switch to the same mode.
        plan.clearSelection();

        if (mode > maxWorkMode) {
            mode = maxWorkMode;
        }
        if (plan.compass == null) {
            compassImage.setVisibility(View.GONE);
            compassImage.clearAnimation();
        } else {
            compassImage.setSelected(plan.compass.isEnabled());
            if (mode == MODE_IDLE) {
                compassImage.setVisibility(View.GONE);
                compassImage.clearAnimation();
            } else {
                // Without an orientation sensor onSensorChanged never runs, so the compass is
                // turned to its stored angle here.
                if (sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).size() == 0) {
                    rotateCompass(plan.compass);
                }
                compassImage.setVisibility(View.VISIBLE);
            }
        }

        // Compared before editMode is overwritten, so the plan is marked dirty only when the mode
        // really changes.
        if (plan.editMode != mode) {
            plan.markDirty();
        }

        // Only ever shows the button; nothing here hides it.
        if (SettingsHelper.isMeasureTipEnabled(this)) {
            if (CustomerCache.getInstance().getMeasureTipContents().size() > 0) {
                mapButton.setVisibility(View.VISIBLE);
            }
        }

        // The clamped mode is stored, so the rest of the switch uses it.
        plan.editMode = mode;

        switch (mode) {
            case MODE_IDLE:
                titleView.setText(R.string.Jd);
                toolSwitch.setItemsWithCount(R.array.c, 3, false);
                editState = 0;
                drawView.invalidate();
                // The tip toast shows only when the stored flag is false and bEffect is set; a
                // missing key reads as true and shows nothing. Modes 1 to 3 use their own keys in
                // the same way.
                if (!PreferenceStore.get().getBoolean("drawroom_show_tooltip1", true)) {
                    if (bEffect) {
                        showToast(R.string.R0, 0);
                    }
                }
                break;
            case MODE_MEASURE:
                titleView.setText(R.string.Jd);
                toolSwitch.setItems(R.array.d, false);
                editState = 1;
                plan.dimensionsVisible = true;

                if (plan.hasWalls()) {
                    drawView.showGuide = false;
                }
                drawView.needsRefresh = false;
                drawView.invalidate();
                if (!PreferenceStore.get().getBoolean("drawroom_show_tooltip2", true)) {
                    if (bEffect) {
                        showToast(R.string.O0, 1);
                    }
                }
                break;
            case MODE_EDIT:
                titleView.setText(R.string.Jd);
                toolSwitch.setItems(R.array.e, false);
                editState = 1;
                setTitle(R.string.Kc);
                plan.dimensionsVisible = true;

                FloorPlanEditor.Layer layer = plan.baseLayer;
                plan.activeLayer = layer;
                if (layer != null) {
                    layer.active = true;
                }
                drawView.invalidate();

                if (!PreferenceStore.get().getBoolean("drawroom_show_tooltip4", true)) {
                    // A plan.offset below 1 is treated as no room height yet, so the height popup
                    // opens, but only if the anchor is attached to a window.
                    if (plan.offset < 1.0) {
                        if (anchorLayout != null && anchorLayout.getWindowToken() != null) {
                            showDimensionPopup();
                        }
                    }
                    if (bEffect) {
                        showToast(R.string.Q0, 1);
                    }
                }

                break;
            case MODE_CONFIRM:
                titleView.setText(R.string.P6);
                toolSwitch.setItems(R.array.i, false);
                editState = 1;
                drawView.invalidate();

                // In MODE_CONFIRM the cursor starts at the plan point under screen pixel (200,
                // 200).
                plan.cursor = viewport.screenToWorld(new Point(200, 200));
                if (!PreferenceStore.get().getBoolean("drawroom_show_tooltip3", true)) {
                    if (bEffect) {
                        showToast(R.string.P0, 1);
                    }
                }
                break;

            default:
                break;
        }

    }

    void setModeAndNotify(int mode) {
        setMode(mode, true);
    }

    /**
     * Runs on the worker thread. Without mounted external storage it toasts through uiHandler and
     * returns, even when checkResult is set. Files are written only for plans with walls. With
     * checkResult it also updates the room's resource records, writes the picture, and posts
     * finishWithResult.
     */
    private void saveRoom(boolean checkResult) {
        StatService.onEvent(this, "3_savextd", customer.getCid(), 1);
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            uiHandler.post(() -> showToast(R.string.Vc, 0)); // saveRoom runs on the worker thread
            return;
        }

        if (plan.walls.size() > 0) {
            saveXtd();
            // With MD5FILE set, the xml just written is replaced by its XOR-encoded bytes; loadXtd
            // detects such a file because its first line lacks the xml declaration.
            if (PreferenceStore.get().getBoolean("MD5FILE", false)) {
                String xmlContent = FileTextUtils.readFileText(xtdPath);
                if (xmlContent != null) {
                    byte[] data = BusinessUtil.xorToBytes(xmlContent);
                    try {
                        IOstreamUtil.writeBinaryDataIntoOutput(data, new FileOutputStream(xtdPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // checkResult is the finishAfterSave flag from saveInBackground. Only this path updates
        // records and closes the screen.
        if (checkResult) {
            String jpgPath = xtdPath + ".jpg";
            RoomListStore roomDao = new RoomListStore(customer.getCid(), customer.isTemp());
            RoomBean info = roomDao.findRoom(roomBean.room_id);
            // The returned flag decides below whether the xtd record gets its status and version
            // updated to "3" or, when the room is known, a new record is added with a path
            // relative to the customer.
            boolean hasXtd = roomDao.removeResource(info, xtdPath, false);
            if (plan.walls.size() > 0) {
                exportPicture(jpgPath);
                if (hasXtd) {
                    roomDao.updateStatusAndVersion(xtdPath, "3", null);
                } else if (info != null) {
                    roomDao.addFile(info, LocalPaths.toRelativePath(xtdPath, customer.getCid(), customer.isTemp()), false);
                }
                // 保存 jpg
                if (roomDao.removeResource(info, jpgPath, false)) {
                    roomDao.updateStatusAndVersion(jpgPath, "3", null);
                } else if (info != null) {
                    roomDao.addFile(info, LocalPaths.toRelativePath(jpgPath, customer.getCid(), customer.isTemp()), false);
                }

                CustomerDao.updateCustomerState(customer);
            } else {
                // 删除文件
                File f = new File(xtdPath);
                // A plan without walls leaves no files: the xtd and jpg are deleted if present,
                // and any records they had are marked uploaded.
                if (f.exists()) {
                    f.delete();
                }
                File f2 = new File(jpgPath);
                if (f2.exists()) {
                    f2.delete();
                }
                // 删除记录
                if (hasXtd) {
                    roomDao.markResourceUploaded(xtdPath);
                }
                if (roomDao.removeResource(info, jpgPath, false)) {
                    roomDao.markResourceUploaded(jpgPath);
                }
            }

            // finishWithResult touches views and finishes the activity, so it is posted to the
            // main thread.
            uiHandler.post(() -> finishWithResult());
        }

    }

    /**
     * Hands the file path and room id, name and type back to the caller, with result "hasNew", and
     * closes with RESULT_OK.
     */
    private void finishWithResult() {
        hideProgress();
        Intent intent = new Intent();
        intent.putExtra("file", xtdPath);
        intent.putExtra("roomId", roomBean.room_id);
        intent.putExtra("roomName", roomBean.room_name);
        intent.putExtra("roomType", roomBean.room_type);
        intent.putExtra("result", "hasNew");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Creates the room folder if needed, then writes the plan with the customer id and room id. It
     * runs on whichever thread calls it: the worker from saveRoom, the main thread from
     * exportArrange.
     */
    private void saveXtd() {
        PlanFileHandler loader = new PlanFileHandler(plan);
        File file = new File(xtdPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        loader.savePlan(xtdPath, customer.getCid(), roomBean.room_id);
    }

    /**
     * Renders the plan into an off-screen bitmap of 1200x1600 (SETTING_PICMODE true or unset) or
     * 768x1024, saves it as JPEG at quality 80 with a 210-pixel-wide thumbnail, then restores the
     * renderer's canvas and bounds.
     */
    private void exportPicture(String savePath) {
        boolean picMode = PreferenceStore.get().getBoolean("SETTING_PICMODE", true);
        int height = picMode ? 1600 : 1024;
        int width = picMode ? 1200 : 768;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // The renderer draws to whatever canvas it holds, so the live one is kept and put back at
        // the end.
        Canvas previousCanvas = renderer.canvas;
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap with the renderer's background colour, because grid and plan are drawn
        // over it.
        bitmap.eraseColor(renderer.clearColor);

        renderer.canvas = canvas;
        // Copy the live bounds before they are overwritten with the bitmap size. They are restored
        // from this copy after the pictures are written, before the view is zoomed back to the plan.
        Rect bound = new Rect(renderer.viewTransform.bounds);
        renderer.viewTransform.bounds.set(0, 0, width, height);

        // Bounds of the whole plan, then a zoom that fits them with a 400-unit margin on each side
        // into 95% of the bitmap.
        BoundingBox box = new BoundingBox();
        plan.computeBounds(box, true);
        // 留出外边距
        this.viewport.zoomToRect(box.min.x - 400.0, box.min.y - 400.0, box.max.x + 400.0, box.max.y + 400.0, 0.95);

        Point leftTop = new Point();
        Point rightBottom = new Point();
        this.viewport.toScreen(box.min.x, box.min.y, leftTop);
        this.viewport.toScreen(box.max.x, box.max.y, rightBottom);

        ArrayList<Point> gridPoints = new ArrayList<>();
        gridSettings.generatePoints(viewport.getUnitsPerPixel(), viewport.bounds, viewport, gridPoints);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setAlpha(200);
        paint.setColor(gridSettings.getColor());
        paint.setStrokeWidth(0.0f);
        // generatePoints yields the endpoints of grid lines in pairs, so the list is read two at a
        // time; an odd count would read past the end.
        for (int i = 0; i < gridPoints.size(); i += 2) {
            renderer.canvas.drawLine(gridPoints.get(i).x, gridPoints.get(i).y, gridPoints.get(i + 1).x,
                    gridPoints.get(i + 1).y, paint);
        }
        plan.draw(renderer);

        try {
            File file = new File(savePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // The thumbnail keeps the aspect ratio: 1600 * 210 / 1200 = 280 and 1024 * 210 / 768 =
            // 280, so both sizes give 210x280. It is written only if the full picture was written.
            if (PictureUtil.writeBitmapByToDisk(bitmap, savePath, 80)) {
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 210,
                        height * 210 / width);
                // The full bitmap is recycled only when the thumbnail is a different object, so
                // the thumbnail stays valid.
                if (bitmap != thumb) {
                    PictureUtil.recycleBitMap(bitmap);
                }
                PictureUtil.writeBitmapByToDisk(thumb, BusinessUtil.replaceSuffix(savePath, "jpg", "thumb"), 80,
                        0.0f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        renderer.viewTransform.bounds.set(bound);
        // The view is left fitted to the plan bounds at 0.85, whatever zoom it had before the
        // export.
        renderer.viewTransform.zoomToRect(box.min.x, box.min.y, box.max.x, box.max.y, 0.85);

        renderer.canvas = previousCanvas;
    }

    /**
     * Shows or hides the guide only in MODE_IDLE, clearing selection first unless plan.mode is 10;
     * other modes get a hint instead.
     */
    private void setGuideVisible(boolean isVisible) {

        if (plan.editMode == MODE_IDLE) {
            if (plan.mode != 10) {
                clearSelection();
            }
            drawView.showGuide = isVisible;
            drawView.invalidate();
        } else {
            showHint(R.string.o0);
        }
    }

    private void clearSelection() {
        plan.clearSelection();
        drawView.invalidate();
    }

    /**
     * Handles a touch for a tool code that mirrors plan.mode values (10 to 19). It first hides the
     * floating cursor, the photo control and, for touches outside it, the tool panel. It then
     * resets the toolbar for non-wall tools and finally acts per editMode: showing the cursor,
     * opening a property popup, or recording touchX and touchY for later popups.
     */
    void onTouchTool(int tool, MotionEvent event) {
        hideView(cursorImage);
        hideView(popupSwitch);

        // Uses the raw screen position, so the panel closes on any touch outside its rectangle.
        hidePanelOnTouch(event);

        float pointX = event.getX();
        float pointY = event.getY();

        // Any tool but 11 resets the toolbar: MEASURE restores item 1's icon and selects item 0,
        // EDIT loads array f.
        if (plan.editMode == MODE_MEASURE) {
            if (tool != 11) {
                toolSwitch.setItemIcon(1, "draw_insert_room_unit_nor", false);
                toolSwitch.setSelectedIndex(0);
            }
        } else if (plan.editMode == MODE_EDIT) {
            if (tool != 11) {
                toolSwitch.setItems(R.array.f, false);
            }
        }

        switch (tool) {
            case 10:
                if (plan.editMode == MODE_IDLE) {
                    hideView(cursorImage);
                } else if (plan.editMode == MODE_MEASURE) {
                    ignoreTap = false;
                } else if (plan.editMode == MODE_EDIT) {
                    toolSwitch.setItems(R.array.e, false);
                }
                break;
            case 11:
                if (plan.editMode == MODE_IDLE) {
                    cursorImage.setImageResource(R.drawable.h1);
                    showAtPoint(cursorImage, pointX, pointY);
                } else if (plan.editMode == MODE_MEASURE) {
                    // A tap that follows a tool pick made with no wall selected is ignored once.
                    if (ignoreTap) {
                        ignoreTap = false;
                        break;
                    }
                    this.touchX = pointX;
                    this.touchY = pointY;
                    // Item 1's icon switches between two drawables depending on whether the
                    // toolbar's last selection was item 0.
                    if (toolSwitch.getLastSelectedIndex() == 0) {
                        toolSwitch.setItemIcon(1, "draw_total_length_nor", true);
                    } else {
                        toolSwitch.setItemIcon(1, "draw_total_length_select", true);
                    }
                } else if (plan.editMode == MODE_EDIT) {
                    this.touchX = pointX;
                    this.touchY = pointY;
                    // A whole wall loads array g and a wall piece loads array h; other types leave
                    // the toolbar as it was.
                    int drawType = currentDrawType();
                    if (drawType == 11) {
                        toolSwitch.setItems(R.array.g, false);
                    } else if (drawType == 12) {
                        toolSwitch.setItems(R.array.h, false);
                    }
                } else if (plan.editMode == MODE_CONFIRM) {
                    cursorImage.setImageResource(R.drawable.M5);
                    showAtPoint(cursorImage, pointX, pointY);
                }
                break;
            case 12:
                if (plan.editMode == MODE_MEASURE) {
                    showOpeningPopup(pointX, pointY);
                } else if (plan.editMode == MODE_EDIT) {
                    this.touchX = pointX;
                    this.touchY = pointY;
                } else if (plan.editMode == MODE_CONFIRM) {
                    cursorImage.setImageResource(R.drawable.M5);
                    showAtPoint(cursorImage, pointX, pointY);
                }
                break;
            case 13:
                if (plan.editMode == MODE_MEASURE) {
                    showSettingsPopup(pointX, pointY);
                } else if (plan.editMode == MODE_EDIT) {
                    this.touchX = pointX;
                    this.touchY = pointY;
                } else if (plan.editMode == MODE_CONFIRM) {
                    cursorImage.setImageResource(R.drawable.M5);
                    showAtPoint(cursorImage, pointX, pointY);
                }
                break;
            case 15:
                if (plan.editMode == MODE_MEASURE) {
                    showToolPopup(pointX, pointY);
                } else if (plan.editMode == MODE_EDIT) {
                    this.touchX = pointX;
                    this.touchY = pointY;
                } else if (plan.editMode == MODE_CONFIRM) {
                    cursorImage.setImageResource(R.drawable.M5);
                    showAtPoint(cursorImage, pointX, pointY);
                }
                break;
            case 16:
                if (plan.editMode == MODE_MEASURE) {
                    showSwitchPopup(pointX, pointY);
                } else if (plan.editMode == MODE_EDIT) {
                    this.touchX = pointX;
                    this.touchY = pointY;
                } else if (plan.editMode == MODE_CONFIRM) {
                    cursorImage.setImageResource(R.drawable.M5);
                    showAtPoint(cursorImage, pointX, pointY);
                }
                break;
            case 17:
                if (plan.editMode == MODE_MEASURE) {
                    showToolPopup(pointX, pointY);
                } else if (plan.editMode == MODE_EDIT) {
                    this.touchX = pointX;
                    this.touchY = pointY;
                } else if (plan.editMode == MODE_CONFIRM) {
                    cursorImage.setImageResource(R.drawable.M5);
                    showAtPoint(cursorImage, pointX, pointY);
                }
                break;
            case 18:
                if (plan.editMode == MODE_CONFIRM) {
                    showFloatingPopup(pointX, pointY);
                }
                break;
            case 19:
                if (plan.editMode == MODE_EDIT) {
                    this.touchX = pointX;
                    this.touchY = pointY;
                } else if (plan.editMode == MODE_CONFIRM) {
                    showFurniturePopup(pointX, pointY);
                }
                break;
            default:
                break;
        }

    }

    private void onMeasureTipClick(View v) {
        startActivity(new Intent(this, MeasureTipActivity.class));
    }

    /**
     * Returns 12 when the selected wall has more than one segment and the selected segment has
     * kind 0; otherwise 11, including when no wall is selected. Example: a wall split by a door
     * into three segments, with one of its kind-0 pieces selected, gives 12.
     */
    private int currentDrawType() {
        RouteLayer wall = plan.selectedWall;
        if (wall == null) {
            return 11;
        }
        // A wall with one segment has no pieces, so its length is the whole wall's.
        if (wall.segments.size() == 1) {
            return 11;
        }

        // 当前选中线段是否是墙
        ShapeItem segment = plan.selectedSegment;
        if (segment != null && segment.kind == 0) {
            return 12;
        }

        return 11;
    }

    /**
     * Without an orientation sensor the angle is set by hand. If the compass is already fixed, a
     * popup offers show or hide; otherwise a tap fixes it at its current angle.
     */
    private void onCompassClick(View v) {
        if (sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).size() == 0) {
            showCompassPopup();
        } else if (compassImage.isSelected()) {
            showCompassModePopup();
        } else {
            compassImage.setSelected(true);
            if (plan.compass != null) {
                plan.compass.setEnabled(true);
            }
        }
    }

    /**
     * Popup with two choices that fix the compass or let it follow the sensor; both dismiss it.
     */
    private void showCompassModePopup() {
        View contentView = getLayoutInflater().inflate(R.layout.z1, null);
        View hideButton = contentView.findViewById(R.id.E);
        View showButton = contentView.findViewById(R.id.A);
        hideButton.setOnClickListener(view -> onHideCompassClick(view));
        showButton.setOnClickListener(view -> onShowCompassClick(view));
        popup = new AnchoredPopupWindow(contentView);
        popup.setAnimationStyle(R.style.f);
        popup.showAt(anchorLayout, Gravity.CENTER);
    }

    /**
     * The seek bar starts at the stored angle cast to an int, and each move turns the compass at
     * once.
     */
    private void showCompassPopup() {
        View contentView = getLayoutInflater().inflate(R.layout.A1, null);
        SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.Q7);
        if (plan.compass != null) {
            seekBar.setProgress((int) plan.compass.getValue());
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                plan.compass.setValue(i);
                rotateCompass(plan.compass);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        popup = new AnchoredPopupWindow(contentView);
        popup.setAnimationStyle(R.style.f);
        popup.showAt(anchorLayout, Gravity.CENTER);
    }

    private void onHideCompassClick(View v) {
        compassImage.setSelected(false);
        if (plan.compass != null) {
            plan.compass.setEnabled(false);
        }
        dismissPopup();
        showToast(R.string.l0, 1);
    }

    private void onShowCompassClick(View v) {
        compassImage.setSelected(true);
        if (plan.compass != null) {
            plan.compass.setEnabled(true);
        }
        dismissPopup();
    }

    /**
     * Turns the image about its centre in 200 ms from the last offset to minus the new value;
     * fillAfter keeps the final angle. Example: value 30 then 45 turns 0 to -30, then -30 to -45.
     */
    private void rotateCompass(Parameter compass) {
        Animation animation = new RotateAnimation(compass.getOffset(), -compass.getValue(),
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        compassImage.startAnimation(animation);
        // Stored so the next turn starts where this one ends.
        compass.setOffset(-compass.getValue());
    }

    /**
     * Flips whether dimensions are drawn; the snap button uses this.
     */
    private void toggleDimensions() {
        // 切换尺寸显示
        plan.dimensionsVisible ^= true;
        drawView.invalidate();
    }

    private void onSnapClick(View v) {
        toggleDimensions();
    }

    /**
     * Restores the viewport's last view and redraws.
     */
    private void centerView() {
        viewport.restoreLastView(); drawView.invalidate();
    }

    private void onCenterClick(View v) {
        centerView();
    }

    /**
     * Delegates to the view's registerView.
     */
    private void fitView() {
        drawView.registerView();
    }

    private void onFitClick(View v) {
        fitView();
    }

    /**
     * Only redraws the canvas.
     */
    private void onGridClick(View v) {
        refreshView();
    }

    /**
     * Advances from measuring to drawing with the mode tips shown.
     */
    private boolean tryFinish() {
        return tryCommit(true);
    }

    /**
     * Closes the room and enters MODE_MEASURE with the mode tips shown.
     */
    private boolean confirmStart() {
        return tryStartRoom(true);
    }

    /**
     * Places an inner wall across the room. findWallNearPoint picks a wall and fills pointA. A
     * point within 500 of a wall end is pulled inward, then the nearest wall along the normal
     * gives pointB. The midpoint must lie inside the room (tolerance 1). The new wall links both
     * walls and becomes the selection in mode 17.
     */
    void placeDrawnWall() {
        Vector32 pointA = new Vector32();
        Vector32 pointB = new Vector32();
        RouteLayer wall = plan.findWallNearPoint(pointA);
        if (wall != null) {
            Edge bounds = new Edge();
            wall.computeCornerPair(plan.room, bounds);
            // 靠近墙端点时移开一段距离
            if (pointA.distance(wall.start) < 500.0) {
                // Near an end the point becomes the projection, onto the wall line, of the room
                // corner moved 100 units along the wall. Example: a point 300 from the start ends
                // about 100 from the start corner.
                GeometryUtils.projectOntoLine(bounds.start.plus(wall.direction().scale(100.0)), wall.start, wall.end, pointA);
            } else if (pointA.distance(wall.end) < 500.0) {
                GeometryUtils.projectOntoLine(bounds.end.minus(wall.direction().scale(100.0)), wall.start, wall.end, pointA);
            }
            // buildTransform returns the wall's normal into the room, used as the search direction
            // for the opposite wall.
            Vector3 normal = wall.buildTransform(plan.room);
            RouteLayer other = plan.room.findNearestWall(pointA, normal, wall, pointB);
            if (other == null) {
                return;
            }
            Vector32 mid = GeometryUtils.midpoint(pointA, pointB);
            // A segment whose midpoint falls outside the room is refused with a toast, and nothing
            // is added.
            if (!plan.room.containsPoint(mid, 1.0)) {
                showToast(R.string.S0, 1);
                return;
            }
            DrawnWall frame = new DrawnWall(pointA, pointB);
            // New drawn walls start 200 wide; validateDrawnWall can change it.
            frame.width = 200.0;
            frame.startLink = wall;
            frame.endLink = other;
            plan.drawnWalls.add(frame);
            plan.clearSelection();
            plan.selectedDrawnWall = frame;
            plan.mode = 17;
            plan.cursor.assign(GeometryUtils.midpoint(frame.start, frame.end));
            showToast(R.string.Uc, 1);
            drawView.invalidate();
        }
    }

    /**
     * Adds a frame next to the wall found near the touch. It is placed off the wall's inner face,
     * selected in mode 15 with the cursor on it, and the wall's segments are rebuilt.
     */
    void placeFrame() {
        Vector32 position = new Vector32();
        RouteLayer wall = plan.findWallNearPoint(position);
        if (wall != null) {
            // The offset is half the wall width plus 100 along the inward normal. Example: a
            // 240-wide wall puts the frame 220 from the wall's centre line.
            Vector32 toolPosition = position.plus(wall.buildTransform(plan.room).scale(wall.width / 2.0 + 100.0));
            Frame frame = createFrame(toolPosition, wall);
            if (frame != null) {
                plan.clearSelection();
                plan.selectedFrame = frame;
                plan.mode = 15;
                plan.cursor.assign(toolPosition);
                wall.rebuildSegments(plan);
                showToast(R.string.Tc, 1);
                drawView.invalidate();
            }
        }
    }

    /**
     * A null result from addFrame shows a toast, and the caller then does nothing.
     */
    private Frame createFrame(Vector32 position, RouteLayer wall) {
        Frame frame = plan.addFrame(position, wall);
        if (frame == null) {
            showToast(R.string.bd, 0);
        }
        return frame;
    }

    /**
     * Adds a door or window of itemType to the wall found near the touch and selects it. Pieces
     * where isOpening() is true select mode 12, the others mode 13, each with its own toast.
     */
    void placeOpening(int itemType) {
        Vector32 toolPoint = new Vector32();
        if (plan == null) {
            return;
        }
        RouteLayer wall = plan.findWallNearPoint(toolPoint);
        if (wall != null) {
            Wall piece = addItem(wall, null, itemType, toolPoint);
            if (piece == null) {
                return;
            }
            plan.clearSelection();
            plan.selectedOpening = piece;
            plan.cursor.assign(toolPoint);
            if (piece.isOpening()) {
                plan.mode = 12;
                showToast(R.string.Rc, 1);
            } else {
                plan.mode = 13;
                showToast(R.string.Tc, 1);
            }

        }
    }

    // 创建部件
    private Wall addItem(RouteLayer wall, RectF rect, int type, Vector32 point) {
        // Creates the piece on the segment under point and inserts it into the wall. A point on no
        // segment shows a toast and returns null. The piece's height is the span compared with the
        // segment length.
        ShapeItem edge = wall.findSegmentAt(point);
        if (edge == null) {
            showToast(R.string.cd, 1);
            return null;
        }
        Wall piece = DrawingUtils.createPreset(type);
        Vector32 start = piece.start;
        start.set(point.x, point.y, start.z);
        piece.track = wall;
        Vector32 end1 = new Vector32();
        Vector32 end2 = new Vector32();
        Vector32 hit = new Vector32();
        // The span is capped at the segment length minus 100. Example: a 900 preset on an 850
        // segment becomes 750.
        if (piece.height >= edge.length() - 100.0) {
            piece.height = edge.length() - 100.0;
        }
        piece.computeEnds(1.0, end1, end2);
        end2.z = 0.0;
        end1.z = 0.0;
        // 超出墙段时移回墙内
        if (!edge.isWithinReach(end1, hit, 1.0)) {
            // If an end of the span lies outside the segment, the piece moves along the segment by
            // that overshoot plus 1, toward the inside. Only one end is corrected.
            double distance = end1.distance(edge.start);
            Vector32 position = piece.start;
            position.assign(position.plus(edge.direction().scale(distance + 1.0)));
        } else if (!edge.isWithinReach(end2, hit, 1.0)) {
            double distance = end2.distance(edge.end);
            Vector32 position = piece.start;
            position.assign(position.minus(edge.direction().scale(distance + 1.0)));
        }
        // Registered in both the plan and the wall. Marks are cleared and nodes re-sorted before
        // the segments are rebuilt, because the new piece splits a segment.
        plan.openings.add(piece);
        wall.nodes.add(piece);
        wall.clearMarks();
        wall.sortNodesBySide();
        wall.rebuildSegments(plan);
        RoomOutline room = plan.room;
        if (room != null) {
            Vector3 dir = wall.buildTransform(room);
            // With a room, the facing comes from the wall's inward normal. For openings, thickness
            // (0 or 1) depends on which half of the wall holds the start and on whether the
            // normal's perpendicular matches the wall direction; other pieces face the reversed
            // normal.
            if (piece.isOpening()) {
                piece.end.copyFrom(dir);
                Vector3 perpendicular = dir.perpendicular();
                double distance = piece.start.distance(wall.start);
                // Example: a 4000 wall, a piece 1000 from its start, and a perpendicular that
                // matches the wall direction gives thickness 1; the same piece at 3000 gives 0.
                if (perpendicular.almostEquals(wall.direction(), 0.01)) {
                    if (distance < wall.length() / 2.0) {
                        piece.thickness = 1;
                    } else {
                        piece.thickness = 0;
                    }
                } else if (distance < wall.length() / 2.0) {
                    piece.thickness = 0;
                } else {
                    piece.thickness = 1;
                }
            } else {
                piece.end.copyFrom(dir.negate());
            }
        } else {
            Point centerPoint = new Point();
            if (rect != null) {
                // 判断方向
                centerPoint.set((int) rect.centerX(), (int) rect.centerY());
                // Without a room, the piece faces whichever wall normal is closer in angle to the
                // direction from point toward the rectangle's centre on screen; with no rectangle
                // it takes the plain perpendicular.
                Vector3 dir = viewport.screenToWorld(centerPoint).minus(point).normalize();
                Vector3 centerDir = wall.direction().perpendicular();
                // 反方向
                Vector3 reverseCenterDir = new Vector3(centerDir);
                reverseCenterDir.x = -reverseCenterDir.x;
                reverseCenterDir.y = -reverseCenterDir.y;
                reverseCenterDir.z = -reverseCenterDir.z;
                double angle1 = dir.angleTo(centerDir);
                double angle2 = dir.angleTo(reverseCenterDir);
                // Angles are folded into 0..π before comparing. Example: 5.9 becomes 2π - 5.9 ≈
                // 0.38, which beats 2.76, so centerDir wins.
                if ((angle1 > Math.PI ? 2 * Math.PI - angle1 : angle1)
                        < (angle2 > Math.PI ? 2 * Math.PI - angle2 : angle2)) {
                    piece.end = centerDir;
                } else {
                    piece.end = reverseCenterDir;
                }
            } else {
                piece.end = wall.direction().perpendicular();
            }
        }

        drawView.invalidate();

        plan.markDirty();

        return piece;
    }

    /**
     * Selects a wall, moves the cursor to its midpoint and lets the plan refresh its selection
     * state.
     */
    private void selectWall(RouteLayer wall) {
        plan.selectedWall = wall;
        plan.cursor = GeometryUtils.midpoint(wall.start, wall.end);
        plan.updateSelection();
        drawView.invalidate();
    }

    /**
     * Picks the next wall to measure after a length is set. The neighbour at the start side wins
     * if it is in the paired list, then the neighbour at the end side. If only this wall is
     * paired, the next paired wall in list order is picked, wrapping around. Otherwise the
     * end-side neighbour is chosen anyway.
     */
    private void selectTarget(RouteLayer wall) {
        ArrayList<RouteLayer> pairedWalls = new ArrayList<>();
        plan.countPairedWalls(pairedWalls);
        // 选中起点相邻的墙
        RouteLayer neighbour = wall.startSide.findOther(wall);
        if (pairedWalls.contains(neighbour)) {
            selectWall(neighbour);
            return;
        }
        // 选中终点相邻的墙
        neighbour = wall.endSide.findOther(wall);
        if (pairedWalls.contains(neighbour)) {
            selectWall(neighbour);
            return;
        }

        // Example: list [A, B, C] and wall C gives (2 + 1) % 3 = 0, so A is selected.
        if (pairedWalls.contains(wall)) {
            selectWall(pairedWalls.get((pairedWalls.indexOf(wall) + 1) % pairedWalls.size()));
            return;
        }
        // Fallback that ignores pairing.
        selectWall(wall.endSide.findOther(wall));
    }

    /**
     * Animates out only views that are still showing, so repeated calls cost nothing.
     */
    private void hideView(View view) {
        if (view != null && view.getVisibility() != View.GONE) {
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.b));
            view.setVisibility(View.GONE);
        }
    }

    void hideAllPanels() {
        hideView(cursorImage);
        hideView(popupSwitch);
    }

    private void dismissPopup() {
        PopupWindow window = popup;
        if (window != null && window.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Closes the tool panel when a touch lands outside its screen rectangle, grown by 5 dp, and
     * restores the toggle icon.
     */
    private void hidePanelOnTouch(MotionEvent event) {
        Rect rect = BusinessUtil.getViewScreenRect(panelLayout);
        // The 5 dp margin keeps touches just beside the panel from closing it.
        BusinessUtil.inflateRect(rect, AppUtils.dp2px(this, 5.0f));
        if (panelLayout.getVisibility() == View.VISIBLE
                && !BusinessUtil.pointInRect(new Point((int) event.getRawX(), (int) event.getRawY()), rect)) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.e);
            panelLayout.startAnimation(animation);
            panelLayout.setVisibility(View.GONE);
            // 修改图标
            panelToggle.setImageResource(R.drawable.k2);
        }
    }

    //region "弹窗"
    private void showPopupWith(View view, float x, float y, DismissCheck verifyCallback, boolean focusable) {
        // The popup is built without forcing the keyboard and is not stored in the popup field.
        showPopupAt(createPopup(view, focusable, false), view, x, y, verifyCallback);
    }

    /**
     * Builds a wrap-content popup with the shared animation. The focusable argument only sets
     * whether outside touches reach the popup.
     */
    private AnchoredPopupWindow createPopup(View contentView, boolean focusable, boolean adjustResize) {
        AnchoredPopupWindow popupWindow = new AnchoredPopupWindow(contentView);
        // With adjustResize and no meter connected the keyboard is forced open; in every other
        // case the window only resizes for it.
        if (adjustResize && !BluetoothConnectionHelper.isConnected()) {
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        popupWindow.setAnimationStyle(R.style.f);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // This is the only use of the focusable argument here.
        popupWindow.setOutsideTouchable(focusable);
        return popupWindow;
    }

    /**
     * Wires the layout's W8 button to confirm and V8 to cancel, resets the toolbar on dismissal,
     * and shows the popup at (x, y) against the R2 view.
     */
    private void showPopupAt(AnchoredPopupWindow popupWindow, View view, float x, float y, DismissCheck verifyCallback) {
        View cancelButton = view.findViewById(R.id.V8);
        View confirmButton = view.findViewById(R.id.W8);
        if (confirmButton != null) {
            // Confirm closes the popup only when the check passes. A failed check leaves it open
            // so the user can correct the field.
            confirmButton.setOnClickListener(s -> onConfirmTap(verifyCallback, popupWindow, s));
        }
        if (cancelButton != null) {
            // Cancel only sends a status request to the meter; the popup stays open.
            cancelButton.setOnClickListener(s -> onCancelTap(s));
        }
        // Runs on every dismissal, including one caused by an outside touch.
        popupWindow.setOnDismissListener(() -> onDismissReset());
        popupWindow.showAnchored(findViewById(R.id.R2), (int) x, (int) y, 0);
    }

    /**
     * Sends a status request to the meter through the helper; nothing is closed.
     */
    private static void onCancelTap(View v) {
        BluetoothConnectionHelper.sendStatusRequest();
    }

    private static void onConfirmTap(DismissCheck verifyCallback, AnchoredPopupWindow popupWindow, View s) {
        if (verifyCallback.canDismiss()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Check run by a popup's confirm button. true lets the popup close; the validators return
     * false after showing their ValidationError.
     */
    interface DismissCheck {
        boolean canDismiss();
    }

    /**
     * Clears popup fields and sets the toolbar back to item 0, reloading that mode's items in EDIT
     * or CONFIRM.
     */
    private void onDismissReset() {
        clearPopupState();
        toolSwitch.setSelectedIndex(0);
        if (plan.editMode == MODE_EDIT) {
            toolSwitch.setItems(R.array.e, false);
        } else if (plan.editMode == MODE_CONFIRM) {
            toolSwitch.setItems(R.array.i, false);
        }
    }

    /**
     * Presses the confirm button of the stored popup, so a meter reading can confirm a one-field
     * popup. It does nothing when no popup is stored or the layout has no W8 button.
     */
    private void triggerPopupAction() {
        PopupWindow window = popup;
        if (window != null) {
            View button = window.getContentView().findViewById(R.id.W8);
            if (button != null) {
                button.performClick();
            }
        }
    }

    private void confirmText(EditText editText, View view) {
        if (validateAndSetH(editText)) {
            dismissPopup();
        }
    }

    /**
     * Confirmed redraw: hides the cursor, resets the view's drawing state, marks the plan dirty
     * and returns editState to 0.
     */
    private void onResetConfirm(DialogInterface dialog, int which) {
        hideView(cursorImage);
        drawView.resetState();
        plan.markDirty();
        editState = 0;
    }

    /**
     * Key "un" adds a 1600 by 400 placeholder with a fixed name; any other key is a furniture code
     * passed to addFurniture. The picker closes in both cases.
     */
    private void onItemPicked(String[] types, AnchoredPopupWindow dialog, AdapterView adapterView, View view, int i, long id) {
        String type = types[i];
        if (type.equals("un")) {
            addPlaceholder(getString(R.string.hi), 1600.0, 400.0);
        } else {
            addFurniture(type);
        }
        dialog.dismiss();
    }

    private void onDialogDismissed() {
        clearPopupState();
    }

    private static void onInputCancelTap(View v) {
        BluetoothConnectionHelper.sendStatusRequest();
    }

    private static void onHeightCancelTap(View v) {
        BluetoothConnectionHelper.sendStatusRequest();
    }

    /**
     * Back while the height field has focus closes the popup and consumes the key, so the activity
     * does not step back a mode.
     */
    private boolean onKeyDone(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissPopup();
            return true;
        }

        return false;
    }

    private void onRotateClick(View v) {
        rotateView();
    }

    private void onPartDeleteClick(View v) {
        showDeleteWindowDialog();
        dismissPopup();
    }

    private void onResetFurnitureClick(AnchoredPopupWindow dialog, View v) {
        resetFurniture();
        dialog.dismiss();
    }

    private void onTagClick(View v) {
        openRoomTag();
        dismissPopup();
    }
    //endregion

    private void setFurnitureSticky(boolean sticky) {
        // autoNear is 1 when sticky and 0 otherwise; the item is rebuilt at once so the change
        // shows.
        Furniture furniture = plan.selectedFurniture;
        furniture.autoNear = sticky ? 1 : 0;
        furniture.rebuild(false, viewport);
        plan.markDirty();
    }

    private void onStickSwitch(CompoundButton buttonView, boolean isChecked) {
        setFurnitureSticky(isChecked);
    }

    private void rotateView() {
        if (plan.mode == 19) {
            // Each tap turns the furniture by π/4, so eight taps make a full turn. It only works
            // in mode 19.
            plan.selectedFurniture.rotateBy(Math.PI / 4.0);
            plan.selectedFurniture.rebuild(false, viewport);
            drawView.invalidate();
        }
    }

    private void resetFurniture() {
        if (plan.mode == 19) {
            plan.resetFurniture();
            drawView.invalidate();
        }
    }

    /**
     * Adds furniture with id 0 named name, sized width by height through setPosition as in
     * validateFurniture, and places it in the plan. The model is looked up in the cache first and
     * loaded from assets on a miss.
     */
    private void addPlaceholder(String name, double width, double height) {
        Furniture furniture = new Furniture(0);
        if (!furniture.bindSource(DrawingHelper.roomCache)) {
            // The loaded model is cached even when the load returns null.
            ModelDefinition model = furniture.source = DrawingHelper.loadRoomFromAssets(furniture.id, this);
            DrawingHelper.roomCache.put(furniture.id, model);
        }
        furniture.name = name;
        furniture.setPosition(width, height);
        furniture.rebuild(true, viewport);
        plan.placeFurniture(furniture);
        drawView.invalidate();
        plan.markDirty();
    }

    /**
     * Queues a save without closing, then exports the plan as <room_id>.xoc in the room folder and
     * opens the cloud plan screen with that path and the room and customer ids. If there is no
     * layout data it shows a toast and stops, though the save is already queued.
     */
    private void forwardToCloudPlan() {
        saveInBackground(false);
        LayoutTemplate data = plan.buildSaveData();
        if (data == null) {
            showToast(R.string.K0, 1);
            return;
        }
        // The same path that exportArrange writes.
        String xocPath = roomDir + "/" + roomBean.room_id + ".xoc";
        data.exportXml(this, xocPath);

        StatService.onEvent(this, "3_cloudplan", roomBean.room_name + ":" + roomBean.room_id, 1);

        Intent intent = new Intent();
        intent.putExtra("roomType", roomBean.room_type);
        intent.putExtra("cid", customer.getCid());
        intent.putExtra("xoc", xocPath);
        intent.putExtra("roomId", roomBean.room_id);
        intent.putExtra("roomName", roomBean.room_name);
        intent.putExtra("bIsTemp", customer.isTemp());
        startActivityByName("com.renlalio.cloudlibrary.activity.CloudPlanActivity", intent);
    }

    private void addFurniture(String name) {
        // The key's first character is dropped and the rest parsed as the id. Example: "f102"
        // gives 102.
        int id = DrawingHelper.parseIntSafe(name.substring(1));
        Furniture furniture = new Furniture(id);
        // 加载模型
        if (!furniture.bindSource(DrawingHelper.roomCache)) {
            ModelDefinition source = DrawingHelper.loadRoomFromAssets(furniture.id, this);
            if (source != null) {
                furniture.source = source;
                furniture.autoNear = source.autoNear;
                DrawingHelper.roomCache.put(furniture.id, source);
            } else {
                showToast(R.string.U0, 1);
            }
        } else {
            furniture.autoNear = furniture.source.autoNear;
        }
        // The furniture takes its size from the model's dimension before it is rebuilt and placed.
        Vector32 size = furniture.size;
        Vector32 extent = furniture.source.dimension;
        size.set(extent.x, extent.y, extent.z);
        // 创建模型
        furniture.rebuild(false, viewport);

        plan.placeFurniture(furniture);

        drawView.invalidate();

        plan.markDirty();
    }

    void placePassage(int kind) {
        // Second tap: it needs a wall other than the first. createPath joins the two points, and
        // on success the passage is selected in mode 16 and the pending state cleared. A null path
        // or a wrong tap shows a toast and keeps the first wall pending.
        if (pendingPlace) {
            // 第二次点击，选择另一面墙
            Vector32 secondPoint = new Vector32();
            RouteLayer secondTarget = plan.findWallNearPoint(secondPoint);
            if (secondTarget != null) {
                RouteLayer firstTarget = pendingWall;
                // Tapping the same wall again, or no wall, falls through to the Fc toast.
                if (secondTarget != firstTarget) {
                    Path2 passage = plan.createPath(pendingKind, firstTarget, pendingPoint, secondTarget, secondPoint);
                    if (passage == null) {
                        showToast(R.string.Gc, 0);
                        return;
                    }
                    plan.clearSelection();
                    plan.mode = 16;
                    plan.selectedPassage = passage;
                    plan.cursor.assign(pendingPoint);
                    pendingPlace = false;
                    pendingWall = null;
                    pendingKind = 0;
                    showToast(R.string.Ic, 1);
                    drawView.invalidate();
                    return;
                }
            }
            showToast(R.string.Fc, 0);
            return;
        }
        // First tap: the point is kept even when no wall is found, but pendingPlace is set only
        // when one is.
        Vector32 point = pendingPoint = new Vector32();
        RouteLayer wall = plan.findWallNearPoint(point);
        if (wall != null) {
            pendingPlace = true;
            pendingWall = wall;
            pendingKind = kind;
            showToast(R.string.Ec, 0);
        }
    }

    /**
     * The work is done in the loop condition: it stops at the first field whose moveFocus call
     * moved focus. Example: three fields with focus on the second, moveFocus(0) fails and
     * moveFocus(1) moves focus to the third. Focus on the last field never moves.
     */
    private void moveToNextField() {
        for (int eid = 0; eid < editTexts.length - 1 && !moveFocus(eid); eid++) {
        }
    }

    /**
     * Writes the plan file on the main thread, adds the first label block from <room_id>tag.xml to
     * its text, exports the .xoc, and starts MatchActivity with request code 4; onActivityResult
     * imports what comes back.
     */
    private void exportArrange() {
        if ((roomBean.room_id == null) || (roomDir == null)) {
            showToast(R.string.L0, 0);
            return;
        }

        saveXtd();
        String content = FileTextUtils.readFileText(xtdPath);
        String pathTag = roomDir + "/" + roomBean.room_id + "tag.xml";
        if (new File(pathTag).exists()) {
            // 把标签插入到xtd内容中
            String xmlTagString = FileTextUtils.readFileText(pathTag);
            // Takes the first <label>…</label> block only.
            int nStart = xmlTagString.indexOf("<label>", 0);
            int nEnd = xmlTagString.indexOf("</label>", nStart);

            if ((nStart >= 0) && (nEnd > nStart)) {
                // 8 is the length of "</label>", so the substring includes the closing tag.
                // Example: a start at 10 and a closing tag at 50 give the range 10 to 58.
                nEnd += 8;
                String xmlTag = xmlTagString.substring(nStart, nEnd);
                int insertAt = content.indexOf("</MData>");
                // The block goes in just before the plan's closing MData tag, or not at all if
                // that tag is missing or at position 0.
                if (insertAt > 0) {
                    content = content.substring(0, insertAt) + xmlTag + content.substring(insertAt);
                }
            }
        }

        // Without layout data nothing is sent, but the plan file has already been saved.
        LayoutTemplate data = plan.buildSaveData();
        if (data == null) {
            showToast(R.string.M0, 1);
            return;
        }

        String xocPath = roomDir + "/" + roomBean.room_id + ".xoc";
        data.exportXml(this, xocPath);

        if (content != null) {
            Intent intent = new Intent();
            intent.putExtra("xtd", content);
            intent.putExtra("xoc", xocPath);
            intent.putExtra("type", "arrange");
            // The plan text and xoc path are passed under type "arrange".
            startActivityForResultByName("com.renlalio.cloudlibrary.activity.MatchActivity", intent, 4);
        } else {
            showToast(R.string.N0, 0);
        }
    }

    /**
     * Works only for a wall segment (kind 0) in mode 11. When bit 2 of linkCount is set, bit 1 is
     * flipped through updateSegmentFlags and the selection cleared; otherwise the selection moves
     * on to the next segment.
     */
    private void toggleSegmentSide() {
        if (plan.mode == 11) {
            ShapeItem segment = plan.selectedSegment;
            if (segment != null && segment.kind == 0) {
                // Example: linkCount 3 has both bits and passes 0; linkCount 2 passes 1.
                if ((segment.linkCount & 2) == 2) {
                    if ((segment.linkCount & 1) == 1) {
                        ShapeItem current = plan.selectedSegment;
                        current.owner.updateSegmentFlags(current, 0);
                    } else {
                        ShapeItem current = plan.selectedSegment;
                        current.owner.updateSegmentFlags(current, 1);
                    }
                    plan.clearSelection();
                    drawView.invalidate();
                } else {
                    selectNextItem(false);
                }
            }
        }
    }

    /**
     * Moves the selection to the segment after the selected one on the same wall, wrapping at the
     * end, and sets plan.mode and the selected element from its kind. With placeItem, segments
     * already handled are skipped.
     */
    private void selectNextItem(boolean placeItem) {
        ShapeItem seg = plan.selectedSegment;
        if (seg == null) {
            return;
        }

        int currentIndex = seg.owner.segments.indexOf(seg);

        int index;
        if (currentIndex != -1) {
            index = currentIndex + 1;
            if (index == plan.selectedSegment.owner.segments.size()) {
                index = 0;
            }
        } else {
            // A segment missing from its wall keeps index -1 and leaves through the range check
            // below.
            index = currentIndex;
        }

        if (index > plan.selectedSegment.owner.segments.size() || index < 0) {
            return;
        }

        ShapeItem nextSegment = plan.selectedSegment.owner.segments.get(index);
        // A linked segment ends the scan only when it is an unlocked opening (kind 1) or an open
        // frame (kind 2); unlinked ones end it at once. Coming back to the start index ends with a
        // redraw and no change.
        if (placeItem && nextSegment.linkCount != 0) {
            // 跳过已确认的线段
            while (true) {
                index++;
                if (index == plan.selectedSegment.owner.segments.size()) {
                    index = 0;
                }
                nextSegment = plan.selectedSegment.owner.segments.get(index);
                if (nextSegment.linkCount != 0) {
                    int kind = nextSegment.kind;
                    // The index check stops the loop from skipping past the start once it wraps.
                    if ((kind != 1 || nextSegment.handle.locked) && (kind != 2 || nextSegment.dimension.closed) && index != currentIndex) {
                        continue;
                    }
                }
                if (index == currentIndex) {
                    drawView.invalidate();
                    return;
                }
                break;
            }
        }

        plan.clearSelection();

        plan.selectedSegment = nextSegment;
        plan.cursor.assign(nextSegment.midpoint());
        // Kind 0 selects the wall (mode 11). Kind 1 selects a passage when the handle's type is 8
        // (mode 16), otherwise an opening (12 or 13). Any other kind selects a frame (15).
        int kind = nextSegment.kind;
        if (kind == 0) {
            plan.mode = 11;
            plan.selectedWall = nextSegment.owner;
        } else if (kind == 1) {
            Wall opening = nextSegment.handle;
            if (opening.type == 8) {
                plan.mode = 16;
                plan.selectedPassage = opening.owner;
            } else {
                plan.mode = opening.isOpening() ? 12 : 13;
                plan.selectedOpening = nextSegment.handle;
            }
        } else {
            plan.mode = 15;
            plan.selectedFrame = nextSegment.dimension;
        }

        drawView.invalidate();
    }

    /**
     * Loads template 1 and starts the room. It works only in MODE_IDLE with plan.mode 10; a plan
     * with walls asks first, after a vibration, and the toolbar goes back to its previous item.
     */
    private void showRoundTemplateDialog() {
        if (plan.editMode != MODE_IDLE) {
            showHint(R.string.o0);
            return;
        }
        if (plan.mode != 10) {
            showHint(R.string.n0);
            return;
        }
        if (plan.hasWalls()) {
            // Reverts to the last selected item, or to item 3 when the last one was this
            // template's own item 2.
            if (this.toolSwitch.getLastSelectedIndex() != 2) {
                this.toolSwitch.revertToIndex(this.toolSwitch.getLastSelectedIndex());
            } else {
                this.toolSwitch.revertToIndex(3);
            }
            DrawingHelper.vibrateDevice(this, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
            builder.setTitle(R.string.Ma);
            builder.setMessage(R.string.Ja);
            builder.setPositiveButton(R.string.Al, (d, w) -> onRoundClick(d, w));
            builder.setNeutralButton(R.string.Cf, null);
            builder.show();
        } else {
            setStructure(1);
        }
    }

    private void onRoundClick(DialogInterface d, int i) {
        setStructure(1);
    }

    /**
     * Same flow as the round template, for template 0 on toolbar item 1.
     */
    private void showSquareTemplateDialog() {
        if (plan.editMode != MODE_IDLE) {
            showHint(R.string.o0);
            return;
        }

        if (plan.mode != 10) {
            showHint(R.string.n0);
            return;
        }
        if (plan.hasWalls()) {
            if (this.toolSwitch.getLastSelectedIndex() != 1) {
                this.toolSwitch.revertToIndex(this.toolSwitch.getLastSelectedIndex());
            } else {
                this.toolSwitch.revertToIndex(3);
            }
            DrawingHelper.vibrateDevice(this, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
            builder.setTitle(R.string.Ma);
            builder.setMessage(R.string.Ka);
            builder.setPositiveButton(R.string.Al, (d, w) -> onFirstChoice(d, w));
            builder.setNeutralButton(R.string.Cf, null);
            builder.show();
        } else {
            setStructure(0);
        }
    }

    private void onFirstChoice(DialogInterface d, int i) {
        setStructure(0);
    }

    /**
     * Loads the template, resets editState, then closes it into a room and enters MODE_MEASURE if
     * possible.
     */
    private void setStructure(int templateType) {
        // 加载模版
        plan.loadTemplate(templateType);
        editState = 0;
        confirmStart();
    }

    /**
     * Copies the fields into a new array; the order is the focus order used by moveToNextField and
     * the meter handler. A null argument leaves the old array in place.
     */
    private void bindEditTexts(EditText... edits) {
        if (edits != null) {
            editTexts = new EditText[edits.length];
            for (int i = 0; i < edits.length; i++) {
                editTexts[i] = edits[i];
            }
        }
    }

    /**
     * Applies frame width and depth, each 10 to 5000. A width change moves the frame's joint on
     * its wall; a depth change grows the frame inward. It returns true for any in-range input, so
     * the popup closes even when the width move failed and the qd toast shows.
     */
    private boolean validateFrame(EditText viewA, EditText viewB) {
        InputValidator validator = new InputValidator(this);
        double newDepth;
        double newWidth;
        try {
            newWidth = validator.getDoubleInRange(viewA, 10.0, 5000.0, getString(R.string.hd));
            newDepth = validator.getDoubleInRange(viewB, 10.0, 5000.0, getString(R.string.kd));
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        Vector3 normal = plan.selectedFrame.startEdge.buildTransform(plan.room);
        Frame frame = plan.selectedFrame;
        boolean isSuccess;
        // Width changes go through tryMoveJoint, so the frame is marked closed only when the move
        // succeeds.
        if (frame.width != newWidth) {
            // 找到墙上的位置
            Vector32 origin = new Vector32(plan.selectedFrame.origin);
            Frame current = plan.selectedFrame;
            // The joint point sits half the frame depth plus half the wall width back from the
            // frame's origin along the normal, on the wall's centre line. Example: depth 600 and
            // wall 240 move it 420.
            Vector32 delta = origin.minus(normal.scale((current.height + current.startEdge.width) / 2.0));
            delta.z = 0.0;
            isSuccess = plan.tryMoveJoint(plan.selectedFrame.startEdge, delta, newWidth, true, 3);
            if (isSuccess) {
                Frame edited = plan.selectedFrame;
                edited.width = newWidth;
                edited.closed = true;
            }
        } else {
            frame.closed = true;
            isSuccess = true;
        }

        Frame current = plan.selectedFrame;
        double depth = current.height;
        // The origin moves half the depth change along the normal, keeping the wall side in place.
        // Example: 600 to 800 moves it 100.
        if (depth != newDepth) {
            current.height = newDepth;
            Vector32 position = current.origin;
            position.assign(position.plus(normal.scale((newDepth - depth) / 2.0)));
        }

        plan.selectedFrame.rebuildPoints();
        plan.selectedFrame.closed = true;

        plan.markDirty();
        plan.clearSelection();
        drawView.invalidate();

        if (!isSuccess) {
            showToast(R.string.qd, 1);
        }
        // Also true after a failed width move.
        return true;
    }

    /**
     * Reads the room height, 1000 to 20000, into plan.offset. checkEnoughSpace later needs at
     * least 1000.
     */
    private boolean validateAndSetH(EditText editText) {
        InputValidator validator = new InputValidator(this);
        double newVal;
        try {
            // 高度
            newVal = validator.getDoubleInRange(editText, 1000.0, 20000.0, getString(R.string.wd));
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        // Written only when different, so an unchanged value does nothing.
        if (plan.offset != newVal) {
            plan.offset = newVal;
        }

        return true;
    }

    /**
     * Applies drawn wall width and the second value (stored in maxLength), each 10 to 5000, then
     * slides the wall to the entered position, 0 to 5000. The popup closes even if the slide
     * fails, after the vd toast.
     */
    private boolean validateDrawnWall(EditText widthEdit, EditText heightEdit, EditText lengthEdit) {
        InputValidator validator = new InputValidator(this);
        double newWidth;
        double newHeight;
        double newLength;
        try {
            newWidth = validator.getDoubleInRange(widthEdit, 10.0, 5000.0, getString(R.string.kd));
            newHeight = validator.getDoubleInRange(heightEdit, 10.0, 5000.0, getString(R.string.md));
            newLength = validator.getDoubleInRange(lengthEdit, 0.0, 5000.0, getString(R.string.ud));
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        DrawnWall drawnWall = plan.selectedDrawnWall;
        drawnWall.width = newWidth;
        drawnWall.maxLength = newHeight;
        // flipped marks the wall as edited: showDeleteDrawnWallDialog then asks before deleting
        // and showEditHint picks its message from it.
        drawnWall.flipped = true;

        // 沿墙滑动
        boolean isSuccess = drawnWall.slideAlong(newLength, plan.room);

        plan.markDirty();
        plan.clearSelection();
        drawView.invalidate();

        if (!isSuccess) {
            showToast(R.string.vd, 1);
        }

        return true;
    }

    /**
     * Applies window width (200 to 8000) through setOpeningWidth, height (200 to 6000) into length
     * and elevation (0 to 4000) into start.z, then locks the piece. A failed width move shows its
     * own hint, and the other values are still applied.
     */
    private boolean validateThree(EditText viewA, EditText viewB, EditText viewC) {
        InputValidator validator = new InputValidator(this);
        double newWidth;
        double newHeight;
        double newElevation;
        try {
            newWidth = validator.getDoubleInRange(viewA, 200.0, 8000.0, getString(R.string.kd));
            newHeight = validator.getDoubleInRange(viewB, 200.0, 6000.0, getString(R.string.ld));
            newElevation = validator.getDoubleInRange(viewC, 0.0, 4000.0, getString(R.string.md));
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        // Width needs a joint move on the wall; the other values are plain fields.
        setOpeningWidth(newWidth);
        Wall opening = plan.selectedOpening;
        opening.length = newHeight;
        opening.start.z = newElevation;
        opening.locked = true;

        plan.markDirty();
        plan.clearSelection();
        drawView.invalidate();

        return true;
    }

    private boolean validateOpeningFields(EditText viewA, EditText viewB) {
        return validateTwo(viewA, viewB);
    }

    /**
     * Applies door width (300 to 6000) through setOpeningWidth and height (600 to 6000) into
     * length, then locks the piece.
     */
    private boolean validateTwo(EditText viewA, EditText viewB) {
        InputValidator validator = new InputValidator(this);
        double newVal1;
        double newVal2;
        try {
            newVal1 = validator.getDoubleInRange(viewA, 300.0, 6000.0, getString(R.string.kd));
            newVal2 = validator.getDoubleInRange(viewB, 600.0, 6000.0, getString(R.string.ld));
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        setOpeningWidth(newVal1);
        Wall opening = plan.selectedOpening;
        opening.length = newVal2;
        opening.locked = true;

        plan.markDirty();
        plan.clearSelection();
        drawView.invalidate();

        return true;
    }

    /**
     * Reads a length up to 30000. With a segment selected the floor is 0, otherwise 100, so a
     * whole wall cannot be shorter than 100. The value goes to applyLength with the given type.
     */
    private boolean validateValue(EditText editText, final int aType) {
        InputValidator validator = new InputValidator(this);
        double value;
        try {
            // Example: 50 passes for a segment but fails for a whole wall.
            if (plan.selectedSegment != null) {
                value = validator.getDoubleInRange(editText, 0.0, 30000.0, getString(R.string.xd));
            } else {
                value = validator.getDoubleInRange(editText, 100.0, 30000.0, getString(R.string.xd));
            }
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        applyLength(value, aType);
        return true;
    }

    /**
     * Passage width 400..4000, offset 0..3000, height 0..2000. validatePassageFields passes the
     * three fields in that order.
     */
    private boolean validatePassage(EditText aLength, EditText aWidth, EditText aHeight) {
        InputValidator validator = new InputValidator(this);
        double newLength;
        double newWidth;
        double newHeight;
        try {
            newLength = validator.getDoubleInRange(aLength, 400.0, 4000.0, getString(R.string.ld));
            newWidth = validator.getDoubleInRange(aWidth, 0.0, 3000.0, getString(R.string.id));
            newHeight = validator.getDoubleInRange(aHeight, 0.0, 2000.0, getString(R.string.gd));
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        // Values go into width, offset and maxLength in field order; selected marks the passage as
        // edited, which makes delete ask for confirmation.
        Path2 passage = plan.selectedPassage;
        passage.width = newLength;
        passage.offset = newWidth;
        passage.maxLength = newHeight;
        passage.selected = true;

        plan.markDirty();
        plan.clearSelection();

        drawView.invalidate();
        return true;
    }

    /**
     * Applies five fields for a type-6 window: length 300 to 8000 as width, width 400 to 4000 into
     * length, thickness 0 to 4000 into start.z, height 100 to 3000 into offset and angle 30 to 150
     * degrees.
     */
    private boolean validatePolygon(EditText aLength, EditText aWidth, EditText aThickness, EditText aHeight, EditText aAngle) {
        InputValidator validator = new InputValidator(this);
        double newLength;
        double newWidth;
        double newThickness;
        double newHeight;
        double newAngle;
        try {
            newLength = validator.getDoubleInRange(aLength, 300.0, 8000.0, getString(R.string.kd));
            newWidth = validator.getDoubleInRange(aWidth, 400.0, 4000.0, getString(R.string.ld));
            newThickness = validator.getDoubleInRange(aThickness, 0.0, 4000.0, getString(R.string.md));
            newHeight = validator.getDoubleInRange(aHeight, 100.0, 3000.0, getString(R.string.nd));
            newAngle = validator.getDoubleInRange(aAngle, 30.0, 150.0, getString(R.string.pd));
        } catch (ValidationError error) {
            error.show();
            return false;
        }

        setOpeningWidth(newLength);
        Wall opening = plan.selectedOpening;
        opening.offset = newHeight;
        opening.start.z = newThickness;
        opening.length = newWidth;
        // Degrees to radians. Example: 90 gives π/2 ≈ 1.5708.
        opening.elevation = newAngle * Math.PI / 180.0;
        opening.locked = true;

        plan.markDirty();
        plan.clearSelection();
        drawView.invalidate();

        return true;
    }

    /**
     * A piece's height is its span along the wall. A new span goes through tryMoveJoint on the
     * piece's wall at its start point with z set to 0. On failure the hint shows, false returns
     * and the span is kept. Both success paths lock the piece.
     */
    private boolean setOpeningWidth(double newWidth) {
        Wall opening = plan.selectedOpening;
        if (opening.height != newWidth) {
            Vector32 oStart = new Vector32(plan.selectedOpening.start);
            oStart.z = 0.0;
            // The start is copied so that flattening z does not change the piece.
            if (plan.tryMoveJoint(plan.selectedOpening.track, oStart, newWidth, true, 3)) {
                Wall current = plan.selectedOpening;
                current.height = newWidth;
                current.locked = true;
                return true;
            }
            showHint(R.string.V0);
            return false;
        }
        opening.locked = true;
        return true;
    }

    /**
     * Forgets the popup and its fields, so later meter readings go to applyValue.
     */
    private void clearPopupState() {
        popup = null;
        editTexts = null;
    }

    private void showAtPoint(View view, float x, float y) {
        // Centres the view on x, keeping it fully on screen, and sets its top edge at y. Example:
        // width 200 on a 1080 screen, x 50 becomes 100 (left 0), and x 1050 becomes 980 (left
        // 880).
        int measuredWidth = view.getMeasuredWidth();
        DisplayMetrics metrics = AppUtils.getScreenMetrics(this);
        int half = measuredWidth / 2;
        float halfWidth = half;
        // 不超出屏幕左右边界
        if (x < halfWidth) {
            x = halfWidth;
        } else {
            int widthPixels = metrics.widthPixels;
            if (widthPixels - x < halfWidth) {
                x = widthPixels - half;
            }
        }
        view.setX(x - halfWidth);
        view.setY(y);

        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.a));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Selecting all lets the next reading or keystroke replace the value.
     */
    private void setTextAndSelect(EditText editText, String msg) {
        if (editText != null) {
            editText.setText(msg);
            editText.selectAll();
        }
    }

    /**
     * Two taps with the caret at the end of a non-empty field select all the text again. The first
     * tap sets the tag to TRUE and the second selects and clears it.
     */
    private static void onEditTextClick(View v) {
        if (v instanceof EditText) {
            EditText editText = (EditText) v;
            String str = editText.getText().toString();
            int pos = editText.getSelectionStart();
            // 有字符时才响应第二次触摸
            if (!"".equals(str) && pos == str.length()) {
                // The tag counts taps; onFocusChanged resets it when focus leaves.
                if ((v.getTag() != null) && ((Boolean) v.getTag())) {
                    editText.setText(str);
                    editText.selectAll();
                    v.setTag(Boolean.FALSE);
                } else {
                    v.setTag(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Resets the tap count so the next visit needs two taps again.
     */
    private static void onFocusChanged(View v, boolean hasFocus) {
        // 失去焦点时设置Tag为false
        if (!hasFocus && v instanceof EditText) {
            v.setTag(Boolean.FALSE);
        }
    }

    /**
     * Moves focus from field index to the next field, but only if index has focus and the next
     * field exists and is visible. Returns whether it moved.
     */
    private boolean moveFocus(int index) {
        View viewFrom = editTexts[index];
        if (viewFrom != null && viewFrom.hasFocus()) {
            int toIndex = index + 1;
            EditText[] texts = editTexts;
            if (toIndex < texts.length) {
                View viewTo = texts[toIndex];
                if (viewTo != null && viewTo.getVisibility() == View.VISIBLE) {
                    editTexts[toIndex].requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    //region "应用模型"
    private void applyAction(int actionKey) {
        // Each key deletes one kind of selected element. Selection is cleared and the view redrawn
        // whatever key is passed.
        if (actionKey == DELETE_OPENING) {
            plan.deleteOpening();
        } else if (actionKey == DELETE_FRAME) {
            plan.deleteFrame();
        } else if (actionKey == DELETE_PASSAGE) {
            plan.deletePassage();
        } else if (actionKey == DELETE_DRAWN_WALL) {
            plan.deleteDrawnWall();
        }
        plan.clearSelection();
        drawView.invalidate();
    }

    /**
     * Applies a meter reading to the current selection. In MEASURE, a selected wall (mode 11) gets
     * its whole length; other selections get one of two hints. In EDIT, walls use currentDrawType,
     * and doors and windows (12, 13) get a new span and then move on to the next open piece.
     * Accepted values are echoed back.
     */
    private void applyValue(String value) {
        double doubleVal = Double.parseDouble(value);
        int editMode = plan.editMode;
        // Modes 10 and 14 get their own hint.
        if (editMode == MODE_MEASURE) {
            int mode = plan.mode;
            if (mode == 11) {
                if (applyLength(doubleVal, 11)) {
                    showNumber(doubleVal);
                }
            } else if (mode != 14 && mode != 10) {
                showHint(R.string.I0);
            } else {
                showHint(R.string.x0);
            }
        } else if (editMode == MODE_EDIT) {
            // An opening whose span cannot change echoes nothing and keeps its selection.
            int mode = plan.mode;
            if (mode == 11) {
                if (applyLength(doubleVal, currentDrawType())) {
                    showNumber(doubleVal);
                }
            } else if (mode != 12 && mode != 13) {
                showHint(R.string.T0);
            } else if (setOpeningWidth(doubleVal)) {
                showNumber(doubleVal);
                selectNextItem(true);
            }
        }

    }

    /**
     * Whole numbers are sent without a decimal part. Example: 2400.0 sends "2400" and 2400.5 sends
     * "2400.5".
     */
    private void showNumber(double doubleVal) {
        if (doubleVal > Math.floor(doubleVal)) {
            sendInput("" + doubleVal);
        } else {
            sendInput("" + ((int) doubleVal));
        }
    }

    private void sendInput(String value) {
        BluetoothConnectionHelper.sendMessage(value);
    }

    /**
     * Type 11 sets a whole wall's length and type 12 moves the joint at the cursor. Any other type
     * returns false. Success marks the plan dirty and redraws.
     */
    private boolean applyLength(double newLength, final int aType) {
        if (aType == 11) {
            if (!plan.hasWalls()) {
                // When plan.hasWalls() is false, the whole plan is scaled about the wall's start
                // first. Example: 3000 to 3600 gives a ratio of 1.2.
                double ratio = newLength / plan.selectedWall.length();
                plan.rescaleAll(ratio, plan.selectedWall.start);
            }
            // On success a simple layout is solved and deselected; otherwise the selection moves
            // to the next wall to measure, as a wall rather than a segment.
            if (plan.resizeWall(plan.selectedWall, null, newLength, false)) {
                plan.selectedWall.dirty = true;

                if (plan.isSimpleLayout()) {
                    showToast(R.string.Bb, 1);
                    plan.solveJoints();
                    plan.clearSelection();
                } else {
                    selectTarget(plan.selectedWall);
                    if (plan.selectedSegment != null) {
                        plan.selectedSegment = null;
                    }
                }
            } else {
                // Outside MEASURE and EDIT a failed resize is final.
                int editMode = plan.editMode;
                if (editMode != MODE_MEASURE && editMode != MODE_EDIT) {
                    showHint(R.string.Ad);
                    plan.clearSelection();
                    return false;
                }
                // Walls locked to the start side are released, the resize is forced, and walls
                // whose length is still within 1 of the saved value are marked dirty again before
                // the joints are solved.
                RouteLayer wall = plan.selectedWall;
                if (wall != null) {
                    // 先释放固定的墙再改长度
                    ArrayList<FloorPlanEditor.WallLength> fixedWalls = plan.releaseLockedWalls(wall, wall.startSide);
                    plan.resizeWall(plan.selectedWall, null, newLength, false);

                    for (int j = 0; j < fixedWalls.size(); j++) {
                        RouteLayer oWall = fixedWalls.get(j).wall;
                        // Example: a saved length of 2500 with 2500.6 now counts as unchanged and
                        // is marked again.
                        if (Math.abs(oWall.length() - fixedWalls.get(j).length) < 1.0) {
                            oWall.dirty = true;
                        }
                    }
                    plan.solveJoints();

                }
            }
        } else {
            // The segment path needs a joint move at the cursor, then the next piece still to do
            // is selected.
            if (aType != 12) {
                return false;
            }
            if (!plan.tryMoveJoint(plan.selectedWall, plan.cursor, newLength, true, 3)) {
                showHint(R.string.Bd);
                return false;
            }
            selectNextItem(true);
        }

        plan.markDirty();
        drawView.invalidate();

        return true;
    }

    /**
     * Edits a window in mode 13. Width, height and elevation are always shown; type 6 adds an
     * offset and an angle in degrees. All five fields are bound even when two stay hidden, and
     * validateFiveFields picks the rule set by type.
     */
    private void showAnglePopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.j0, null);
        contentView.findViewById(R.id.H5).setVisibility(View.VISIBLE);
        TextView lengthLabel = (TextView) contentView.findViewById(R.id.u9);
        EditText widthEdit = (EditText) contentView.findViewById(R.id.K2);
        EditText lengthEdit = (EditText) contentView.findViewById(R.id.B2);
        EditText heightEdit = (EditText) contentView.findViewById(R.id.I2);
        EditText bottomEdit = (EditText) contentView.findViewById(R.id.u2);
        EditText topEdit = (EditText) contentView.findViewById(R.id.v2);

        // A fixed locale keeps the number format independent of the device settings.
        Locale locale = Locale.CHINA;
        widthEdit.setText(String.format(locale, "%.0f", plan.selectedOpening.height));
        lengthEdit.setText(String.format(locale, "%.0f", plan.selectedOpening.length));
        heightEdit.setText(String.format(locale, "%.0f", plan.selectedOpening.start.z));
        widthEdit.selectAll();
        widthEdit.requestFocus();
        int type = plan.selectedOpening.type;
        // Type 6 shows rows r5 and t5. Example: an elevation of 0.7854 rad shows as "45.0".
        if (type == 7) {
            lengthLabel.setText(R.string.qa);
        } else if (type == 6) {
            lengthLabel.setText(R.string.D5);
            contentView.findViewById(R.id.r5).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.t5).setVisibility(View.VISIBLE);
            bindEditFocus(bottomEdit);
            bindEditFocus(topEdit);

            bottomEdit.setText(String.format("%.0f", plan.selectedOpening.offset));
            topEdit.setText(String.format("%.1f", plan.selectedOpening.elevation * 180.0 / Math.PI));
        } else {
            lengthLabel.setText(R.string.wa);
        }

        bindEditTexts(widthEdit, lengthEdit, heightEdit, bottomEdit, topEdit);
        bindEditFocus(widthEdit);
        bindEditFocus(lengthEdit);
        bindEditFocus(heightEdit);
        bindEditFocus(bottomEdit);
        bindEditFocus(topEdit);

        // The confirm check runs on every tap of the W8 button.
        showPopupWith(contentView, x, y, () -> validateFiveFields(widthEdit, lengthEdit, heightEdit, bottomEdit, topEdit), true);
    }

    /**
     * Type 6 uses all five fields; other windows use the first three.
     */
    private boolean validateFiveFields(EditText v1, EditText v2, EditText v3, EditText v4, EditText v5) {
        if (plan.selectedOpening.type == 6) {
            return validatePolygon(v1, v2, v3, v4, v5);
        }
        return validateThree(v1, v2, v3);
    }

    /**
     * Every field gets the focus reset, the double-tap select and select-all on focus.
     */
    private void bindEditFocus(EditText focusField) {
        focusField.setOnFocusChangeListener((view, hasFocus) -> onFocusChanged(view, hasFocus));
        focusField.setOnClickListener(view -> onEditTextClick(view));
        focusField.setSelectAllOnFocus(true);
    }

    /**
     * Property popup for a door in MEASURE: flip, flip side, delete, and two switches bound to
     * flags and state. Switch changes apply at once.
     */
    private void showOpeningPopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.x0, null);
        TextView title = (TextView) contentView.findViewById(R.id.u9);
        View flipSideButton = contentView.findViewById(R.id.p9);
        View flipButton = contentView.findViewById(R.id.m9);
        TextView label1 = (TextView) contentView.findViewById(R.id.i9);
        TextView label2 = (TextView) contentView.findViewById(R.id.D9);
        View deleteButton = contentView.findViewById(R.id.g9);
        YfSwitchButton switchButton1 = (YfSwitchButton) contentView.findViewById(R.id.f8);
        YfSwitchButton switchButton2 = (YfSwitchButton) contentView.findViewById(R.id.g8);

        label1.setText(R.string.A6);
        label2.setText(R.string.B6);
        switchButton1.setCheckedImmediately(plan.selectedOpening.flags == 1);
        switchButton2.setCheckedImmediately(plan.selectedOpening.state == 1);
        // The side flip is offered only for type 1.
        if (plan.selectedOpening.type != 1) {
            flipSideButton.setVisibility(View.GONE);
        }

        switch (plan.selectedOpening.type) {
            case 1:
                title.setText(R.string.G9);
                break;
            case 2:
                title.setText(R.string.C6);
                break;
            case 3:
                title.setText(R.string.K8);
                break;
            case 4:
                title.setText(R.string.R6);
                break;
            case 5:
                title.setText(R.string.B5);
                break;
            default:
                break;
        }
        // Stored in popup, so a meter reading or back key can reach it.
        popup = createPopup(contentView, true, false);

        flipButton.setOnClickListener(view -> onFlipClick(view));
        flipSideButton.setOnClickListener(view -> onFlipSideClick(view));
        deleteButton.setOnClickListener(view -> onDeleteOpeningClick(view));
        switchButton1.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked));
        switchButton2.setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(buttonView, isChecked));

        popup.setOnDismissListener(() -> onOpeningPopupDismissed());
        popup.showNear(anchorLayout, (int) x, (int) y);

    }

    private void onFlipClick(View v) {
        flipOpening();
    }

    private void onFlipSideClick(View v) {
        flipOpeningSide();
    }

    private void onDeleteOpeningClick(View v) {
        showDeleteOpeningDialog();
        dismissPopup();
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        plan.selectedOpening.flags = isChecked ? 1 : 0;
        plan.markDirty();
    }

    private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
        plan.selectedOpening.state = isChecked ? 1 : 0;
        plan.markDirty();
    }

    private void onOpeningPopupDismissed() {
        toolSwitch.setSelectedIndex(0);
        clearPopupState();
    }

    /**
     * One-field length popup. Type 11 shows the selected wall's length; type 12 shows the selected
     * segment or, failing that, the segment under the cursor. Confirm validates and applies;
     * cancel only pings the meter.
     */
    private void showInputPopup(float x, float y, final int type, boolean focusable) {
        EditText[] inputEditText = new EditText[1];
        View contentView = getLayoutInflater().inflate(R.layout.o1, null);
        TextView title = (TextView) contentView.findViewById(R.id.ka);
        EditText distanceEdit = (EditText) contentView.findViewById(R.id.J2);
        inputEditText[0] = distanceEdit;
        View cancelButton = contentView.findViewById(R.id.V8);
        View confirmButton = contentView.findViewById(R.id.W8);

        bindEditTexts(inputEditText);
        bindEditFocus(distanceEdit);

        // Other types leave the field empty and the title unset.
        if (type == 11) {
            title.setText(R.string.W9);
            distanceEdit.setText(String.format("%.0f", plan.wallLength(plan.selectedWall)));
        } else if (type == 12) {
            title.setText(R.string.ta);
            Segment edge = plan.selectedSegment;
            if (edge == null) {
                RouteLayer wall = plan.selectedWall;
                if (wall != null) {
                    edge = plan.getSegmentAt(wall, plan.cursor);
                }
            }
            distanceEdit.setText(String.format("%.0f", edge.length()));
        }
        // 光标移到末尾
        distanceEdit.setSelection(distanceEdit.getText().length());

        // Passing true forces the keyboard open when no meter is connected, since the value must
        // be typed.
        popup = createPopup(contentView, focusable, true);

        cancelButton.setOnClickListener(view -> onInputCancelTap(view));
        confirmButton.setOnClickListener(view -> onNumberEntered(distanceEdit, type, view));
        popup.setOnDismissListener(() -> onDialogDismissed());

        popup.showAnchored(findViewById(R.id.R2), (int) x, (int) y, 10);
    }

    /**
     * Closes only after the value is accepted.
     */
    private void onNumberEntered(EditText editText, final int type, View view) {
        if (validateValue(editText, type)) {
            dismissPopup();
        }
    }

    /**
     * Deletes the selected window in mode 13, asking first when it is locked (edited).
     */
    private void showDeleteWindowDialog() {
        if (plan.mode == 13) {
            if (plan.selectedOpening.locked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
                builder.setTitle(R.string.La);
                builder.setMessage(R.string.Ra);
                builder.setPositiveButton(R.string.Al, (d, w) -> onDeleteWindowConfirm(d, w));
                builder.setNeutralButton(R.string.Cf, null);
                builder.show();
            } else {
                applyAction(DELETE_OPENING);
            }
        }
    }

    private void onDeleteWindowConfirm(DialogInterface d, int w) {
        applyAction(DELETE_OPENING);
    }

    /**
     * Same rule for doors in mode 12.
     */
    private void showDeleteOpeningDialog() {
        if (plan.mode == 12) {
            if (plan.selectedOpening.locked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
                builder.setTitle(R.string.La);
                builder.setMessage(R.string.Ra);
                builder.setPositiveButton(R.string.Al, (d, w) -> onDeleteOpeningConfirm(d, w));
                builder.setNeutralButton(R.string.Cf, null);
                builder.show();
            } else {
                applyAction(DELETE_OPENING);
            }
        }
    }

    private void onDeleteOpeningConfirm(DialogInterface d, int w) {
        applyAction(DELETE_OPENING);
    }

    /**
     * Deletes the selected drawn wall in mode 17, asking first once its size has been set
     * (flipped).
     */
    private void showDeleteDrawnWallDialog() {
        if (plan.mode == 17) {
            if (plan.selectedDrawnWall.flipped) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
                builder.setTitle(R.string.La);
                builder.setMessage(R.string.Pa);
                builder.setPositiveButton(R.string.Al, (d, w) -> onDeleteDrawnWallConfirm(d, w));
                builder.setNeutralButton(R.string.Cf, null);
                builder.show();
            } else {
                applyAction(DELETE_DRAWN_WALL);
            }
        }
    }

    private void onDeleteDrawnWallConfirm(DialogInterface d, int w) {
        applyAction(DELETE_DRAWN_WALL);
    }

    /**
     * Deletes the selected frame in mode 15, asking first once it is closed.
     */
    private void showDeleteFrameDialog() {
        if (plan.mode == 15) {
            if (plan.selectedFrame.closed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
                builder.setTitle(R.string.La);
                builder.setMessage(R.string.Na);
                builder.setPositiveButton(R.string.Al, (d, w) -> onDeleteFrameConfirm(d, w));
                builder.setNeutralButton(R.string.Cf, null);
                builder.show();
            } else {
                applyAction(DELETE_FRAME);
            }
        }
    }

    private void onDeleteFrameConfirm(DialogInterface d, int w) {
        applyAction(DELETE_FRAME);
    }

    /**
     * Deletes the selected passage in mode 16, asking first once it has been edited (selected).
     */
    private void showDeletePassageDialog() {
        if (plan.mode == 16) {
            if (plan.selectedPassage.selected) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
                builder.setTitle(R.string.La);
                builder.setMessage(R.string.Sa);
                builder.setPositiveButton(R.string.Al, (d, w) -> onDeletePassageConfirm(d, w));
                builder.setNeutralButton(R.string.Cf, null);
                builder.show();
            } else {
                applyAction(DELETE_PASSAGE);
            }
        }
    }

    private void onDeletePassageConfirm(DialogInterface d, int w) {
        applyAction(DELETE_PASSAGE);
    }

    /**
     * Removes the selected label's image entry by name and deselects, in mode 18 only.
     */
    private void deletePhoto() {
        if (plan.mode == 18) {
            plan.removeImageInfo(plan.selectedLabel.name);
            plan.clearSelection();
            drawView.invalidate();
        }
    }

    private void flipOpening() {
        if (plan.mode == 12) {
            plan.flipOpening();
            drawView.invalidate();
        }
    }

    private void flipOpeningSide() {
        if (plan.mode == 12) {
            plan.flipOpeningSide();
            drawView.invalidate();
        }
    }

    /**
     * Property popup for a passage: two rows are hidden, the title depends on passage mode 0 or
     * other, and the switch maps count 1 to on.
     */
    private void showSwitchPopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.x0, null);
        TextView title = (TextView) contentView.findViewById(R.id.u9);
        TextView label = (TextView) contentView.findViewById(R.id.i9);
        View deleteButton = contentView.findViewById(R.id.g9);
        YfSwitchButton sw = (YfSwitchButton) contentView.findViewById(R.id.f8);
        contentView.findViewById(R.id.x5).setVisibility(View.GONE);
        contentView.findViewById(R.id.A7).setVisibility(View.GONE);
        label.setText(R.string.xa);
        if (plan.selectedPassage.mode == 0) {
            title.setText(R.string.d6);
        } else {
            title.setText(R.string.c6);
        }

        // Set before the listener is attached, so the initial state does not mark the plan dirty.
        sw.setCheckedImmediately(plan.selectedPassage.count == 1);
        popup = createPopup(contentView, true, false);

        sw.setOnCheckedChangeListener((buttonView, isChecked) -> onPassageSwitch(buttonView, isChecked));
        deleteButton.setOnClickListener(view -> onPassageDeleteClick(view));

        popup.setOnDismissListener(() -> onPassagePopupDismissed());

        popup.showAnchored(anchorLayout, (int) x, (int) y, 50);
    }

    private void onPassageSwitch(CompoundButton buttonView, boolean isChecked) {
        plan.selectedPassage.count = isChecked ? 1 : 0;
        plan.markDirty();
    }

    private void onPassageDeleteClick(View v) {
        showDeletePassageDialog();
        dismissPopup();
    }

    private void onPassagePopupDismissed() {
        toolSwitch.setSelectedIndex(0);
        clearPopupState();
    }

    /**
     * Shows the photo control at the touch point; the listener is replaced each time it opens.
     */
    private void showFloatingPopup(float x, float y) {
        popupSwitch.setECSegmentedControlListener(selectedIndex -> onPhotoSegment(selectedIndex));
        showAtPoint(popupSwitch, x, y);
    }

    /**
     * Resetting to -1 lets the same item fire again next time.
     */
    private void onPhotoSegment(int selectedIndex) {
        popupSwitch.setSelectedIndex(-1);
        popupSwitch.setVisibility(View.GONE);
        if (selectedIndex == 0) {
            openModify();
        } else if (selectedIndex == 1) {
            deletePhoto();
        }
    }

    /**
     * Handles a tap on segment 0 to 3 of the mode bar. It runs every step between the current mode
     * and the chosen one, and on failure puts the segment back on the mode actually reached.
     */
    private void onModeSegment(int selectedIndex) {
        if (selectedIndex == 0) {
            setModeAndNotify(MODE_IDLE);
        } else if (selectedIndex == 1) {
            if (plan.editMode == MODE_IDLE) {
                if (!confirmStart()) {
                    modeSwitch.setSelectedIndex(0);
                }
            } else {
                setModeAndNotify(MODE_MEASURE);
            }
        } else if (selectedIndex == 2) {
            // Segment 2 from MEASURE commits. From EDIT or CONFIRM it goes to EDIT. From IDLE it
            // starts the room without tips and then commits.
            int mode = plan.editMode;
            if (mode == MODE_MEASURE) {
                if (!tryFinish()) {
                    modeSwitch.setSelectedIndex(1);
                }
            } else if (mode >= MODE_EDIT) {
                setModeAndNotify(MODE_EDIT);
            } else if (tryStartRoom(false)) {
                if (!tryFinish()) {
                    modeSwitch.setSelectedIndex(1);
                }
            } else {
                modeSwitch.setSelectedIndex(0);
            }
        } else if (selectedIndex == 3) {
            // Example: tapping 3 in MODE_IDLE runs tryStartRoom, tryCommit and checkEnoughSpace in
            // turn. A failed commit leaves the plan in MEASURE, so the segment shows 1.
            int mode = plan.editMode;
            if (mode == MODE_EDIT) {
                if (!checkEnoughSpace()) {
                    modeSwitch.setSelectedIndex(2);
                }
            } else if (mode == MODE_CONFIRM) {
                setModeAndNotify(MODE_CONFIRM);
            } else if (mode == MODE_IDLE) {
                if (tryStartRoom(false)) {
                    if (tryCommit(false)) {
                        if (!checkEnoughSpace()) {
                            modeSwitch.setSelectedIndex(2);
                        }
                    } else {
                        modeSwitch.setSelectedIndex(1);
                    }
                } else {
                    modeSwitch.setSelectedIndex(0);
                }
            } else if (mode == MODE_MEASURE) {
                if (tryCommit(false)) {
                    if (!checkEnoughSpace()) {
                        modeSwitch.setSelectedIndex(2);
                    }
                } else {
                    modeSwitch.setSelectedIndex(1);
                }
            }
        }
    }

    /**
     * The title advances one mode per tap with tips shown; in MODE_CONFIRM it saves and closes.
     */
    private void onNextModeClick(View view) {
        int mode = plan.editMode;
        if (mode == MODE_IDLE) {
            if (confirmStart()) {
                modeSwitch.setSelectedIndex(1);
            }
        } else if (mode == MODE_MEASURE) {
            if (tryFinish()) {
                modeSwitch.setSelectedIndex(2);
            }
        } else if (mode == MODE_EDIT) {
            if (checkEnoughSpace()) {
                modeSwitch.setSelectedIndex(3);
            }
        } else if (mode == MODE_CONFIRM) {
            saveInBackground(true);
        }
    }

    /**
     * Opens the size popup for the selected element, by plan.mode.
     */
    private void openDrawDialog(float x, float y) {
        switch (plan.mode) {
            case 12:
                showDoorSizePopup(x, y);
                break;
            case 13:
                showAnglePopup(x, y);
                break;
            case 15:
                showFrameSizePopup(x, y);
                break;
            case 16:
                showPlaceDialog(x, y);
                break;
            case 17:
                showFrameSizePopup(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Passage size popup: width, offset and the third field (stored in maxLength). Only the first
     * two are bound for focus and meter readings, but all three are validated on confirm.
     */
    private void showPlaceDialog(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.j0, null);
        contentView.findViewById(R.id.I5).setVisibility(View.GONE);
        contentView.findViewById(R.id.H5).setVisibility(View.VISIBLE);
        TextView title = (TextView) contentView.findViewById(R.id.u9);
        EditText widthEdit = (EditText) contentView.findViewById(R.id.B2);
        EditText offsetEdit = (EditText) contentView.findViewById(R.id.I2);
        EditText heightEdit = (EditText) contentView.findViewById(R.id.u2);
        Locale locale = Locale.CHINA;
        widthEdit.setText(String.format(locale, "%.0f", plan.selectedPassage.width));
        offsetEdit.setText(String.format(locale, "%.0f", plan.selectedPassage.offset));
        heightEdit.setText(String.format(locale, "%.0f", plan.selectedPassage.maxLength));

        if (plan.selectedPassage.mode == 0) {
            title.setText(R.string.d6);
        } else {
            contentView.findViewById(R.id.r5).setVisibility(View.VISIBLE);
            title.setText(R.string.c6);
        }

        widthEdit.selectAll();
        widthEdit.requestFocus();

        // The third field is left out of the meter order.
        bindEditTexts(widthEdit, offsetEdit);
        bindEditFocus(widthEdit);
        bindEditFocus(offsetEdit);

        showPopupWith(contentView, x, y, () -> validatePassageFields(widthEdit, offsetEdit, heightEdit), true);

    }

    private boolean validatePassageFields(EditText aWidth, EditText aOffset, EditText aHeight) {
        return validatePassage(aWidth, aOffset, aHeight);
    }

    /**
     * Door size popup showing span and height, titled by type as in showOpeningPopup.
     */
    private void showDoorSizePopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.j0, null);
        TextView title = (TextView) contentView.findViewById(R.id.u9);
        EditText widthEdit = (EditText) contentView.findViewById(R.id.K2);
        EditText heightEdit = (EditText) contentView.findViewById(R.id.B2);
        Locale locale = Locale.CHINA;
        widthEdit.setText(String.format(locale, "%.0f", plan.selectedOpening.height));
        heightEdit.setText(String.format(locale, "%.0f", plan.selectedOpening.length));
        switch (plan.selectedOpening.type) {
            case 1:
                title.setText(R.string.G9);
                break;
            case 2:
                title.setText(R.string.C6);
                break;
            case 3:
                title.setText(R.string.K8);
                break;
            case 4:
                title.setText(R.string.R6);
                break;
            case 5:
                title.setText(R.string.B5);
                break;
            default:
                break;
        }
        widthEdit.requestFocus();
        widthEdit.selectAll();
        bindEditTexts(widthEdit, heightEdit);
        bindEditFocus(widthEdit);
        bindEditFocus(heightEdit);
        showPopupWith(contentView, x, y, () -> validateOpeningFields(widthEdit, heightEdit), true);
    }

    /**
     * Frames (mode 15) show width and depth. Drawn walls (17) show width, maxLength and the
     * current gap measured from the room, with the third row visible.
     */
    private void showFrameSizePopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.j0, null);
        TextView title = (TextView) contentView.findViewById(R.id.u9);
        TextView label1 = (TextView) contentView.findViewById(R.id.la);
        TextView label2 = (TextView) contentView.findViewById(R.id.l9);
        TextView label3 = (TextView) contentView.findViewById(R.id.ja);
        EditText firstEdit = (EditText) contentView.findViewById(R.id.K2);
        EditText secondEdit = (EditText) contentView.findViewById(R.id.B2);
        EditText thirdEdit = (EditText) contentView.findViewById(R.id.I2);
        int mode = plan.mode;
        if (mode == 15) {
            title.setText(R.string.Y5);
            label1.setText(R.string.u7);
            label2.setText(R.string.va);
            firstEdit.setText(String.format("%.0f", plan.selectedFrame.width));
            secondEdit.setText(String.format("%.0f", plan.selectedFrame.height));
        } else if (mode == 17) {
            contentView.findViewById(R.id.H5).setVisibility(View.VISIBLE);
            bindEditFocus(thirdEdit);
            title.setText(R.string.a7);
            label1.setText(R.string.va);
            label2.setText(R.string.y6);
            label3.setText(R.string.z6);
            firstEdit.setText(String.format("%.0f", plan.selectedDrawnWall.width));
            secondEdit.setText(String.format("%.0f", plan.selectedDrawnWall.maxLength));
            // The gap is measured from the room each time the popup opens.
            thirdEdit.setText(String.format("%.0f", plan.selectedDrawnWall.measureGap(plan.room)));
        }
        firstEdit.selectAll();
        firstEdit.requestFocus();
        bindEditTexts(firstEdit, secondEdit, thirdEdit);
        bindEditFocus(firstEdit);
        bindEditFocus(secondEdit);
        bindEditFocus(thirdEdit);
        showPopupWith(contentView, x, y, () -> validateFrameFields(firstEdit, secondEdit, thirdEdit), true);
    }

    /**
     * Other modes return false, which keeps the popup open.
     */
    private boolean validateFrameFields(EditText text, EditText text1, EditText text2) {
        int mode = plan.mode;
        if (mode == 15) {
            return validateFrame(text, text1);
        }
        if (mode == 17) {
            return validateDrawnWall(text, text1, text2);
        }
        return false;
    }

    /**
     * Delete-only popup for a frame or drawn wall, with the other rows hidden.
     */
    private void showToolPopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.x0, null);
        TextView title = (TextView) contentView.findViewById(R.id.u9);
        View deleteButton = contentView.findViewById(R.id.g9);
        contentView.findViewById(R.id.x5).setVisibility(View.GONE);
        contentView.findViewById(R.id.l7).setVisibility(View.GONE);
        contentView.findViewById(R.id.A7).setVisibility(View.GONE);
        int mode = plan.mode;
        if (mode == 15) {
            title.setText(R.string.Y5);
        } else if (mode == 17) {
            title.setText(R.string.a7);
        }

        popup = createPopup(contentView, true, false);

        deleteButton.setOnClickListener(view -> onFrameDeleteClick(view));

        popup.setOnDismissListener(() -> onDeletePopupDismissed());

        popup.showAnchored(anchorLayout, (int) x, (int) y, 50);

    }

    private void onFrameDeleteClick(View v) {
        int mode = plan.mode;
        if (mode == 15) {
            showDeleteFrameDialog();
        } else if (mode == 17) {
            showDeleteDrawnWallDialog();
        }
        dismissPopup();
    }

    private void onDeletePopupDismissed() {
        toolSwitch.setSelectedIndex(0);
        clearPopupState();
    }

    /**
     * Property popup for a window in MEASURE. Type 7 has two switches, type 6 one with the second
     * row hidden, and other types two. Both switches write into flags and state at once.
     */
    private void showSettingsPopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.x0, null);
        TextView title = (TextView) contentView.findViewById(R.id.u9);
        // This local is a row of the popup layout, not the popupSwitch field.
        View popupSwitch = contentView.findViewById(R.id.x5);
        TextView label1 = (TextView) contentView.findViewById(R.id.i9);
        TextView label2 = (TextView) contentView.findViewById(R.id.D9);
        View deleteButton = contentView.findViewById(R.id.g9);
        YfSwitchButton switchButton1 = (YfSwitchButton) contentView.findViewById(R.id.f8);
        YfSwitchButton switchButton2 = (YfSwitchButton) contentView.findViewById(R.id.g8);

        int type = plan.selectedOpening.type;
        if (type == 7) {
            title.setText(R.string.qa);
            label1.setText(R.string.ra);
            label2.setText(R.string.sa);

            switchButton1.setCheckedImmediately(plan.selectedOpening.flags == 1);
            switchButton2.setCheckedImmediately(plan.selectedOpening.state == 1);
        } else if (type == 6) {
            title.setText(R.string.D5);
            label1.setText(R.string.xa);
            contentView.findViewById(R.id.A7).setVisibility(View.GONE);
            switchButton1.setCheckedImmediately(plan.selectedOpening.flags == 1);
        } else {
            title.setText(R.string.wa);
            label1.setText(R.string.xa);
            label2.setText(R.string.ya);
            switchButton1.setCheckedImmediately(plan.selectedOpening.flags == 1);
            switchButton2.setCheckedImmediately(plan.selectedOpening.state == 1);
        }
        // The row is hidden for every type.
        popupSwitch.setVisibility(View.GONE);

        popup = createPopup(contentView, true, false);

        switchButton1.setOnCheckedChangeListener((buttonView, isChecked) -> onWidthSwitch(buttonView, isChecked));
        switchButton2.setOnCheckedChangeListener((buttonView, isChecked) -> onHeightSwitch(buttonView, isChecked));
        deleteButton.setOnClickListener(view -> onPartDeleteClick(view));

        popup.setOnDismissListener(() -> onSettingsDismissed());

        popup.showAnchored(anchorLayout, (int) x, (int) y, 50);
    }

    private void onDeleteWallConfirm(DialogInterface d, int w) {
        plan.deleteSelectedWall();
        plan.clearSelection();
        plan.markDirty();
        drawView.invalidate();
    }

    /**
     * Only resets the toolbar.
     */
    private void onSettingsDismissed() {
        toolSwitch.setSelectedIndex(0);
    }

    private void onWidthSwitch(CompoundButton buttonView, boolean isChecked) {
        plan.selectedOpening.flags = isChecked ? 1 : 0;
        plan.markDirty();
    }

    private void onHeightSwitch(CompoundButton buttonView, boolean isChecked) {
        plan.selectedOpening.state = isChecked ? 1 : 0;
        plan.markDirty();
    }

    /**
     * Furniture popup: rotate, reset and the sticky switch apply at once, while size and name are
     * applied on confirm through validateFurniture. The window is held locally, not in popup.
     */
    private void showFurniturePopup(float x, float y) {
        View contentView = getLayoutInflater().inflate(R.layout.q0, null);
        View rotateButton = contentView.findViewById(R.id.C9);
        View resetButton = contentView.findViewById(R.id.g9);
        EditText nameEdit = (EditText) contentView.findViewById(R.id.A2);
        EditText widthEdit = (EditText) contentView.findViewById(R.id.E2);
        EditText depthEdit = (EditText) contentView.findViewById(R.id.K2);
        YfSwitchButton stickSwitch = (YfSwitchButton) contentView.findViewById(R.id.e8);
        widthEdit.setText(String.format("%.0f", plan.selectedFurniture.size.x));
        depthEdit.setText(String.format("%.0f", plan.selectedFurniture.size.y));
        if (!TextUtils.isEmpty(plan.selectedFurniture.name)) {
            nameEdit.setText(plan.selectedFurniture.name);
        }
        // Any non-zero autoNear shows as sticky.
        stickSwitch.setCheckedImmediately(plan.selectedFurniture.autoNear != 0);
        bindEditTexts(nameEdit, widthEdit, depthEdit);
        bindEditFocus(nameEdit);
        bindEditFocus(widthEdit);
        bindEditFocus(depthEdit);
        AnchoredPopupWindow dialog = createPopup(contentView, true, false);
        rotateButton.setOnClickListener(view -> onRotateClick(view));
        resetButton.setOnClickListener(view -> onResetFurnitureClick(dialog, view));
        stickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onStickSwitch(buttonView, isChecked));
        // Uses the shared confirm and cancel wiring of showPopupAt.
        showPopupAt(dialog, contentView, x, y, () -> validateFurnitureFields(widthEdit, depthEdit, nameEdit));
    }

    private boolean validateFurnitureFields(EditText widthEdit, EditText depthEdit, EditText nameEdit) {
        return validateFurniture(widthEdit, depthEdit, nameEdit);
    }

    /**
     * Width and depth must be 10 to 8000; the name is taken as typed, even empty. Without a
     * selected furniture it returns false and the popup stays.
     */
    private boolean validateFurniture(EditText widthEdit, EditText depthEdit, EditText nameEdit) {
        if (plan != null && plan.selectedFurniture != null) {
            InputValidator validator = new InputValidator(this);
            double newWidth;
            double newDepth;
            try {
                newWidth = validator.getDoubleInRange(widthEdit, 10.0, 8000.0, getString(R.string.hd));
                newDepth = validator.getDoubleInRange(depthEdit, 10.0, 8000.0, getString(R.string.kd));
            } catch (ValidationError error) {
                error.show();
                return false;
            }
            plan.selectedFurniture.name = nameEdit.getText().toString();
            plan.selectedFurniture.setPosition(newWidth, newDepth);
            plan.selectedFurniture.rebuild(false, viewport);
            drawView.invalidate();
            plan.markDirty();
            return true;
        }
        return false;
    }

    /**
     * Confirms a redraw in MODE_IDLE only; the message depends on plan.hasWalls().
     */
    private void showRedrawDialog() {
        if (plan.editMode != MODE_IDLE) {
            showHint(R.string.o0);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
        builder.setTitle(R.string.jb);
        if (plan.hasWalls()) {
            builder.setMessage(R.string.fb);
        } else {
            builder.setMessage(R.string.s0);
        }

        // The positive button only closes; the neutral one runs the reset.
        builder.setPositiveButton(R.string.Cf, null);
        builder.setNeutralButton(R.string.Al, (d, w) -> onResetConfirm(d, w));
        builder.show();
    }

    /**
     * The negative button clears every furniture item; the positive one only closes.
     */
    private void showClearFurnitureDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.t0)
                .setMessage(R.string.m0)
                .setPositiveButton(R.string.N5, null)
                .setNegativeButton(R.string.Z5, (d, w) -> onClearFurnitureConfirm(d, w)).show();
    }

    private void onClearFurnitureConfirm(DialogInterface d, int w) {
        plan.furnitures.clear();
        drawView.invalidate();
    }

    /**
     * Opens or closes the tool panel with matching animations and icons.
     */
    private void onToggleTools(View v) {
        if (panelLayout.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.d);
            panelLayout.startAnimation(animation);
            panelLayout.setVisibility(View.VISIBLE);
            // 修改图标
            panelToggle.setImageResource(R.drawable.X1);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.e);
            panelLayout.startAnimation(animation);
            panelLayout.setVisibility(View.GONE);
            // 修改图标
            panelToggle.setImageResource(R.drawable.k2);
        }
    }

    /**
     * Grid of furniture for the room type: names, keys and icons come from one config, so one
     * index addresses all three.
     */
    private void showFurniturePicker() {
        DrawingHost.ResourceParser config = RoomListStore.loadFursConfig(this, RoomListStore.getRoomTypeCode(plan.roomType));
        String[] names = RoomListStore.getLocales(config);
        String[] types = RoomListStore.getKeys(config);
        int[] resIds = RoomListStore.resolveDrawableIds(this, config);

        // 每行3个
        int rows = (int) Math.ceil(names.length / 3.0);
        // The grid is sized to fit all rows: three per row. Example: 7 items give ceil(7 / 3.0) =
        // 3 rows.
        View layout = LayoutInflater.from(this).inflate(R.layout.p0, null);
        GridView grid = (GridView) layout.findViewById(R.id.b);
        ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
        layoutParams.height = (int) (rows * getResources().getDimension(R.dimen.e));
        grid.setLayoutParams(layoutParams);
        grid.setAdapter(new IconTextAdapter(this, names, resIds));
        AnchoredPopupWindow dialog = createPopup(layout, true, false);

        grid.setOnItemClickListener((adapterView, view, i, l) -> onItemPicked(types, dialog, adapterView, view, i, l));

        dialog.setOnDismissListener(() -> onFurniturePickerDismissed());
        dialog.showAboveView(anchorLayout, 15);
    }

    private void onFurniturePickerDismissed() {
        toolSwitch.setSelectedIndex(0);
    }

    /**
     * Grid of twelve placeable items; the icon order follows the R.array.I names, and each index
     * maps to a case in onToolPicked.
     */
    private void showToolPicker() {
        String[] names = getResources().getStringArray(R.array.I);
        // Must stay the same length and order as the names array.
        int[] resIds = {R.drawable.w2, R.drawable.x2,
                R.drawable.q2, R.drawable.u2,
                R.drawable.n2, R.drawable.m2,
                R.drawable.v2, R.drawable.o2,
                R.drawable.p2, R.drawable.r2,
                R.drawable.s2, R.drawable.t2};
        View layout = LayoutInflater.from(this).inflate(R.layout.q1, null);
        GridView grid = (GridView) layout.findViewById(R.id.b);
        grid.setAdapter(new IconTextAdapter(this, names, resIds));
        AnchoredPopupWindow dialog = createPopup(layout, true, false);
        grid.setOnItemClickListener((adapterView, view, i, l) -> onToolPicked(dialog, adapterView, view, i, l));
        dialog.setOnDismissListener(() -> onToolPickerDismissed());
        dialog.showAboveView(anchorLayout, 15);
    }

    private void onToolPickerDismissed() {
        toolSwitch.setSelectedIndex(0);
    }

    /**
     * With no wall selected the item is only recorded in pendingPlacement, with a hint, and the
     * next measure tap is ignored. With a wall, it is placed on that wall at once. Items 4 and 5
     * need editState 1.
     */
    private void onToolPicked(AnchoredPopupWindow dialog, AdapterView adapterView, View view, int i, long id) {
        if (plan.selectedWall == null) {
            // 未选中墙时，记录待放置的部件
            ignoreTap = true;
            // Indexes 7 and 8 are passages, 4 a frame, 5 a drawn wall, and the rest openings with
            // the types shown.
            switch (i) {
                case 0:
                    pendingPlacement = new IntPair(13, 0);
                    showHint(R.string.xc);
                    break;
                case 1:
                    pendingPlacement = new IntPair(13, 6);
                    showHint(R.string.xc);
                    break;
                case 2:
                    pendingPlacement = new IntPair(12, 1);
                    showHint(R.string.xc);
                    break;
                case 3:
                    pendingPlacement = new IntPair(12, 5);
                    showHint(R.string.xc);
                    break;
                case 4:
                    // Frames can be recorded only once editState is 1; otherwise a hint explains
                    // why.
                    if (editState == 1) {
                        pendingPlacement = new IntPair(15, 0);
                        showHint(R.string.yc);
                        break;
                    }
                    showHint(R.string.ad);
                    break;
                case 5:
                    if (editState == 1) {
                        pendingPlacement = new IntPair(17, 0);
                        showHint(R.string.zc);
                        break;
                    }
                    showHint(R.string.ed);
                    break;
                case 6:
                    pendingPlacement = new IntPair(13, 7);
                    showHint(R.string.xc);
                    break;
                case 7:
                    pendingPlacement = new IntPair(16, 0);
                    showHint(R.string.Cd);
                    break;
                case 8:
                    pendingPlacement = new IntPair(16, 1);
                    showHint(R.string.Cd);
                    break;
                case 9:
                    pendingPlacement = new IntPair(12, 2);
                    showHint(R.string.xc);
                    break;
                case 10:
                    pendingPlacement = new IntPair(12, 3);
                    showHint(R.string.xc);
                    break;
                case 11:
                    pendingPlacement = new IntPair(12, 4);
                    showHint(R.string.xc);
                    break;
                default:
                    break;
            }
        } else {
            // Same index map as above, but placing now.
            switch (i) {
                case 0:
                    placeOpening(0);
                    break;
                case 1:
                    placeOpening(6);
                    break;
                case 2:
                    placeOpening(1);
                    break;
                case 3:
                    placeOpening(5);
                    break;
                case 4:
                    if (editState == 1) {
                        placeFrame();
                        break;
                    }
                    showToast(R.string.ad, 1);
                    break;
                case 5:
                    if (editState == 1) {
                        placeDrawnWall();
                        break;
                    }
                    showToast(R.string.ed, 1);
                    break;
                case 6:
                    placeOpening(7);
                    break;
                case 7:
                    placePassage(0);
                    break;
                case 8:
                    placePassage(1);
                    break;
                case 9:
                    placeOpening(2);
                    break;
                case 10:
                    placeOpening(3);
                    break;
                case 11:
                    placeOpening(4);
                    placeOpening(5);
                    break;
                default:
                    break;
            }
        }
        dialog.dismiss();
    }

    /**
     * Records a type-1 opening to place, as onToolPicked does for index 2, with the same hint.
     */
    private void prepareOpeningPlacement() {
        pendingPlacement = new IntPair(12, 1);
        showHint(R.string.xc);
    }

    private void prepareOpeningPlacementAlt() {
        pendingPlacement = new IntPair(12, 6);
        showHint(R.string.xc);
    }
    //endregion

    //region "菜单"
    private void bindToolSwitch() {
        // Tool bar taps go to onToolSegment.
        this.toolSwitch.setECSegmentedControlListener(selectedIndex -> onToolSegment(selectedIndex));
    }

    /**
     * Routes a tool bar tap by editMode. Index 0 returns to plain selection. Index 1 opens
     * templates, input, tool or furniture pickers; 2 opens the round template, the whole-wall
     * input or cloud planning; 3 shows the guide or clears furniture; 4 redraws or clears; 5
     * undoes the last wall in MODE_IDLE.
     */
    private void onToolSegment(int selectedIndex) {
        hideAllPanels();

        // The toolbar items are reloaded and selection cleared only when the last selection was
        // not already 0.
        if (selectedIndex == 0) {
            int mode = plan.editMode;
            if (mode == MODE_IDLE) {
                setGuideVisible(false);
            } else if (mode == MODE_MEASURE) {
                if (this.toolSwitch.getLastSelectedIndex() != 0) {
                    this.toolSwitch.setItems(R.array.d, false);
                    clearSelection();
                }
            } else if (mode == MODE_EDIT) {
                if (this.toolSwitch.getLastSelectedIndex() != 0) {
                    this.toolSwitch.setItems(R.array.e, false);
                    clearSelection();
                }
            }
            this.toolSwitch.setSelectedIndex(0);
        } else if (selectedIndex == 1) {
            int mode = plan.editMode;
            if (mode == MODE_IDLE) {
                showSquareTemplateDialog();
            } else if (mode == MODE_MEASURE) {
                this.toolSwitch.setSelectedIndex(1);
                if (plan.mode == 11) {
                    showInputPopup(touchX, touchY, 11, true);
                } else {
                    showToolPicker();
                }
            } else if (mode == MODE_EDIT) {
                this.toolSwitch.setSelectedIndex(1);
                int drawMode = plan.mode;
                if (drawMode == 10) {
                    showDimensionPopup();
                } else if (drawMode == 11) {
                    showInputPopup(touchX, touchY, 12, true);
                } else {
                    openDrawDialog(touchX, touchY);
                }
            } else if (mode == MODE_CONFIRM) {
                this.toolSwitch.setSelectedIndex(1);
                showFurniturePicker();
            }
        } else if (selectedIndex == 2) {
            // In CONFIRM a restricted router shows the clear dialog instead of cloud planning.
            int mode = plan.editMode;
            if (mode == MODE_IDLE) {
                showRoundTemplateDialog();
            } else if (mode == MODE_EDIT) {
                this.toolSwitch.setSelectedIndex(2);
                showInputPopup(touchX, touchY, 11, true);
            } else if (mode == MODE_CONFIRM) {
                this.toolSwitch.setSelectedIndex(0);
                if (ActivityRouter.isRestricted()) {
                    showClearFurnitureDialog();
                } else {
                    forwardToCloudPlan();
                }
            }
        } else if (selectedIndex == 3) {
            // Guide on in MODE_IDLE; in CONFIRM this index clears furniture.
            int mode = plan.editMode;
            if (mode == MODE_IDLE) {
                this.toolSwitch.setSelectedIndex(3);
                setGuideVisible(true);
            } else if (mode == MODE_CONFIRM) {
                this.toolSwitch.setSelectedIndex(0);
                showClearFurnitureDialog();
            }
        } else if (selectedIndex == 4) {
            // In MODE_IDLE the redraw dialog opens and the bar goes back to its previous item, or
            // to 3.
            int mode = plan.editMode;
            if (mode == MODE_IDLE) {
                showRedrawDialog();
                if (this.toolSwitch.getLastSelectedIndex() != 4) {
                    this.toolSwitch.revertToIndex(this.toolSwitch.getLastSelectedIndex());
                } else {
                    this.toolSwitch.revertToIndex(3);
                }
            } else if (mode == MODE_CONFIRM && !ActivityRouter.isRestricted()) {
                showClearFurnitureDialog();
                this.toolSwitch.setSelectedIndex(0);
            }
        } else if (selectedIndex == 5 && plan.editMode == MODE_IDLE) {
            // Removes the last wall and returns the bar to its previous item.
            hideView(cursorImage);
            plan.undoLastWall();
            clearSelection();
            this.toolSwitch.revertToIndex(this.toolSwitch.getLastSelectedIndex());
        }
    }

    /**
     * Room height popup: shows the room name and its area to one decimal from plan.room, which
     * must exist, with the height field filled from plan.offset. Confirm stores it through
     * validateAndSetH, and tapping the background opens room tags.
     */
    private void showDimensionPopup() {
        EditText[] inputEditText = new EditText[1];
        View contentView = getLayoutInflater().inflate(R.layout.p1, null);

        TextView title = (TextView) contentView.findViewById(R.id.u9);
        TextView areaText = (EditText) contentView.findViewById(R.id.s2);
        EditText heightEdit = (EditText) contentView.findViewById(R.id.w2);
        inputEditText[0] = heightEdit;
        View background = contentView.findViewById(R.id.z7);
        View cancelButton = contentView.findViewById(R.id.T8);
        View confirmButton = contentView.findViewById(R.id.W8);

        title.setText(roomBean.getRoom_name());

        Locale locale = Locale.CHINA;
        // Area comes straight from plan.room.area().
        areaText.setText(String.format(locale, "%.1f", plan.room.area()));
        heightEdit.setText(String.format(locale, "%.0f", plan.offset));
        heightEdit.requestFocus();
        heightEdit.selectAll();

        popup = createPopup(contentView, true, false);

        bindEditTexts(inputEditText);
        bindEditFocus(heightEdit);

        heightEdit.setOnKeyListener((view, keyCode, event) -> onKeyDone(view, keyCode, event));
        // Opens the room tag screen and closes this popup.
        background.setOnClickListener(view -> onTagClick(view));
        cancelButton.setOnClickListener(view -> onHeightCancelTap(view));
        confirmButton.setOnClickListener(view -> confirmText(heightEdit, view));
        popup.setOnDismissListener(() -> onHeightPopupDismissed());

        popup.showAt(anchorLayout, Gravity.CENTER);
    }

    private void onHeightPopupDismissed() {
        toolSwitch.setSelectedIndex(0);
        clearPopupState();
    }

    /**
     * In MODE_IDLE the cursor button removes the selected wall; in CONFIRM it opens photo
     * selection.
     */
    private void onCursorClick(View view) {
        int mode = plan.editMode;
        if (mode == MODE_IDLE) {
            tryDiscard();
        } else if (mode == MODE_CONFIRM) {
            openPhotoSelect();
            hideView(cursorImage);
        }
    }

    /**
     * Opens SelectPhotoActivity with code 2 only when a room tool is active or a wall is selected
     * (mode 11).
     */
    private void openPhotoSelect() {

        if (plan.isRoomToolActive() || plan.mode == 11) {
            Intent intent = new Intent();
            intent.putExtra("roomId", roomBean.room_id);
            intent.putExtra("cid", customer.getCid());
            intent.putExtra("isTemp", customer.isTemp());
            startActivityForResultByName("com.renlalio.cloudlibrary.activity.SelectPhotoActivity", intent, 2);
        }
    }

    /**
     * Opens the editor for the selected photo with code 3 and the list of the room's resource
     * files.
     */
    private void openModify() {
        if (plan.mode == 18 && plan.selectedLabel != null) {
            Intent intent = new Intent();
            intent.putExtra("filePath", plan.selectedLabel.name);
            intent.putExtra("operType", 3);
            intent.putExtra("cid", String.valueOf(customer.getCid()));
            intent.putExtra("isTemp", customer.isTemp());
            intent.putExtra("roomId", roomBean.room_id);
            intent.putExtra("roomName", roomBean.room_name);
            intent.putExtra("roomType", roomBean.room_type);
            intent.putExtra("paths", (Serializable) new RoomListStore(customer.getCid(), customer.isTemp()).getResourceFiles(roomBean));
            startActivityForResultByName("com.renlalio.cloudlibrary.activity.ModifyPhotoActivity", intent, 3);
        }
    }

    /**
     * Opens the room tag screen without waiting for a result.
     */
    private void openRoomTag() {
        Intent intent = new Intent(this, RoomTagActivity.class);
        intent.putExtra("cid", customer.getCid());
        intent.putExtra("roomId", roomBean.room_id);
        intent.putExtra("roomType", roomBean.room_type);
        intent.putExtra("roomName", roomBean.room_name);
        intent.putExtra("isTemp", customer.isTemp());
        this.startActivity(intent);
    }
    //endregion

    //region "模式切换"
    private boolean checkEnoughSpace() {
        plan.clearSelection();
        if (plan.offset < 1000.0) {
            showToast(R.string.i1, 0);
            return false;
        }

        editState = 1;
        // Example: AVALIBLE_WORKMODE 3 gives maxWorkMode 2, so drawing is the last step and the
        // save closes the screen.
        if (maxWorkMode >= MODE_CONFIRM) {
            saveInBackground(false);
            setModeAndNotify(MODE_CONFIRM);
            return true;
        }
        saveInBackground(true);
        return false;
    }

    /**
     * In MODE_IDLE with a wall selected (mode 11), a wall that is not dirty and has no nodes is
     * deleted at once. Any other wall asks first, with a message chosen by dirty and nodes. Other
     * modes get hints, and the cursor is always hidden.
     */
    private void tryDiscard() {
        if (plan.editMode == MODE_IDLE) {
            if (plan.mode == 11) {
                RouteLayer wall = plan.selectedWall;
                if (!wall.dirty && wall.nodes.size() <= 0) {
                    plan.deleteSelectedWall();
                    plan.clearSelection();
                    plan.markDirty();
                    drawView.invalidate();
                } else {
                    // 墙已修改，提示是否删除
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawRoomActivity.this);
                    builder.setTitle(R.string.La);
                    RouteLayer selected = plan.selectedWall;
                    // A dirty wall with no nodes gets Qa, and a wall with nodes gets Ta.
                    if (selected.dirty && selected.nodes.size() == 0) {
                        builder.setMessage(getString(R.string.Qa));
                    } else if (plan.selectedWall.nodes.size() > 0) {
                        builder.setMessage(R.string.Ta);
                    }
                    builder.setPositiveButton(R.string.Al, (d, w) -> onDeleteWallConfirm(d, w));
                    builder.setNeutralButton(R.string.Cf, null);
                    builder.show();
                }
            } else {
                showHint(R.string.p0);
            }
        } else {
            showHint(R.string.o0);
        }
        hideView(cursorImage);
    }

    /**
     * Closes the drawn outline into a room. On success it queues a save and enters MODE_MEASURE.
     * On failure it shows a toast and clears the room and drawing state.
     */
    private boolean tryStartRoom(boolean showMessage) {
        hideView(cursorImage);
        fitOnLoad = true;
        if (plan.closeRoom()) {
            saveInBackground(false);
            setMode(MODE_MEASURE, showMessage);
            return true;
        }
        showToast(R.string.Eb, 1);
        plan.clearRoom();
        fitOnLoad = false;
        plan.resetDrawing();
        drawView.invalidate();
        return false;
    }

    /**
     * Needs canCommit. A simple layout is solved and closed before the save is queued; a plan that
     * still needsClose is closed afterwards; then it enters MODE_EDIT.
     */
    private boolean tryCommit(boolean checkPeriod) {
        if (plan.canCommit()) {

            if (plan.isSimpleLayout()) {
                plan.solveJoints();
                plan.closeRoom();
            }

            saveInBackground(false);

            // Closed after the save is queued, while that save runs on the worker thread.
            if (plan.needsClose()) {
                plan.closeRoom();
            }
            setMode(MODE_EDIT, checkPeriod);
            return true;
        }
        showToast(R.string.Ed, 0);
        return false;
    }

    /**
     * For modes 10 and 14 with a simple layout, solves and closes the room, then toasts whether it
     * can be committed.
     */
    private void checkSimpleLayout() {
        int mode = plan.mode;
        if ((mode == 10 || mode == 14) && plan.isSimpleLayout()) {
            plan.solveJoints();
            plan.closeRoom();
            drawView.invalidate();
            if (plan.canCommit()) {
                showToast(R.string.m1, 1);
            } else {
                showToast(R.string.n1, 1);
            }
        }
    }

    /**
     * The keyboard is hidden while a meter is connected.
     */
    private void applySoftInputMode(Window window) {
        if (!BluetoothConnectionHelper.isConnected()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
    //endregion

    //region "提示"
    private void showTooltip(int index) {
        // Shows a tip for index 0 to 3. Index 1 uses showSelectHint and index 2 showEditHint; no
        // tip shows while plan.mode is 10.
        if (index == 0) {
            int mode = plan.mode;
            if (mode != 10) {
                if (mode == 11) {
                    showToast(R.string.a1, 1);
                } else {
                    showToast(R.string.de, 1);
                }
            }
        } else if (index == 1) {
            if (plan.mode != 10) {
                showSelectHint();
            }
        } else if (index == 2) {
            if (plan.mode != 10) {
                showEditHint();
            }
        } else if (index == 3) {
            int mode = plan.mode;
            if (mode != 10) {
                if (mode == 19) {
                    showToast(R.string.b1, 1);
                } else if (mode == 18) {
                    showToast(R.string.c1, 1);
                } else if (mode != 11 && mode != 12 && mode != 13) {
                    showToast(R.string.f1, 1);
                } else {
                    showToast(R.string.d1, 1);
                }
            }
        }
    }

    /**
     * A closed room hints by height: above 1000 one message, otherwise another. An open one hints
     * by the selected element and whether it is edited (locked, closed, flipped or selected) or
     * linked (selected, index).
     */
    private void showEditHint() {
        if (plan.isRoomClosed()) {
            if (plan.offset > 1000.0) {
                showToast(R.string.tc, 0);
            } else {
                showToast(R.string.h1, 0);
            }
        } else {
            int mode = plan.mode;
            if (mode == 11) {
                ShapeItem segment = plan.selectedSegment;
                if (segment != null) {
                    if (segment.kind == 0 && segment.linkCount == 1) {
                        showToast(R.string.jc, 0);
                    } else {
                        showToast(R.string.ge, 0);
                    }
                }
            } else if (mode == 12) {
                Wall opening = plan.selectedOpening;
                boolean edited = opening.locked;
                if (edited && opening.selected > 0) {
                    showToast(R.string.sb, 0);
                } else if (edited) {
                    showToast(R.string.vb, 0);
                } else if (opening.selected > 0) {
                    showToast(R.string.ub, 0);
                }
            } else if (mode == 13) {
                Wall opening = plan.selectedOpening;
                boolean edited = opening.locked;
                if (edited && opening.selected > 0) {
                    showToast(R.string.le, 0);
                } else if (edited) {
                    showToast(R.string.oe, 0);
                } else if (opening.selected > 0) {
                    showToast(R.string.ne, 0);
                }
            } else if (mode == 15) {
                Frame frame = plan.selectedFrame;
                boolean edited = frame.closed;
                if (edited && frame.index > 0) {
                    showToast(R.string.gb, 0);
                } else if (edited) {
                    showToast(R.string.ib, 0);
                } else if (frame.index > 0) {
                    showToast(R.string.hb, 0);
                }
            } else if (mode == 17) {
                if (plan.selectedDrawnWall.flipped) {
                    showToast(R.string.Vb, 0);
                } else {
                    showToast(R.string.Wb, 0);
                }
            } else if (mode == 16) {
                Path2 passage = plan.selectedPassage;
                boolean edited = passage.selected;
                if (edited && passage.index == 2) {
                    showToast(R.string.kb, 0);
                } else if (edited) {
                    showToast(R.string.mb, 0);
                } else if (passage.index > 0) {
                    showToast(R.string.lb, 0);
                }
            } else {
                showToast(R.string.Ua, 1);
            }
        }
    }

    /**
     * Picks a selection hint by plan.mode; with nothing selected it falls back to the layout state
     * (open, simple or other).
     */
    private void showSelectHint() {
        int mode = plan.mode;
        if (mode == 11) {
            if (plan.selectedSegment != null) {
                showToast(R.string.he, 0);
            } else {
                showToast(R.string.wc, 0);
            }
        } else if (mode == 18) {
            showToast(R.string.g1, 0);
        } else if (mode == 12) {
            showToast(R.string.Hc, 0);
        } else if (mode == 13) {
            showToast(R.string.Sc, 0);
        } else if (mode == 15) {
            showToast(R.string.dd, 0);
        } else if (mode == 17) {
            showToast(R.string.od, 0);
        } else if (mode == 16) {
            showToast(R.string.zd, 0);
        } else if (plan.isOpenLayout()) {
            showToast(R.string.Ab, 0);
        } else if (plan.isSimpleLayout()) {
            showToast(R.string.Bb, 0);
        } else {
            showToast(R.string.Dd, 0);
        }
    }
    //endregion

}
