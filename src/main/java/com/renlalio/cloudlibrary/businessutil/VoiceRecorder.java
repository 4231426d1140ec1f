/*
 * Records voice notes to AMR files and plays audio files back, one of each at a time.
 * startRecording prepares a MediaRecorder, opens a RecordDialog whose stop button ends the
 * recording, and starts a thread that samples the input level for the dialog's volume display.
 * Toasts, volume updates and the saved notice go through uiHandler on the main looper. A saved
 * recording reaches the caller's handler with what MSG_RECORD_SAVED and the path as obj. Playback
 * keeps one MediaPlayer plus the path and icon of what is playing, so togglePlayback can stop or
 * switch it.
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
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.RecordDialog;
import com.renlalio.common.PreferenceStore;

import java.io.File;

/**
 * 录音类，支持录音和播放
 */
public final class VoiceRecorder {

	private MediaRecorder recorder;
	private RecordDialog recordDialog;

	// 音频是否在录制中
	private boolean recording;
	// 开始时间
	private long startTime;

	private Context context;
	private MediaPlayer mediaPlayer;
	private View playingView;
	private String playingPath;

	private AmplitudeThread amplitudeThread;
	
	private String outputPath;
	/**
	 * Recordings must run longer than this many milliseconds; shorter ones are deleted.
	 */
	final private int MIN_DURATION_MS = 5000;
	
	private final int MSG_TOO_SHORT = 1;
	/**
	 * Public so the caller's handler can match the forwarded message's what.
	 */
	public final static int MSG_RECORD_SAVED = 2;
	private final int MSG_AMPLITUDE = 3;
	private final int MSG_PLAY_ERROR = 4;
	
	private Handler callbackHandler;
	
	private Handler uiHandler;
	
	public VoiceRecorder(Context context, Handler handler) {
		this.context = context;
		this.callbackHandler = handler;
		// Bound to the main looper, so the amplitude thread and recorder callbacks can post UI
		// work from any thread.
		uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message arg0) {
				switch(arg0.what){
				case MSG_TOO_SHORT:
					Toast.makeText(VoiceRecorder.this.context, VoiceRecorder.this.context.getString(R.string.record_too_short), Toast.LENGTH_SHORT).show();
					break;
				case MSG_RECORD_SAVED:
					Toast.makeText(VoiceRecorder.this.context, VoiceRecorder.this.context.getString(R.string.record_saved), Toast.LENGTH_SHORT).show();
					if (callbackHandler != null){
						// outputPath is read when the message is handled, so it is the path from
						// the latest startRecording.
						callbackHandler.obtainMessage(MSG_RECORD_SAVED, outputPath).sendToTarget();
					}
					break;
				case MSG_AMPLITUDE:
					recordDialog.setVolume((Integer)arg0.obj);
					break;
				case MSG_PLAY_ERROR:
					Toast.makeText(VoiceRecorder.this.context, VoiceRecorder.this.context.getString(R.string.play_failed), Toast.LENGTH_SHORT).show();
					break;
				}
				return true;
			}
		});
	}

	
	private class AmplitudeThread extends Thread {
		private volatile boolean running = true;
		public void stopThread(){
			running = false;
		}
		@Override
		public void run() {
			// Sleeps 200 ms per round and checks running again afterwards, so no volume message is
			// posted once stopThread has run.
			while (running) {
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!running){
					break;
				}
				
				int level = readAmplitude();

				// Zero means silence, not recording or an unreadable level, and is not sent.
				if (level > 0){
					uiHandler.obtainMessage(MSG_AMPLITUDE, Integer.valueOf(level)).sendToTarget();
				}
			}
		}
	}
	

	private int readAmplitude() {
		// 如果没开始录音直接返回空值
		if (recorder == null || !recording) {
			return 0;
		}
		int amplitude = 0;
		try {
			amplitude = recorder.getMaxAmplitude();
		} catch (Exception ex) {
		}

		if (amplitude != 0)
			amplitude = (int) (10 * (Math.log(amplitude) / Math.log(10)))/7;

		return amplitude;
	}

	/**
	 * 切换播放状态(播放中如果再次点击自动切换为暂停播放状态)
	 * 
	 * @param path
	 */
	public void togglePlayback(String path, ImageView imageView) {
		View oldView;
		// Resets the previous view's icon first; then the same path stops playback and any other
		// path starts the new file.
		if (playingPath != null) {
			if (playingView != null) {
				oldView = playingView;
				((ImageView) oldView)
				.setImageResource(R.drawable.ic_voice);
			}
			
			if (playingPath.equals(path)) {
				
				
				// Stopped but not released; the next playAudio resets the player before loading.
				mediaPlayer.stop();
				playingPath = null;
			} else {
				playAudio(path, imageView);
			}
		} else {
			playAudio(path, imageView);
		}
	}

	private void playAudio(final String path, final ImageView imageView) {
		try {
			
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			
			// reset returns a reused player to the idle state that setDataSource requires.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
		    mediaPlayer.prepare();

			playingPath = path;
			playingView = imageView;

			imageView.setImageResource(R.drawable.ic_voice_playing);

			mediaPlayer.start();

			// On completion the icon is reset and stopPlayback releases the player, so the next
			// play creates a new one.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer player) {
					
					imageView.setImageResource(R.drawable.ic_voice);
					stopPlayback();
				}
				
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			// When setDataSource or prepare throws, playingPath and playingView keep their earlier
			// values and a toast is shown.
			uiHandler.sendEmptyMessage(MSG_PLAY_ERROR);
		}

	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer=null;
		}
		playingView = null;
		playingPath = null;
	}

	private void releaseRecorder() {
		if (recorder != null) {
			// stop throws a RuntimeException when no valid audio was captured, as when stopped
			// right after start; release still runs.
			try{
				recorder.stop();
			}catch(RuntimeException e){
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
			
			recording = false;
			
			if (amplitudeThread != null){
				amplitudeThread.stopThread();
			}
		}
	}

	/**
	 * 开始录音
	 * 
	 * @param path
	 */
	public void startRecording(String path) {
		
		String userName = PreferenceStore.get().getString("userName", "");
		StatService.onEvent(context, "record", userName, 1);
		StatService.onEventStart(context, "record", userName);
		
		File recordDir = new File(path);
		if (!recordDir.exists()) {
			recordDir.mkdirs();
		}

		String fileName = BusinessUtil.newAudioFileName();
		File output = new File(recordDir, fileName);

		outputPath = output.getAbsolutePath();
		

		try {
			// Stops any playing audio and resets its icon before the microphone is taken.
			if (playingView != null) {
				((ImageView) playingView)
						.setImageResource(R.drawable.ic_voice);

			}
			
			stopPlayback();
			
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			recorder.setOutputFile(outputPath);
			recorder.prepare();
			recorder.start();
			
			startTime = System.currentTimeMillis();
			recording = true;
			
			recordDialog = new RecordDialog(context);
		    recordDialog.setStopListener(new RecordDialog.StopListener() {

				@Override
				public void stop() {
					// Ignores further stop presses once the recorder has been released.
					if (recorder == null)
						return;
					
					releaseRecorder();
					
					// The test below is strict, so a 5000 ms recording counts as too short and its
					// file is deleted.
					long duration = System.currentTimeMillis() - startTime;
					//录音时长大于5秒，短于5秒提示录音过短
					if (duration > MIN_DURATION_MS) {
						uiHandler.sendEmptyMessage(MSG_RECORD_SAVED);
					}else{
						uiHandler.sendEmptyMessage(MSG_TOO_SHORT);
						File output = new File(outputPath);
						output.delete();
					}
				}
			});
		    
		    recordDialog.show();
			
			amplitudeThread = new AmplitudeThread();
			amplitudeThread.start();
			
		} catch (Exception e) {
			// Releases the recorder if it was created, then tells the user that recording failed.
			releaseRecorder();
			Toast.makeText(context, context.getString(R.string.record_failed), Toast.LENGTH_SHORT).show();
		}
	}

}
