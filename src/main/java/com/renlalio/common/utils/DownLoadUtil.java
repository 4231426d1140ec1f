/*
 * Downloads one URL into a local file over HTTP GET and can resume from a byte count saved in a
 * configuration map by sending a Range header and seeking the file to that offset. start runs the
 * transfer on the calling thread, while startInThread runs it on a new thread. Both first pass
 * checkBeforStart, which may cancel the run or report the starting progress. The transfer writes
 * the shared fileSize and status_type fields and posts message codes to a main-looper Handler,
 * which turns them into listener callbacks.
 */
package com.renlalio.common.utils;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownLoadUtil {
	public final static String KEY_CONFIGURATION_FILESIZE = "filesize";
	public final static String KEY_CONFIGURATION_DOWNLOADSIZE = "downloadsize";
	public final static String KEY_CONFIGURATION_PROGRESS = "progress";
	/**
	 * Read-only input for resuming: key "1" holds the bytes already written and
	 * KEY_CONFIGURATION_PROGRESS holds a Double percentage, the same shape that getCompleteRate
	 * returns.
	 */
	private Map<String, Object> downloadConfigurationMap;

	private String targetFilePath;
	private String urlstr;
	private final int DEFAULT_THREAD_NUM = 1;

	private DownloadInterface[] downloadInterfaces;

	/**
	 * Set by the transfer once the response arrives and read by getCompleteRate on the main
	 * thread; it stays 0 until then.
	 */
	private int fileSize;// 文件总长度
	
	/**
	 * Every callback defaults to a no-op, so a subclass overrides only the ones it needs.
	 */
	public static abstract class OnDownloadListener {
		/**
		 * 开始下载
		 * @param progress 已下载的进度
		 */
		public void onStart(double progress){
			
		}
		
		/**
		 * 继续执行
		 * @return 返回null则继续执行，否则返回取消的原因
		 */
		public String shouldContinue(){
			return null;
		};
		
		/**
		 * 取消下载
		 * @param reason 取消的原因
		 */
		public void onCancel(String reason) {
		}
		
		/**
		 * 更新下载进度
		 * @param downloadMap 已下载的进度
		 */
		public void onUpdateProgress(Map<String, Object> downloadMap) {
		}
		
		/**
		 * 下载失败
		 * @param reason 失败的原因
		 * @param downloadMap 已下载的进度
		 */
		public void onFail(String reason, Map<String, Object> downloadMap) {
			
		}

		/**
		 * 停止下载
		 * @param downloadMap 已下载的进度
		 */
		public void onStop(Map<String, Object> downloadMap) {
			
		}

		/**
		 * 下载完成
		 * @param downloadMap 已下载的进度
		 */
		public void onFinish(
				Map<String, Object> downloadMap) {
			
		}
		
		/**
		 * Runs on the download thread after the transfer ends, on success and on failure, but not
		 * after stop(); the FINISH or FAIL callback is posted only once it returns.
		 */
		public void doInThread(){
			
		}
	}
	private final int FAIL = 0;
	private final int FINISH = 1;
	private final int STOP = 2;
	private final int PROGRESS = 3;
	private final int CANCEL = 4;
	private final int STOP_FINISH = 2;
	private final int EXCEPTION_FINISH = 3;
	
	/**
	 * Volatile because stop() may be called on another thread while the read loop polls this
	 * value. stop() sets STOP and an exception sets EXCEPTION_FINISH; any other value counts as a
	 * normal finish.
	 */
	private volatile int status_type;
	private String exceptionStr;

	private OnDownloadListener onDownloadListener;

	/**
	 * Callbacks run on the main thread, and getCompleteRate is called when the message is handled,
	 * so the reported sizes are those at delivery, not at posting.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper(),
			new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case FAIL:
						onDownloadListener.onFail((String)msg.obj, getCompleteRate());
						break;
						
					case FINISH:
						onDownloadListener.onFinish(getCompleteRate());
						break;
						
					case STOP:
						onDownloadListener.onStop(getCompleteRate());
						break;
						
					case PROGRESS:
						onDownloadListener.onUpdateProgress(getCompleteRate());
						break;
						
					case CANCEL:
						onDownloadListener.onCancel((String)msg.obj);
						break;

					default:
						break;
					}
					return true;
				}
			});

	private interface DownloadInterface {
		void download();

		int getDownloadSize();

		boolean isOver();
	}

	public DownLoadUtil(String urlstr,  String targetFilePath) {
		this.urlstr = urlstr;
		// DEFAULT_THREAD_NUM is 1, so slot 0 is the only part used by the start methods and by
		// getCompleteRate.
		downloadInterfaces = new DownloadInterface[DEFAULT_THREAD_NUM];
		this.targetFilePath = targetFilePath;
	}
	
	public DownLoadUtil(String urlstr, String targetFilePath, int threadNum) {
		// The download always runs as one part, so threadNum is not used.
		this(urlstr, targetFilePath);
	}
	
	private void setOnDownloadListener(OnDownloadListener onDownloadListener){
		this.onDownloadListener = onDownloadListener;
	}

	public DownLoadUtil(String urlstr, String targetFilePath,  int threadNum, Map<String, Object> downloadConfigurationMap) {
		this(urlstr, targetFilePath, threadNum);
		this.downloadConfigurationMap = downloadConfigurationMap;
	}
	
	public DownLoadUtil(String urlstr,  String targetFilePath, Map<String, Object> downloadConfigurationMap) {
		this(urlstr, targetFilePath);
		this.downloadConfigurationMap = downloadConfigurationMap;
	}
	

	public void startInThread(OnDownloadListener onDownloadListener) {
		setOnDownloadListener(onDownloadListener);
		if(checkBeforStart()){
			downloadInterfaces[0] = new SingleDownloadThread();
			((SingleDownloadThread)downloadInterfaces[0]).start();
		}
	}
	
	public void start(OnDownloadListener onDownloadListener) {
		setOnDownloadListener(onDownloadListener);
		if(checkBeforStart()){
			downloadInterfaces[0] = new DownloadObject();
			downloadInterfaces[0].download();
		}
	}
	
	/**
	 * 开始前校验
	 * @return 是否可以通过
	 */
	private boolean checkBeforStart(){
		// With no listener the check always passes and nothing is reported; a non-null reason from
		// shouldContinue posts CANCEL and stops the start.
		if(onDownloadListener != null){
			String checkResult = onDownloadListener.shouldContinue();
			if(checkResult != null){
				mMainHandler.obtainMessage(CANCEL, checkResult).sendToTarget();
				return false;
			}else{
				double progress = 0;
				if(downloadConfigurationMap != null){
					Object objProgress = downloadConfigurationMap.get(KEY_CONFIGURATION_PROGRESS);
					if(objProgress != null){
						progress = (Double) objProgress;
					}
				}
				onDownloadListener.onStart(progress);
			}
		}
		return true;
	}

	public void stop() {
		status_type = STOP;
	}

	/**
	 * Builds a fresh map with one entry per started part, keyed "1", "2", and so on, plus totals.
	 * For example, 512 of 2048 bytes gives progress 512*100/2048 = 25.0. sumSize is a double, so a
	 * fileSize of 0 gives NaN instead of throwing.
	 */
	public Map<String, Object> getCompleteRate() {
		Map<String, Object> map = new HashMap<String, Object>();
		double sumSize = 0;
		for (int i = 0; i < downloadInterfaces.length; i++) {
			if(downloadInterfaces[i] != null){
				double downloadSize = downloadInterfaces[i].getDownloadSize();
				sumSize += downloadSize;
				map.put(String.valueOf(i + 1), downloadSize);
			}
		}
		map.put(KEY_CONFIGURATION_PROGRESS, sumSize * 100 / fileSize);
		map.put(KEY_CONFIGURATION_FILESIZE, fileSize * 1.0);
		map.put(KEY_CONFIGURATION_DOWNLOADSIZE, sumSize);
		return map;
	}

	/**
	 * 判断是否下载执行完成
	 * 
	 * @return 是否全部完成
	 */
	public boolean isFinish() {
		boolean flag = true;
		for (int i = 0; i < downloadInterfaces.length; i++) {
			// True only once every part has set isOver, which happens as the last step of
			// DownloadObject.download.
			if (!downloadInterfaces[i].isOver()) {
				flag = false;
				break;
			}
		}
		return flag;
	}	

	private class SingleDownloadThread extends Thread implements
			DownloadInterface {

		private final DownloadObject downloadObject = new DownloadObject();

		/**
		 * Intentionally empty: the work runs in run() on this thread, through its own
		 * DownloadObject.
		 */
		public void download() {
		}

		public void run() {
			downloadObject.download();
		}

		public int getDownloadSize() {
			return downloadObject.downloadSize;
		}

		public boolean isOver() {
			return downloadObject.isOver;
		}

	}

	private class DownloadObject implements DownloadInterface {
		public boolean isOver;
		public int downloadSize;
		public int startPos;

		public void download() {
			InputStream input = null;
			RandomAccessFile randomAccessFile = null;
			AndroidHttpClient httpclient = null;
			try {
				HttpEntity entity = null;
				File file = new File(targetFilePath);
				// 查询已经下载的大小
				double objDownloadSize = 0;
				// Resumes only if the target file already exists and the map holds a size under
				// key "1"; otherwise it starts from byte 0 and overwrites from the start.
				if (file.exists() && downloadConfigurationMap != null) {
					Object obj = downloadConfigurationMap.get(String
							.valueOf(1));
					if (obj != null) {
						objDownloadSize = (Double) obj;
					}
				}
				downloadSize = (int) objDownloadSize;
				startPos += downloadSize;
				HttpGet httpget = new HttpGet(urlstr);
				if (startPos > 0) {
					httpget.addHeader("Range", "bytes=" + (startPos) + "-");
				}

				httpclient = AndroidHttpClient
						.newInstance("com.renlalio.cloudapp.HttpClient");
				HttpResponse response = httpclient.execute(httpget);
				int statusCode = response.getStatusLine().getStatusCode();
				// A status outside 2xx is treated like any other exception and ends up as FAIL
				// with this message.
				if (statusCode < 200 || statusCode >= 300) {
					throw new IOException("HTTP status " + statusCode);
				}
				entity = response.getEntity();
				// With a Range request the entity length is only the remainder, so startPos is
				// added back. If the length is unknown (-1), this becomes startPos - 1 until it is
				// replaced after the loop.
				fileSize = (int) entity.getContentLength() + startPos;

				randomAccessFile = new RandomAccessFile(file, "rw");
				randomAccessFile.seek(startPos);

				input = entity.getContent();
				byte[] buff = new byte[1024];
				int bffLen = 0;
				double threashHold = 0;
				while (true) {
					// When the length is known, the loop stops as soon as the expected total is
					// reached, without waiting for the stream to end.
					if (entity.getContentLength() >= 0 && downloadSize >= fileSize) {
						break;
					}
					// 读取数据
					int value = input.read(buff);
					if (value > 0 && status_type != STOP) {
						bffLen = value;
					} else {
						break;
					}
					randomAccessFile.write(buff, 0, bffLen);
					downloadSize += bffLen;
					LogUtil.d("lpf", Thread.currentThread().getId()+ ": has downloaded bytes：" + downloadSize);
					if(onDownloadListener != null){
						threashHold += bffLen;
						// Posts PROGRESS once the bytes since the last post reach 1% of fileSize.
						// For example, with fileSize 200000 that is 2000 bytes, which is reached
						// on the second 1024-byte read.
						if ((threashHold / fileSize) * 100 >= 1) {
							mMainHandler.sendEmptyMessage(PROGRESS);
							threashHold = 0;
						}
					}
				}
				// Ending early with a known length and no stop counts as a failure, so it is not
				// reported as FINISH.
				if (entity.getContentLength() >= 0 && downloadSize < fileSize
						&& status_type != STOP) {
					throw new IOException("Connection closed at " + downloadSize + " of " + fileSize + " bytes");
				}
				if (entity.getContentLength() < 0 && status_type != STOP) {
					// The length was unknown, so the total is what the stream gave.
					fileSize = downloadSize;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a bad status or a short stream, is recorded here and
				// reported after cleanup.
				status_type = EXCEPTION_FINISH;
				exceptionStr = e.toString();
			} finally {
				if (httpclient != null) {
					httpclient.close();
				}
				IOstreamUtil.closeIOStream(input, randomAccessFile);
			}

			// The outcome is posted only when a listener is set, since the handler calls it
			// without a null check.
			if(onDownloadListener != null){
				if (status_type != STOP) {
					onDownloadListener.doInThread();
				}
				if (status_type == STOP) {
					mMainHandler.sendEmptyMessage(STOP);
				} else if (status_type == EXCEPTION_FINISH) {
					mMainHandler.obtainMessage(FAIL, exceptionStr).sendToTarget();
				} else {
					mMainHandler.sendEmptyMessage(FINISH);
				}
			}
			
			// Set last, so isFinish turns true only after the outcome has been posted.
			isOver = true;
		}

		public int getDownloadSize() {
			return downloadSize;
		}

		public boolean isOver() {
			return isOver;
		}

	}
}
