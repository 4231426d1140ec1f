package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.renlalio.cloudlibrary.R;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user attach a photo, a video, an audio file or a text note.
 * When the activity ends, a resulting intent is available at
 * <code>onActivityResult</code> with the info type and the recorded content
 */
public class Dr_Info extends Activity implements View.OnClickListener {
	/**
	 * REQUEST_VIDEO and REQUEST_AUDIO are also returned as InfoType. A photo reports 1 and a text
	 * note reports 0.
	 */
	private final static int REQUEST_PHOTO = 1;
	private final static int REQUEST_VIDEO = 2;
	private final static int REQUEST_AUDIO = 3;
	
	
	/** Temporary storage of file path */
	static String resultPath = null;
	Button photoButton, videoButton, audioButton, 
		confirmButton, cancelButton;
	EditText infoEdit = null;
	int beCalled = 0;
	String savePath = null;
	
	/**
	 * Capture static photo using built-in camera
	 */
	private void capturePhoto() {
		// savePath comes from the "SavePath" extra and must be non-null here.
		File path = new File(savePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		File saveFile = null;
		try {
			saveFile = File.createTempFile("dr_info", ".jpg", path);
			// Recorded before launching the camera so that onActivityResult knows which file to
			// check.
			resultPath = new String(saveFile.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Intent  intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(saveFile);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// start the image capture Intent
		startActivityForResult(intent, REQUEST_PHOTO);
	}
	
	/**
	 * Create new temporary file for storing newly recorded video or audio.
	 * After that, the recorded file is moved to the new temporary file
	 * @param option options of new file to record, REQUEST_VIDEO for recording
	 * 	video and something for audio
	 */
	private void createRecordingFile(int option) {
		// temp is the path of the recording just captured or picked. After a unique file is
		// created in savePath, the recording is moved onto it. If creating that file fails,
		// resultPath keeps the original path.
		String temp = resultPath;
		File path = new File(savePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		try {
			File saveFile = (option == REQUEST_VIDEO) ? 
				File.createTempFile("dr_info", ".3gp", path)
				: File.createTempFile("dr_info", ".amr", path);
			resultPath = new String(saveFile.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (!new File(temp).renameTo(new File(resultPath))) {
			new File(resultPath).delete();
			resultPath = temp;
		}
	}

	/**
	 * Pick up audio with recognized formats
	 */
	private void pickAudio() {
		Intent  intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/amr");
		// let the user pick an audio file
		startActivityForResult(intent, REQUEST_AUDIO);
	}
	
	/**
	 * Start new video-capture activity using built-in camera
	 */
	private void recordVideo() {
		Intent intent  = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// set the video image quality to low
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		// start the Video Capture Intent
		startActivityForResult(intent, REQUEST_VIDEO);
	}
	
	/**
	 * Find out latest image path in media database
	 */
	protected String queryLatestImagePath() {
		String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
        // Sorting by _ID descending puts the most recently added image first. Column 1 is the DATA
        // path.
        Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " desc");
        if(null != cursor && cursor.getCount() > 0){
            cursor.moveToFirst();
            cursor.moveToFirst();
            if (!cursor.isAfterLast()){
            	return cursor.getString(1);
            }
        }
		return null;
	}
	
	public void finishWithResult(int type) {
		Intent result = new Intent();
		// An empty resultPath ends with RESULT_CANCELED and no extras. InfoFile holds a file path
		// for media and the typed text for type 0.
		if (!Utils.isEmptyString(resultPath)) {
			result.putExtra("InfoType", type);
			result.putExtra("InfoFile", new String(resultPath));
			if (beCalled == 1) {
				result.putExtra("BeCalled", 1);
			}
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED, result);
		}			
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		/* case 1 : deal with REQUEST_PHOTO */
		case REQUEST_PHOTO : {
			if (resultCode == RESULT_OK) {
				File resultFile = new File(resultPath);
				// An empty file means the camera did not write to EXTRA_OUTPUT. The newest gallery
				// image is moved into its place instead.
				if (resultFile.length() == 0) {
					String sysPath = queryLatestImagePath();
					if (sysPath != null) {
						File sysFile = new File(sysPath);
						resultFile.delete();
						sysFile.renameTo(resultFile);
					}
				}
				finishWithResult(1);
			} else {
				resultPath = null;
			}
			break;
		}
		/* case 2 : deal with REQUEST_VIDEO */
		case REQUEST_VIDEO: {
			if (resultCode == RESULT_OK) {
				Uri videoUri = intent.getData();
				Cursor cursor = getContentResolver().query(videoUri, null, null, null, null);
				// When the query returns no row, the activity stays open and sets no result.
				if (cursor.moveToNext()) {
					resultPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					createRecordingFile(REQUEST_VIDEO);
					finishWithResult(REQUEST_VIDEO);
				}
				cursor.close();
			} else {
				resultPath = null;
			}
			break;
		}
		/* case 3 : deal with REQUEST_AUDIO */
		case REQUEST_AUDIO: {
			if (resultCode == RESULT_OK) {
				Uri audioUri = intent.getData();
				Cursor cursor = getContentResolver().query(audioUri, null, null, null, null);
				if (cursor.moveToNext()) {
					resultPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					createRecordingFile(REQUEST_AUDIO);
					finishWithResult(REQUEST_AUDIO);
				}
				cursor.close();
			} else {
				resultPath = null;
			}
			break;
		}
		default:
			break;
		}
		
	}
	
	@Override
	public void onClick(View view) {
		if (view == photoButton) {
			capturePhoto();
		} else if (view == videoButton) {
			recordVideo();
		} else if (view == audioButton) {
			pickAudio();
		} else if (view == confirmButton) {
			// The typed text travels in resultPath. Empty text therefore finishes as cancelled.
			resultPath = infoEdit.getText().toString();
			finishWithResult(0);
		} else if (view == cancelButton) {
			// Clearing resultPath makes finishWithResult report RESULT_CANCELED.
			resultPath = null;
			finishWithResult(0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle(getString(R.string.dr_info_title));
		// full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        	WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.dr_info);		
		// get all user-interface elements
		beCalled = getIntent().getIntExtra("BeCalled", 0);
		savePath = getIntent().getStringExtra("SavePath");
		String record = getIntent().getStringExtra("Info");
		photoButton = (Button) findViewById(R.id.button_info_photo);
		videoButton = (Button) findViewById(R.id.button_info_video);
		audioButton = (Button) findViewById(R.id.button_info_audio);
		confirmButton = (Button) findViewById(R.id.button_info_ok);
		cancelButton = (Button) findViewById(R.id.button_info_cancel);
		infoEdit = (EditText) findViewById(R.id.edit_info);
		// set listener to all user-interface
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		if (!Utils.isEmptyString(record)) {
			photoButton.setVisibility(View.INVISIBLE);
			photoButton.setEnabled(false);
			videoButton.setVisibility(View.INVISIBLE);
			videoButton.setEnabled(false);
			audioButton.setVisibility(View.INVISIBLE);
			audioButton.setEnabled(false);
			infoEdit.setText(record);
		} else {
			photoButton.setOnClickListener(this);
			videoButton.setOnClickListener(this);
			audioButton.setOnClickListener(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key returns the typed text like the OK button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
        	resultPath = infoEdit.getText().toString();
			finishWithResult(0);
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}
}
