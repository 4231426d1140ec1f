/*
 * Runs a portrait camera screen. The camera preview draws on one SurfaceView, and a transparent
 * SurfaceView on top shows a grid or a framing hint. Each shutter press takes one JPEG picture.
 * The picture bytes go straight to a background PhotoSaveTask, or, when clarificationMode is set,
 * first through a room-category popup that picks the file name. The task writes a large copy, a
 * standard copy and a thumbnail, broadcasts the path, and records the file in RoomListStore. The
 * preview surface's lifecycle opens and releases the camera, and accelerometer updates to
 * orientation decide how saved images are rotated.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.PictureUtil;
import com.renlalio.common.utils.DrawUtils;
import com.renlalio.common.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CaptureActivity extends BaseActivity implements SensorEventListener
{
    /**
     * Folder that receives the photos; its last path segment is also the category name looked up
     * in RoomListStore after each save.
     */
    private String photoRootPath;
    /**
     * Read from the "isMeasure_Clarification" extra. When true, the shutter opens the category
     * popup, the overlay shows a framing hint, and size searches keep only areas from 4,000,000 to
     * 9,000,000 pixels.
     */
    private boolean clarificationMode;
    private MediaPlayer shutterSound;
    private SurfaceHolder previewHolder;
    private SurfaceHolder overlayHolder;
    private Camera camera;
    /**
     * Device tilt in radians, written by onSensorChanged and read by computeRotation on the save
     * task's background thread.
     */
    private double orientation;
    /**
     * Set on a shutter press and cleared by resumePreview or by a failed takePicture; while true,
     * further shutter presses do nothing.
     */
    private boolean capturing;
    /**
     * Fallback picture size chosen in configureSizes, 1600x1200 or 1024x768. It is also the target
     * when low memory makes configureAndStartPreview pick the closest supported size.
     */
    private int pictureWidth;
    private int pictureHeight;
    /**
     * Path handed back to the caller when the thumbnail is tapped. The shutter callback sets it
     * before the save starts, and the save task sets it again after writing.
     */
    private String lastPhotoPath;
    private String communityId;
    private boolean tempMode;
    private boolean gridEnabled;
    /**
     * Starts true in the constructor and is cleared when the camera reports zero maximum exposure
     * compensation; no code sets it back to true.
     */
    private boolean exposureBarEnabled;
    /**
     * Finger spacing at the last zoom step, used as the baseline for the next pinch movement.
     */
    private float lastPinchDistance;
    private RelativeLayout rootLayout;
    private ImageView focusView;
    private Handler hideHandler;
    /**
     * Message code used for the delayed message that hides the exposure bar.
     */
    private final int hideMessageWhat = 1;
    private final int hideDelayMillis = 5000;
    private SurfaceView previewView;
    private SurfaceView overlayView;
    private ImageView switchCameraButton;
    private ImageView flashButton;
    private ImageView gridButton;
    private Button shutterButton;
    private SeekBar exposureBar;
    private ImageView thumbnailView;
    private FrameLayout backButton;
    private SensorManager sensorManager;
    /**
     * 0 for the back camera and 1 for the front, compared with Camera.CameraInfo.facing. Flash,
     * JPEG format and continuous focus are set up only when it is 0.
     */
    private int cameraFacing = 0;
    /**
     * Null until the first flash toggle; toggleFlash treats null like off.
     */
    private String flashMode = null;
    /**
     * Defaults only; configureSizes replaces both with the display metrics before the preview and
     * grid use them.
     */
    private int screenWidth = 1600;
    private int screenHeight = 1200;
    /**
     * Lets the popup's dismiss listener tell a category choice apart from a cancel or an outside
     * dismissal.
     */
    private boolean choiceMade;

    public CaptureActivity()
    {
        // Exposure bar starts enabled; configureAndStartPreview turns it off if the camera has no
        // compensation range.
        exposureBarEnabled = true;

        // Handler built with no Looper argument binds to the thread that constructs the activity.
        // Its only job is to hide the exposure bar when the delayed hide message arrives.
        hideHandler = new Handler(new Handler.Callback()
        {
            @Override public boolean handleMessage(Message message)
            {
                if (message.what == hideMessageWhat)
                {
                    exposureBar.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
    }

    /**
     * Saves one JPEG byte array on a background thread and returns the standard photo path, or
     * null on failure; onPostExecute then updates the UI on the main thread.
     */
    private class PhotoSaveTask extends AsyncTask<byte[], String, String>
    {
        private String photoPath;

        public PhotoSaveTask(String path)
        {
            photoPath = path;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(byte[]... params)
        {
            try
            {
                // With the "SETTING_PICMODE" preference on, the standard side is 1600 and the
                // large side 3200; with it off, 1024 and 2048.
                boolean useHighQuality = PreferenceStore.get().getBoolean("SETTING_PICMODE", true);
                int baseDim = useHighQuality ? 1600 : 1024;
                int bigDim = baseDim * 2;

                // Large copy sits beside the standard file, e.g. "a.jpg" becomes "a.big.jpg" if
                // replaceSuffix swaps the ending as named.
                String bigPhotoPath = BusinessUtil.replaceSuffix(photoPath, "jpg", "big.jpg");

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decode reads the JPEG's width and height without allocating pixels,
                // so the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(params[0], 0, params[0].length, options);

                int reqWidth, reqHeight;
                // Request box keeps a 4:3 shape along the image's long side; with bigDim 3200 a
                // landscape image asks for 3200x2400 and a portrait one for 2400x3200.
                if (options.outWidth >= options.outHeight)
                {
                    reqWidth = bigDim;
                    reqHeight = (int) Math.round(reqWidth * 0.75);
                }
                else
                {
                    reqHeight = bigDim;
                    reqWidth = (int) Math.round(reqHeight * 0.75);
                }

                options.inSampleSize = PictureUtil.calculateInSampleSize(options, reqWidth, reqHeight);
                // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the full
                // decode.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;

                Bitmap decoded = BitmapFactory.decodeByteArray(params[0], 0,
                        params[0].length, options);
                // Bytes that cannot be decoded give null, which onPostExecute reports as a failed
                // photo.
                if (decoded == null)
                {
                    return null;
                }

                // Rotation is worked out from the decoded size, since the decision depends on
                // whether the bitmap is landscape or portrait.
                int rotation = computeRotation(decoded.getWidth(), decoded.getHeight());

                // Large version is resized from a copy, and decoded itself is recycled only after
                // both sizes have been written from it.
                Bitmap bigScaled = PictureUtil.resizeBitmap(decoded.copy(Bitmap.Config.RGB_565, false),
                        0.75, bigDim);
                PictureUtil.writeBitmapByToDisk(bigScaled, bigPhotoPath, 80, (float) rotation);
                PictureUtil.recycleBitMap(bigScaled);

                Bitmap smallScaled = PictureUtil.resizeBitmap(decoded, 0.75, baseDim);
                PictureUtil.writeBitmapByToDisk(smallScaled, photoPath, 80, (float) rotation);
                PictureUtil.recycleBitMap(smallScaled);

                PictureUtil.recycleBitMap(decoded);

                // Thumbnail is made from the standard file just written, decoded at about 210x280
                // and passed through extractThumbnail with 210, and is written only when that
                // returns a bitmap.
                String thumbPath = BusinessUtil.replaceSuffix(photoPath, "jpg", "thumb");
                Bitmap thumb = PictureUtil.getBitmapFromFilePath(photoPath, 210, 280);
                Bitmap circled = PictureUtil.extractThumbnail(thumb, 210);
                if (circled != null)
                {
                    PictureUtil.writeBitmapByToDisk(circled, thumbPath, 80);
                    PictureUtil.recycleBitMap(circled);
                }

                // Other components learn about the new photo through this broadcast, which carries
                // the path in the "photoPath" extra.
                Intent intent = new Intent(YfConstant.BROADCAST_TAKE_PTICTURE);
                intent.putExtra("photoPath", photoPath);
                BusinessUtil.sendBroadcastWithPermission(getApplicationContext(), intent);

                lastPhotoPath = photoPath;

                // Registration has its own catch-all so that a store failure does not turn a
                // written photo into a failed save. The room is found by the folder name; addFile
                // runs only when removeResource returns false for this relative path, and nothing
                // is recorded if the room is not found.
                try
                {
                    String relativePath = LocalPaths.toRelativePath(photoPath, communityId, tempMode);
                    String category = new File(photoRootPath).getName();
                    RoomListStore store = new RoomListStore(communityId, tempMode);
                    RoomBean roomBean = store.findRoom(category);
                    if (roomBean != null && !store.removeResource(roomBean, relativePath, false))
                    {
                        store.addFile(roomBean, relativePath, false);
                    }
                }
                catch (Throwable ignored)
                {
                }

                return photoPath;
            }
            catch (IOException e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            dismissLoading();

            if (result == null)
            {
                showMessage("拍照失败");
            }
            else
            {
                String thumbPath = BusinessUtil.replaceSuffix(result, "jpg", "thumb");
                Bitmap bitmap = PictureUtil.getBitmapFromFilePath(thumbPath, 210, 280);
                if (bitmap != null)
                {
                    thumbnailView.setVisibility(View.VISIBLE);
                    thumbnailView.setImageBitmap(bitmap);
                }
            }

            // Burst mode on keeps shooting by calling resumePreview, which also clears capturing;
            // off closes the activity without setting a result.
            if (PreferenceStore.get().getBoolean("SETTING_BURST", true))
            {
                resumePreview();
            }
            else
            {
                finish();
            }
        }

        // Rotation for the saved image, from the device tilt and the bitmap's aspect
        private int computeRotation(int width, int height)
        {
            // Tilt is rounded to whole quarter turns. For example, orientation 3.2 rad is 3.2 /
            // 1.5708 ≈ 2.04, which rounds to 2.
            int rotation = 0;
            try
            {
                int rAngle = (int) Math.round(orientation / (Math.PI / 2));
                // Double modulo keeps the count in 0..3 for negative tilts: -1 gives ((-1 % 4) +
                // 4) % 4 = 3. A NaN orientation rounds to 0 under Math.round.
                rotation = ((rAngle % 4) + 4) % 4;
            }
            catch (Throwable ignored)
            {
            }

            // Returns 90 when an even quarter count meets a landscape bitmap, or an odd count
            // meets a portrait one, and 0 otherwise. For example, an upright phone (count 0) with
            // a 3200x2400 bitmap gets 90.
            boolean sameDirection = rotation % 2 == 0;
            boolean sameOrientation = width >= height;

            if (sameDirection && sameOrientation)
            {
                return 90;
            }
            else if (!sameDirection && !sameOrientation)
            {
                return 90;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Converts a change in finger spacing into zoom steps. A 60 pixel spread adds 60 / 30 * 5 = 10
     * steps, and the result is clamped to 0..getMaxZoom before it is applied.
     */
    private void adjustZoom(float delta)
    {
        if (camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();
            int zoom = (int) (parameters.getZoom() + (delta / 30 * 5));
            if (zoom < 0)
            {
                zoom = 0;
            }
            int maxZoom = parameters.getMaxZoom();
            if (zoom > maxZoom)
            {
                zoom = maxZoom;
            }
            // Zoom is written only when the camera supports it, so the clamped value is simply
            // dropped on cameras without zoom.
            if (parameters.isZoomSupported())
            {
                parameters.setZoom(zoom);
                applyParameters(parameters);
            }
        }
    }

    /**
     * Called on each preview tap and from resumePreview. The focus indicator placed by the tap is
     * faded away here, and any camera error is only logged.
     */
    private void autoFocusCamera()
    {
        if (camera != null)
        {
            try
            {
                Camera.Parameters params = camera.getParameters();
                String focusMode = params.getFocusMode();
                // The autoFocus call is made only in AUTO or MACRO focus mode, and its callback
                // hides the focus indicator. In other modes, such as continuous-picture, the
                // indicator fades out instead.
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                        || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))
                {
                    camera.autoFocus(new Camera.AutoFocusCallback()
                    {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera)
                        {
                            focusView.setAlpha(0.0F);
                        }
                    });
                }
                else
                {
                    focusView.animate().alpha(0.0F);
                }
            }
            catch (Exception e)
            {
                LogUtil.e("CaptureActivity", e.getMessage());
            }
        }
    }

    /**
     * Wipes the whole overlay to transparent with a CLEAR transfer mode. lockCanvas can return
     * null, which ends in the empty catch, and the finally posts only a canvas that was actually
     * locked.
     */
    private void clearOverlay(SurfaceHolder holder)
    {
        Canvas canvas = null;
        try
        {
            canvas = holder.lockCanvas();

            Paint paint = new Paint();
            PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            paint.setXfermode(mode);

            canvas.drawPaint(paint);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (canvas != null)
            {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Draws a yellow guide grid over the preview area, which is screenWidth wide and screenWidth *
     * 4 / 3 tall, matching the layout set in configureSizes.
     */
    private void drawGrid(SurfaceHolder holder)
    {
        Canvas canvas = null;
        try
        {
            canvas = holder.lockCanvas();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.STROKE);

            // Integer arithmetic gives exact lines for common widths. At 1080 pixels the area is
            // 1440 tall, horizontal lines fall at 360, 720 and 1080 (quarters), and vertical lines
            // at 360 and 720 (thirds).
            int oneQuarterHeight = screenWidth * 4 / 3 / 4;
            canvas.drawLines(new float[] { 0, oneQuarterHeight, screenWidth, oneQuarterHeight }, paint);
            int centerHeight = screenWidth * 4 / 3 / 2;
            canvas.drawLines(new float[] { 0, centerHeight, screenWidth, centerHeight }, paint);
            int threeQuarterHeight = screenWidth * 4 / 3 * 3 / 4;
            canvas.drawLines(new float[] { 0, threeQuarterHeight, screenWidth, threeQuarterHeight }, paint);
            int oneThirdWidth = screenWidth / 3;
            canvas.drawLines(new float[] { oneThirdWidth, 0, oneThirdWidth, screenWidth * 4 / 3 }, paint);
            int twoThirdWidth = screenWidth * 2 / 3;
            canvas.drawLines(new float[] { twoThirdWidth, 0, twoThirdWidth, screenWidth * 4 / 3 }, paint);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (canvas != null)
            {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Draws the framing rectangle and hint text shown in clarificationMode, sized from the canvas
     * rather than the screen fields.
     */
    private void drawFocusFrame(SurfaceHolder holder)
    {
        Canvas canvas = null;
        try
        {
            canvas = holder.lockCanvas();

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            Rect frameRect = new Rect();
            // Frame covers 95% of each side and is centred. A 1080x1440 canvas gives a 1026x1368
            // frame at left 27 and top 36.
            int rectWidth = (int) (width * 0.95);
            int rectHeight = (int) (height * 0.95);
            frameRect.left = (width - rectWidth) / 2;
            frameRect.top = (height - rectHeight) / 2;
            frameRect.right = frameRect.left + rectWidth;
            frameRect.bottom = frameRect.top + rectHeight;

            Paint paint = new Paint();
            DrawUtils.drawRectFrame(this, canvas, frameRect, paint);

            DrawUtils.drawHint(getString(R.string.capture_frame_hint), canvas,
                    getResources().getDisplayMetrics().density);
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (canvas != null)
            {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Returns the 4:3 size with the largest area, or null when the list is null or holds no 4:3
     * size. The ratio tolerance of 0.001 accepts sizes such as 4000x3000 and skips 1920x1080
     * (about 1.78).
     */
    private Camera.Size findLargestFourThirdsSize(List<Camera.Size> sizes)
    {
        if (sizes == null)
        {
            return null;
        }

        Camera.Size largest = null;
        int largestArea = -1;

        for (Camera.Size size : sizes)
        {
            int width = size.width;
            int height = size.height;

            double ratio = width * 1.0 / height;
            if (Math.abs(ratio - 1.3333333333333333) <= 0.001)
            {
                int area = width * height;
                if (area > largestArea)
                {
                    largestArea = area;
                    largest = size;
                }
            }
        }
        return largest;
    }

    /**
     * Returns the 4:3 size whose area is closest to targetWidth * targetHeight, or null if none
     * qualifies. For picture sizes and preview sizes alike, restricted limits the areas to
     * 4,000,000..9,000,000 inclusive.
     */
    private Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int targetWidth,
                                            int targetHeight, boolean restricted)
    {
        if (sizes == null)
        {
            return null;
        }

        final int targetArea = targetWidth * targetHeight;
        List<Camera.Size> filtered = new ArrayList<Camera.Size>();

        for (Camera.Size size : sizes)
        {
            int width = size.width;
            int height = size.height;
            int area = width * height;

            double ratio = width * 1.0 / height;
            // Exact comparison still accepts every true 4:3 pair, because dividing such a pair
            // always gives the same nearest double, e.g. 1600 / 1200 and 2048 / 1536.
            if (ratio != 1.3333333333333333)
            {
                continue;
            }

            if (restricted && (area < 4000000 || area > 9000000))
            {
                continue;
            }

            filtered.add(size);
        }

        // Sorting by distance from the target area puts the best match first. Against 1600x1200
        // (1,920,000), 1280x960 (diff 691,200) beats 2048x1536 (diff 1,225,728). Collections.sort
        // is stable, so ties keep camera order, and a 0x0 target picks the smallest area.
        Collections.sort(filtered, new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size left, Camera.Size right)
            {
                int leftDiff = Math.abs(left.width * left.height - targetArea);
                int rightDiff = Math.abs(right.width * right.height - targetArea);
                if (leftDiff < rightDiff)
                {
                    return -1;
                }
                else if (leftDiff > rightDiff)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        });

        if (filtered.size() > 0)
        {
            return filtered.get(0);
        }
        return null;
    }

    /**
     * Any open camera is released first. Id 0 goes through Camera.open(), which opens the first
     * back-facing camera. On failure it shows a toast, closes the activity and returns false.
     */
    private boolean openCamera(int cameraId)
    {
        try
        {
            releaseCamera();
            if (cameraId == 0)
            {
                camera = Camera.open();
            }
            else
            {
                camera = Camera.open(cameraId);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showToast(getString(R.string.camera_error), 1);
            finish();
            return false;
        }
    }

    /**
     * Clears the preview callback and stops the preview before release. Nulling the field makes
     * every later camera != null check skip work.
     */
    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Display orientation is set through reflection, so a camera class without
     * setDisplayOrientation just leaves the preview unrotated instead of throwing.
     */
    private void setCameraDisplayOrientation(Camera camera, int angle)
    {
        try
        {
            java.lang.reflect.Method method = camera.getClass().getMethod("setDisplayOrientation",
                    new Class[] { int.class });
            if (method != null)
            {
                method.invoke(camera, new Object[] { Integer.valueOf(angle) });
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Camera rejects unsupported values with a RuntimeException; here that is only logged, and the
     * camera keeps its previous settings.
     */
    private void applyParameters(Camera.Parameters params)
    {
        try
        {
            camera.setParameters(params);
        }
        catch (RuntimeException e)
        {
            LogUtil.e("CaptureActivity", e.getMessage());
        }
    }

    /**
     * Preview size follows the same 4:3 and clarification rules as the picture size. If nothing
     * matches, the preview size is left as the camera had it.
     */
    private void applyPreviewSize(Camera.Parameters params, int targetWidth, int targetHeight)
    {
        Camera.Size size = findBestPreviewSize(params.getSupportedPreviewSizes(), targetWidth,
                targetHeight, clarificationMode);
        if (size != null)
        {
            params.setPreviewSize(size.width, size.height);
        }
    }

    private void playShutterSound()
    {
        // Sound plays only when the notification stream is not muted. The player is created once
        // and reused for later shots until onDestroy releases it.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume != 0)
        {
            if (shutterSound == null)
            {
                shutterSound = MediaPlayer.create(this,
                        Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            // MediaPlayer.create can return null when the file cannot be loaded, in which case no
            // sound plays.
            if (shutterSound != null)
            {
                shutterSound.start();
            }
        }
    }

    /**
     * Holds the captured bytes in the listeners until the user picks a room category. The picked
     * category sets the file name, and the save is then started with the same PhotoSaveTask used
     * for normal shots.
     */
    private void showCategoryPicker(final byte[] photoData)
    {
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_room_category, null);

        RelativeLayout buttonPanel = (RelativeLayout) contentView.findViewById(R.id.category_panel);

        Button masterBedroom = (Button) buttonPanel.findViewById(R.id.btn_master_bedroom);
        Button guestRoom = (Button) buttonPanel.findViewById(R.id.btn_guest_room);
        Button restaurant = (Button) buttonPanel.findViewById(R.id.btn_restaurant);
        Button childrenRoom = (Button) buttonPanel.findViewById(R.id.btn_children_room);
        Button study = (Button) buttonPanel.findViewById(R.id.btn_study);
        Button kitchen = (Button) buttonPanel.findViewById(R.id.btn_kitchen);
        Button cloakroom = (Button) buttonPanel.findViewById(R.id.btn_cloakroom);
        Button other = (Button) buttonPanel.findViewById(R.id.btn_other);

        TextView cancelText = (TextView) buttonPanel.findViewById(R.id.tv_cancel);
        final PopupWindow categoryPopup = new PopupWindow(contentView, -1, -1, true);
        categoryPopup.setBackgroundDrawable(new ColorDrawable(-1342177280));

        View.OnClickListener categoryListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Flag is set before dismiss so that onDismiss, which runs during dismiss, does
                // not restart the preview; onDismiss then resets the flag.
                choiceMade = true;
                if (categoryPopup != null && categoryPopup.isShowing())
                {
                    categoryPopup.dismiss();
                }

                // Plain new file name is a default; each of the eight category buttons replaces it
                // with a unique cover name built from its key.
                String categoryId = BusinessUtil.newPhotoFileName();

                if (view.getId() == R.id.btn_master_bedroom)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "zhuwofang");
                }
                else if (view.getId() == R.id.btn_guest_room)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "kewofang");
                }
                else if (view.getId() == R.id.btn_restaurant)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "kecanting");
                }
                else if (view.getId() == R.id.btn_children_room)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "ertongfang");
                }
                else if (view.getId() == R.id.btn_study)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "shufang");
                }
                else if (view.getId() == R.id.btn_kitchen)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "chufang");
                }
                else if (view.getId() == R.id.btn_cloakroom)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "yimaojian");
                }
                else if (view.getId() == R.id.btn_other)
                {
                    categoryId = RoomListStore.makeUniqueCoverName(communityId, tempMode, "qita");
                }

                String targetPath = photoRootPath + File.separator + categoryId;
                new PhotoSaveTask(targetPath).execute(new byte[][] { photoData });
            }
        };

        masterBedroom.setOnClickListener(categoryListener);
        guestRoom.setOnClickListener(categoryListener);
        restaurant.setOnClickListener(categoryListener);
        childrenRoom.setOnClickListener(categoryListener);
        study.setOnClickListener(categoryListener);
        kitchen.setOnClickListener(categoryListener);
        cloakroom.setOnClickListener(categoryListener);
        other.setOnClickListener(categoryListener);

        // Cancel leaves choiceMade false, so the resulting dismissal restarts the preview and
        // clears capturing.
        cancelText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (categoryPopup != null && categoryPopup.isShowing())
                {
                    categoryPopup.dismiss();
                }
                choiceMade = false;
            }
        });

        // Any dismissal without a choice, e.g. back or an outside tap, restarts the preview. After
        // a choice the preview waits for the save task's onPostExecute instead.
        categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                if (!choiceMade)
                {
                    resumePreview();
                }
                choiceMade = false;
            }
        });

        categoryPopup.showAtLocation(overlayView, 17, 0, 0);
    }

    /**
     * Chooses picture and preview sizes, sets back-camera options, attaches the preview surface,
     * sets up the exposure bar and starts the preview. It needs an open camera and runs after each
     * openCamera.
     */
    private void configureAndStartPreview()
    {
        try
        {
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
            Camera.Size bestSize = null;

            // Devices with at most 512 MB get the supported size closest to the fallback picture
            // size; others get the largest 4:3 picture size.
            if (AppUtils.getTotalMemoryMb(this) <= 512)
            {
                bestSize = findBestPreviewSize(pictureSizes, pictureWidth, pictureHeight,
                        clarificationMode);
            }
            else
            {
                bestSize = findLargestFourThirdsSize(pictureSizes);
            }

            if (bestSize != null)
            {
                params.setPictureSize(bestSize.width, bestSize.height);
                applyPreviewSize(params, bestSize.width, bestSize.height);
            }
            else
            {
                // No usable 4:3 size: the fallback size is requested, and a 0x0 preview target
                // picks the smallest 4:3 preview size.
                params.setPictureSize(pictureWidth, pictureHeight);
                applyPreviewSize(params, 0, 0);
            }

            setCameraDisplayOrientation(camera, 90);

            // Only for the back camera are the parameters built above passed to setParameters in
            // this method. A rejection here stops setup before the preview starts.
            if (cameraFacing == 0)
            {
                params.setPictureFormat(ImageFormat.JPEG);
                try
                {
                    List<String> focusModes = params.getSupportedFocusModes();
                    if (focusModes != null && focusModes
                            .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    camera.setParameters(params);
                }
                catch (RuntimeException e)
                {
                    showMessage(getString(R.string.camera_params_failed));
                    return;
                }
            }

            try
            {
                camera.setPreviewDisplay(previewHolder);
            }
            catch (IOException e)
            {
                // A surface that cannot be attached leaves nothing to show, so the camera is
                // released and the user is told.
                releaseCamera();
                showMessage(getString(R.string.camera_preview_failed));
                return;
            }

            if (params.getMaxExposureCompensation() != 0)
            {
                // Bar runs from 0 to twice the maximum, and the midpoint means zero compensation.
                // With a maximum of 12, the bar spans 0..24 and starts at 12.
                exposureBar.setMax(params.getMaxExposureCompensation() * 2);
                exposureBar.setProgress(params.getMaxExposureCompensation());
            }
            else
            {
                exposureBarEnabled = false;
            }

            camera.startPreview();
        }
        catch (Exception e)
        {
            LogUtil.e("CaptureActivity", e.getMessage());
            showMessage(getString(R.string.camera_error));
        }
    }

    /**
     * Shared restart point for burst mode and for a cancelled category popup. It also clears
     * capturing so that the shutter works again.
     */
    private void resumePreview()
    {
        capturing = false;
        if (camera != null)
        {
            camera.startPreview();
            autoFocusCamera();
        }
    }

    /**
     * Opens the first camera facing the other way from the current one. openCamera releases the
     * current camera, and then the preview is rebuilt. With no cameras nothing happens; with
     * exactly one, a message says so.
     */
    private void switchCamera()
    {
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 1)
        {
            showMessage(getString(R.string.single_camera_only));
        }
        else if (cameraCount > 1)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();

            for (int i = 0; i < cameraCount; i++)
            {
                Camera.getCameraInfo(i, info);
                if (cameraFacing == 0)
                {
                    if (info.facing == 1)
                    {
                        openCamera(i);
                        cameraFacing = 1;
                        configureAndStartPreview();
                        return;
                    }
                }
                else if (info.facing == 0)
                {
                    openCamera(i);
                    cameraFacing = 0;
                    configureAndStartPreview();
                    return;
                }
            }
        }
    }

    /**
     * Cycles off (or unset) to auto to on to off, updates the icon and applies the mode at once.
     * The front camera and a closed camera show an unavailable message instead.
     */
    private void toggleFlash()
    {
        if (camera != null && cameraFacing == 0)
        {
            if (flashMode == null || flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
            {
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                flashButton.setImageResource(R.drawable.icon_flash_auto);
                showMessage(getString(R.string.flash_auto));
            }
            else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
            {
                flashMode = Camera.Parameters.FLASH_MODE_ON;
                flashButton.setImageResource(R.drawable.icon_flash_on);
                showMessage(getString(R.string.flash_on));
            }
            else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON))
            {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
                flashButton.setImageResource(R.drawable.icon_flash_off);
                showMessage(getString(R.string.flash_off));
            }

            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashMode);
            applyParameters(params);
        }
        else
        {
            showMessage(getString(R.string.flash_unavailable));
        }
    }

    @Override
    protected void configureSizes(Intent intent)
    {
        // Needs the views found in initViews, because it sets the size of both surfaces.
        useDefaultStyle = false;

        boolean x = PreferenceStore.get().getBoolean("SETTING_PICMODE", true);
        // Low-memory devices are forced to the small size whatever the preference says.
        if (AppUtils.getTotalMemoryMb(this) <= 512)
        {
            x = false;
        }

        pictureWidth = x ? 1600 : 1024;
        pictureHeight = x ? 1200 : 768;

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // Both surfaces share a 4:3 portrait box as wide as the screen; a 720 pixel screen gives
        // 720x960.
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth * 4 / 3);
        previewView.setLayoutParams(previewParams);

        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth * 4 / 3);
        overlayView.setLayoutParams(overlayParams);
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        // Locking portrait keeps the fixed 90 degree display orientation used in
        // configureAndStartPreview correct.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        previewView = (SurfaceView) findViewById(R.id.preview_surface);
        previewHolder = previewView.getHolder();
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        overlayView = (SurfaceView) findViewById(R.id.overlay_surface);
        // Overlay is placed above the preview and uses a transparent pixel format, so the grid and
        // frame appear over the camera image without hiding it.
        overlayView.setZOrderOnTop(true);
        overlayHolder = overlayView.getHolder();
        overlayHolder.setFormat(PixelFormat.TRANSPARENT);

        switchCameraButton = (ImageView) findViewById(R.id.iv_switch_camera);
        flashButton = (ImageView) findViewById(R.id.iv_flash);
        gridButton = (ImageView) findViewById(R.id.iv_grid);
        exposureBar = (SeekBar) findViewById(R.id.sb_exposure);
        shutterButton = (Button) findViewById(R.id.btn_shutter);
        thumbnailView = (ImageView) findViewById(R.id.iv_thumbnail);
        backButton = (FrameLayout) findViewById(R.id.fl_back);
        focusView = (ImageView) findViewById(R.id.iv_focus);
        // Focus indicator stays invisible until a tap sets its alpha to 1.
        focusView.setAlpha(0.0F);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void restoreArguments(Bundle savedInstanceState)
    {
        // Saved state wins over the launching intent, so a recreated activity keeps its folder,
        // mode and ids; the keys match onSaveInstanceState.
        super.restoreArguments(savedInstanceState);
        if (savedInstanceState != null)
        {
            photoRootPath = savedInstanceState.getString("photoPathRoot");
            clarificationMode = savedInstanceState.getBoolean("isMeasure_Clarification", false);
            communityId = savedInstanceState.getString("cid");
            tempMode = savedInstanceState.getBoolean("isTemp", false);
        }
        else
        {
            Intent intent = getIntent();
            photoRootPath = intent.getStringExtra("photoPathRoot");
            clarificationMode = intent.getBooleanExtra("isMeasure_Clarification", false);
            communityId = intent.getStringExtra("cid");
            tempMode = intent.getBooleanExtra("isTemp", false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    protected void onDestroy()
    {
        // Sensor listener registered in bindListeners is removed here, and the shutter player is
        // released.
        sensorManager.unregisterListener(this);
        if (shutterSound != null)
        {
            shutterSound.release();
            shutterSound = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Same keys that restoreArguments reads back after recreation.
        outState.putString("photoPathRoot", photoRootPath);
        outState.putBoolean("isMeasure_Clarification", clarificationMode);
        outState.putString("cid", communityId);
        outState.putBoolean("isTemp", tempMode);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Only accelerometer events update the tilt.
        if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType())
        {
            return;
        }

        float x = event.values[0];
        float y = event.values[1];

        // Angle of gravity's x/y projection from the y axis. Upright, x=0 and y=9.8 give cos 1 and
        // angle 0; on its side, x=9.8 and y=0 give π/2.
        double norm = Math.sqrt(x * x + y * y);
        double cosAngle = y / norm;

        // Clamp keeps rounding error from pushing acos out of its domain. If x and y are both 0,
        // the norm is 0 and the result is NaN.
        if (cosAngle > 1.0)
        {
            cosAngle = 1.0;
        }
        else if (cosAngle < -1.0)
        {
            cosAngle = -1.0;
        }

        double angle = Math.acos(cosAngle);
        // Negative x mirrors the angle into the upper half-turn, so the result covers 0..2π;
        // x=-9.8 and y=0 gives 3π/2.
        if (x < 0.0f)
        {
            angle = 6.283185307179586 - angle;
        }

        // Display rotation from getRotation, in quarter turns, is subtracted so that the angle is
        // relative to the current screen orientation.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        CaptureActivity.this.orientation = angle - rotation * 1.5707963267948966;
    }

    @Override
    protected void bindListeners()
    {
        super.bindListeners();

        gridButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Turning the grid off clears the whole overlay, including the framing hint drawn
                // there in clarificationMode.
                if (gridEnabled)
                {
                    clearOverlay(overlayHolder);
                    gridButton.setImageResource(R.drawable.icon_grid_off);
                    gridEnabled = false;
                }
                else
                {
                    drawGrid(overlayHolder);
                    gridButton.setImageResource(R.drawable.icon_grid_on);
                    gridEnabled = true;
                }
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleFlash();
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switchCamera();
            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Returns the most recent photo path to the caller. After a normal shot this path
                // is set before its save task has finished.
                Intent intent = new Intent();
                intent.putExtra("photoPath", lastPhotoPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        shutterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (camera != null)
                {
                    try
                    {
                        // Blocks a second takePicture while one is in progress. resumePreview
                        // clears the flag again, either after a save in burst mode or when the
                        // category popup is closed without a choice. A failed takePicture clears
                        // it at once.
                        if (capturing != true)
                        {
                            capturing = true;

                            Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
                            {
                                @Override
                                public void onPictureTaken(byte[] photoData, Camera camera)
                                {
                                    // Called with the JPEG bytes once the picture is taken; the
                                    // camera stops its preview at that point.
                                    playShutterSound();
                                    if (clarificationMode)
                                    {
                                        showCategoryPicker(photoData);
                                    }
                                    else
                                    {
                                        // Normal mode names the file at once and shows a quick
                                        // thumbnail decoded straight from the bytes, while the
                                        // task writes the files.
                                        String photoPath = photoRootPath + File.separator
                                                + BusinessUtil.newPhotoFileName();
                                        lastPhotoPath = photoPath;

                                        int thumbWidth = 210;
                                        int thumbHeight = 280;
                                        Bitmap thumb = PictureUtil.getBitmapFromByteArray(photoData,
                                                thumbWidth, thumbHeight);
                                        if (thumb != null)
                                        {
                                            thumbnailView.setVisibility(View.VISIBLE);
                                            thumbnailView.setImageBitmap(thumb);
                                        }

                                        new PhotoSaveTask(photoPath).execute(new byte[][] { photoData });
                                    }

                                    // Preview is restarted here whatever the mode. capturing stays
                                    // set until resumePreview runs, so the shutter stays blocked
                                    // while the save or the popup is pending.
                                    try
                                    {
                                        camera.startPreview();
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            };
                            camera.takePicture(null, null, pictureCallback);
                        }
                    }
                    catch (Exception e)
                    {
                        capturing = false;
                        showMessage(getString(R.string.take_picture_failed));
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        previewView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Centres the focus indicator on the touch point, offset by the root
                        // layout's position.
                        focusView.setX(event.getX() + rootLayout.getLeft() - focusView.getWidth() / 2);
                        focusView.setY(event.getY() + rootLayout.getTop() - focusView.getHeight() / 2);
                        focusView.setAlpha(1.0F);

                        autoFocusCamera();

                        // Each tap shows the exposure bar and restarts its 5 second hide timer by
                        // removing any pending hide message first.
                        if (exposureBarEnabled)
                        {
                            exposureBar.setVisibility(View.VISIBLE);
                            hideHandler.removeMessages(hideMessageWhat);
                            int delay = 5000;
                            hideHandler.sendEmptyMessageDelayed(hideMessageWhat, delay);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Second finger down records the starting spacing for the pinch.
                        lastPinchDistance = BusinessUtil.pointerSpacing(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2)
                        {
                            float distance = BusinessUtil.pointerSpacing(event);
                            // Only changes over 10 pixels zoom, and the baseline moves with each
                            // step, so small jitter does not change the zoom.
                            if (Math.abs(distance - lastPinchDistance) > 10.0f)
                            {
                                adjustZoom(distance - lastPinchDistance);
                                lastPinchDistance = distance;
                            }
                        }
                        break;
                }
                // Returning true keeps the later move events of the gesture coming to this
                // listener.
                return true;
            }
        });

        previewHolder.addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                // Each new preview surface reopens the back camera, so returning to the screen
                // always starts on the back camera.
                cameraFacing = 0;
                if (openCamera(0))
                {
                    configureAndStartPreview();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // Camera is released whenever the preview surface goes away, so no other app is
                // blocked from it while this screen is hidden.
                releaseCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
        });

        overlayHolder.addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                // Framing hint is drawn once, when the overlay surface is created.
                if (clarificationMode)
                {
                    drawFocusFrame(holder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
        });

        exposureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (camera != null)
                {
                    Camera.Parameters params = camera.getParameters();
                    // The bar is centred on zero compensation
                    int exposure = progress - params.getMaxExposureCompensation();

                    // Values below the camera's minimum are not applied. With a maximum of 12,
                    // progress 5 gives -7, which is applied only if the minimum is -7 or lower.
                    if (exposure >= params.getMinExposureCompensation())
                    {
                        params.setExposureCompensation(exposure);
                        applyParameters(params);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Hide timer is cancelled while the user drags and restarted for 5 seconds on
                // release.
                hideHandler.removeMessages(hideMessageWhat);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int delay = 5000;
                hideHandler.sendEmptyMessageDelayed(hideMessageWhat, delay);
            }
        });

        // Tilt updates start here and feed orientation until onDestroy unregisters the listener.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }
}
