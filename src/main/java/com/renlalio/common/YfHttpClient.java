/*
 * Downloads a URL into a file under the observer's output directory, resuming interrupted
 * transfers with an HTTP Range request. parseUrl derives the file and .tmp log paths from the URL
 * and picks the start offset from the log and the partial file; downloadFile then streams the
 * body, appending when resuming, while writeLog saves progress and reports it to the observer.
 * Per-download state lives in the fields, so parseUrl has to run first.
 */
package com.renlalio.common;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.renlalio.common.utils.IOstreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class YfHttpClient {
	public interface Observer {
		void showProgress(String filename, long totalBytes, long readBytes);
		boolean shouldContinue();
		String getOutputPath();
	}

	private long logBytes_ = 0;
	private long totalBytes_ = 0;
	private long interruptedCount_ = 0;
	private String outFileName_;
	private String outFilePath_;
	private String logFilePath_;
	private Observer observer_;

	public YfHttpClient(Context context, Observer observer) {
		observer_ = observer;
	}
	
	public String getFilepath() {
		return outFilePath_;
	}
	
	// Reads the resume log and returns the byte offset to continue the download from.
	private long parseUrl(String url) throws Exception {
		// The name is everything after the last '/', e.g. .../a/app.apk gives app.apk; a URL
		// ending in '/' gives an empty name and fails.
		outFileName_ = url.substring(url.lastIndexOf('/') + 1);
		if (outFileName_ == null || outFileName_.length() == 0) {
			throw new Exception("cannot parse url");
		}
		outFilePath_ = observer_.getOutputPath() + "/" + outFileName_;
		logFilePath_ = outFilePath_ + ".tmp";
		long logBytes = 0;
		long totalBytes = 0;
		long interruptedCount = 0;
		BufferedReader logReader = null;
		try {
			logReader = new BufferedReader(new FileReader(logFilePath_));
			String s = logReader.readLine();
			totalBytes = Long.valueOf(s);
			logBytes = Long.valueOf(logReader.readLine());
			interruptedCount = Long.valueOf(logReader.readLine()) + 1;
		} catch (Exception t) {	
			totalBytes = 0;
			logBytes = 0;
		} finally {
			IOstreamUtil.closeIOStream(logReader);
		}
		
		long outFileSize = 0;
		try {
			File outFile = new File(outFilePath_);
			if (outFile.exists()) {
				// The partial file is kept only if its size lies between the logged offset and the
				// total, e.g. log 4000 of 10000 with a 6000-byte file resumes at 6000, while a
				// 12000-byte file is deleted and restarts at 0.
				if (logBytes > 0) {
					outFileSize = outFile.length();
					if (outFileSize < logBytes || outFileSize > totalBytes) { 
						outFile.delete();
						outFileSize = 0;
					}		
				} else {
					outFile.delete();
				}
			}
			// Resume from the real file length, since bytes written after the last periodic log
			// write are on disk but not in the log.
			logBytes = outFileSize;
		} catch (Exception e) {
			logBytes = 0;
			totalBytes = 0;
			interruptedCount = 0;
		}	
		
		logBytes_ = logBytes;
		totalBytes_ = totalBytes;
		interruptedCount_ = interruptedCount;
		return logBytes_;
	}
	
	// Log lines: total bytes, bytes read, interruption count; removed once complete.
	private void writeLog(long totalBytes, long readBytes) throws Exception {
		if (readBytes == totalBytes) {
			try {
				File logFile = new File(logFilePath_);
				logFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			BufferedWriter logWriter = new BufferedWriter(new FileWriter(logFilePath_)); 
			try {
				logWriter.write(String.valueOf(totalBytes));
				logWriter.newLine();
				logWriter.write(String.valueOf(readBytes));
				logWriter.newLine();
				logWriter.write(String.valueOf(interruptedCount_));
				logWriter.flush();
			} finally {
				logWriter.close();
			}
		}
		observer_.showProgress(outFileName_, totalBytes, readBytes);
	}
	
	private FileOutputStream prepareOutput() throws Exception {
		FileOutputStream fOut;
		if (logBytes_ > 0) {
			fOut = new FileOutputStream(outFilePath_, true);
		} else {
			fOut = new FileOutputStream(outFilePath_, false);
		}
		
		return fOut;
	}
	
	
	public boolean downloadFile(String url) throws Exception {
		AndroidHttpClient ahc = null;
		FileOutputStream fos = null;
		try {
			long startByte = parseUrl(url);
			
			if (startByte < 0) {
				return true;
			}
			HttpGet httpget = new HttpGet(url);
			if (startByte > 0) {
				httpget.addHeader("Range", "bytes=" + startByte + "-");
			}
			ahc = AndroidHttpClient.newInstance("com.renlalio.common.HttpClient");
			HttpResponse response = ahc.execute(httpget);
			HttpEntity entity = response.getEntity();
			// Only a fresh start reads the total from Content-Length; a resume keeps the logged
			// total, because a ranged reply's length covers only the remainder.
			if (startByte == 0) {
				totalBytes_ = entity.getContentLength();
				writeLog(totalBytes_, 0);
			}

			fos = prepareOutput();
			InputStream fis = entity.getContent();
			int bufferCount = 0;
			long readBytes = startByte;
			byte[] buffer = new byte[32768];
			// A negative total (Content-Length unknown gives -1) makes the loop read until end of
			// stream and then take the bytes read as the total.
			while (totalBytes_ < 0 || readBytes < totalBytes_) {
				int r = fis.read(buffer);
				if (r <= 0) {
					if (totalBytes_ < 0) {
						totalBytes_ = readBytes;
						break;
					}
					writeLog(totalBytes_, readBytes);
					throw new Exception("connection closed early");
				}
				fos.write(buffer, 0, r);
				readBytes += r;
				bufferCount += 1;
				// Logs after every tenth 32 KB buffer, about every 320 KB, limiting log writes
				// while bounding how much progress a crash can lose.
				if (bufferCount % 10 == 0) {
					writeLog(totalBytes_, readBytes);
				}
				if (!observer_.shouldContinue()) {
					// Stopping early still reaches the final writeLog, which keeps the log because
					// readBytes is below the total, so a later call can resume.
					break;
				}
			}
			fos.close();
			ahc.close();
			writeLog(totalBytes_, readBytes);
		} catch (Exception ex) {
			throw new Exception("download error");
		} finally {
			IOstreamUtil.closeIOStream(fos);
			if (ahc != null) {
				ahc.close();
			}
		}
		return true;
	}
}
