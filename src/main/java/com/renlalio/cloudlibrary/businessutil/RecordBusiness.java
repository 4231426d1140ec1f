/*
 * Records microphone audio to an AMR file while a RecordDialog is shown, and plays back saved
 * recordings one at a time. doRecord starts the MediaRecorder and a background thread that samples
 * loudness every 200 ms. The dialog's stop listener ends the recording and keeps the file only if
 * it ran longer than five seconds. Results reach the UI through mMainHandler on the main looper,
 * which shows toasts, updates the dialog's volume and passes the saved path on to the caller's
 * handler. playRecord and play share one MediaPlayer and track the file and icon now playing, so a
 * second tap on the same item stops it.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.customview.RecordDialog;
import com.renlalio.common.YFConfig;

import java.io.File;

public final class RecordBusiness {

	private Context context;
	private MediaRecorder mRecorder;
	private MediaPlayer mediaplayer;
	private boolean isRecording;

	private RecordDialog recordDialog;
	private String recordfilename;
	private ObtainDecibelThread decibelThread;
	/**
	 * Minimum length in milliseconds. The check below is strict, so a recording stopped at exactly
	 * 5000 ms counts as too short and is deleted.
	 */
	private final int MIN_RECORD_DURATION = 5000;
	private long recordStartMillis;
	private String currentPlayingFile;
	private View currentPlayImageView;

	private final int MESSAGE_RECORD_TOO_SHORT = 1;
	/**
	 * Public so the caller's handler can match the message that carries the saved file's absolute
	 * path in obj.
	 */
	public static final int MESSAGE_RECORD_SUCCESS = 2;
	private final int MESSAGE_GET_VOLUMN = 3;
	private final int MESSAGE_PLAY_RECORD_FAIL = 4;
	private Handler mMainHandler;
	private Handler responseHandler;

	public RecordBusiness(Context context, Handler handler) {
		// Bound to the main looper so that toasts and dialog updates posted from the decibel
		// thread or the stop listener run on the UI thread.
		mMainHandler = new Handler(Looper.getMainLooper(),
				new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case MESSAGE_RECORD_TOO_SHORT:
							Toast.makeText(
									RecordBusiness.this.context,
									RecordBusiness.this.context
											.getString(R.string.common_record_to_short),
									Toast.LENGTH_SHORT).show();
							break;

						case MESSAGE_RECORD_SUCCESS:
							Toast.makeText(
									RecordBusiness.this.context,
									RecordBusiness.this.context
											.getString(R.string.common_record_has_save),
									Toast.LENGTH_SHORT).show();
							// The caller's handler is optional; with null the user still sees the
							// saved toast, but no path is forwarded.
							if (responseHandler != null) {
								responseHandler
										.obtainMessage(MESSAGE_RECORD_SUCCESS,
												recordfilename).sendToTarget();
							}
							break;

						case MESSAGE_GET_VOLUMN:
							// recordDialog is assigned in doRecord before the decibel thread
							// starts, and that thread is the only sender of volume messages.
							recordDialog.setVolume((Integer) msg.obj);
							break;

						case MESSAGE_PLAY_RECORD_FAIL:
							Toast.makeText(
									RecordBusiness.this.context,
									RecordBusiness.this.context
											.getString(R.string.common_record_start_fail),
									Toast.LENGTH_SHORT).show();
							break;

						default:
							break;
						}
						// Returning true marks every message as handled here.
						return true;
					}
				});
		this.context = context;
		responseHandler = handler;
	}

	public void doRecord(String recordBasePath) {
		String username = YFConfig.instance().get("userName", "");
		StatService.onEvent(this.context, "record", username, 1);
		StatService.onEventStart(this.context, "record", username);
		File file = new File(recordBasePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		File recordfile = new File(file, BusinessUtil.newAudioFileName());
		recordfilename = recordfile.getAbsolutePath();
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(recordfilename);
			mRecorder.prepare();
			mRecorder.start();
			// The start time is taken only after start succeeds, so setup time does not count
			// toward the five-second minimum.
			recordStartMillis = System.currentTimeMillis();
			isRecording = true;
			recordDialog = new RecordDialog(context);
			recordDialog.setStopListener(new RecordDialog.StopListener() {

				@Override
				public void stop() {
					if (mRecorder != null) {
						try {
							mRecorder.stop();
						} catch (RuntimeException e) {
							// Stopping before any audio was captured throws; the short file is
							// removed below.
						}
						mRecorder.release();
						mRecorder = null;
						isRecording = false;
						if (decibelThread != null) {
							decibelThread.exit();
						}

						// Example: stopping 6200 ms after start gives 6200 > 5000, so the file is
						// kept; stopping at 3000 ms shows the too-short toast and deletes the
						// file.
						if ((System.currentTimeMillis() - recordStartMillis) > MIN_RECORD_DURATION) {
							mMainHandler.sendEmptyMessage(MESSAGE_RECORD_SUCCESS);
						} else {
							mMainHandler.sendEmptyMessage(MESSAGE_RECORD_TOO_SHORT);
							File file = new File(recordfilename);
							file.delete();
						}
					}
				}
			});
			recordDialog.show();
			decibelThread = new ObtainDecibelThread();
			decibelThread.start();
		} catch (Exception e) {
			mMainHandler.sendEmptyMessage(MESSAGE_PLAY_RECORD_FAIL);
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
				isRecording = false;
				if (decibelThread != null) {
					decibelThread.exit();
				}
			}
		}
	}

	public void playRecord(String filePath, final ImageView view) {
		// A non-null currentPlayingFile means a playback is in progress, so the old item's icon is
		// reset first, whatever is tapped next.
		if (currentPlayingFile != null) {
			if (currentPlayImageView != null) {
				((ImageView) currentPlayImageView)
						.setImageResource(R.drawable.audio);
			}
			// Tapping the playing item again stops it. The player object stays allocated until a
			// later playRecord call takes the else branch, which releases and replaces it.
			if (currentPlayingFile.equals(filePath)) {
				mediaplayer.stop();
				currentPlayingFile = null;
			} else {
				play(filePath, view);
			}
		} else {
			// Nothing is playing, so any leftover player is released and a fresh one is created
			// before play uses it.
			if (mediaplayer != null) {
				mediaplayer.release();
			}
			mediaplayer = new MediaPlayer();
			play(filePath, view);
		}
	}

	private void play(String filepath, final ImageView view) {
		try {
			// reset returns the player to its idle state so it can take a new data source, even if
			// it was playing another file.
			mediaplayer.reset();
			mediaplayer.setDataSource(filepath);
			// prepare is synchronous, so an unreadable file throws here and leads to the failure
			// toast.
			mediaplayer.prepare();
			currentPlayingFile = filepath;
			currentPlayImageView = view;
			view.setImageResource(R.drawable.playstop);
			mediaplayer.start();
			mediaplayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							view.setImageResource(R.drawable.audio);
							currentPlayImageView = null;
							currentPlayingFile = null;
							// Completion releases the player and nulls the field, so the next
							// playRecord call takes the branch that creates a new one.
							release();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			mMainHandler.sendEmptyMessage(MESSAGE_PLAY_RECORD_FAIL);
		}
	}

	public void release() {
		if (mediaplayer != null) {

			if (mediaplayer.isPlaying()) {
				mediaplayer.stop();
			}
			mediaplayer.release();
			mediaplayer = null;
		}
	}

	private class ObtainDecibelThread extends Thread {

		/**
		 * volatile so that exit() called from the UI thread is seen by the loop without locking.
		 */
		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		@Override
		public void run() {

			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Rechecked after the sleep so that no volume is posted once exit() has been
				// called during the 200 ms wait.
				if (running) {
					int volumn = getVolumn();
					// Readings that map to 0 are not posted, so the dialog keeps its last level.
					if (volumn > 0) {
						mMainHandler.obtainMessage(MESSAGE_GET_VOLUMN, volumn).sendToTarget();
					}
				} else {
					break;
				}
			}
		}
	}

	private int getVolumn() {
		int volumn = 0;
		if (mRecorder != null && isRecording) {
			try {
				// getMaxAmplitude reports the peak since the previous call, in the range 0 to
				// 32767.
				volumn = mRecorder.getMaxAmplitude();// 获取音量
			} catch (Exception e) {
			}
			if (volumn != 0) {
				// Converts the peak to a coarse level of 10·log10(amplitude)/7, truncated. For
				// example, 32767 gives 45.15/7 = 6 and 1000 gives 30/7 = 4, while any peak below 6
				// gives 0.
				volumn = (int) (10 * Math.log(volumn) / Math.log(10) / 7);
			}
		}
		return volumn;
	}

}
