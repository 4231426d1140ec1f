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

public class FileDownloader {

	/**
	 * Supplies the target directory, a flag polled after each chunk to stop early, and the
	 * progress callback.
	 */
	public interface DownloadListener {
		public String getDownloadDir();
		public boolean isActive();
		void onProgress(String fileName, long totalLength, long bytesLoaded);
	}

	private String filePath;
	private String tempPath;
	private String fileName;
	private long resumeOffset = 0;
	private long totalLength = 0;
	private long lastSaved = 0;
	private DownloadListener listener;

	public FileDownloader(Context context, DownloadListener cb) {
		listener = cb;
	}

	/**
	 * Example: a sidecar of 1000, 400 and 3 gives total 1000, downloaded 400 and counter 4. An
	 * existing file of 600 bytes fits, so the offset becomes 600; a file of 300 bytes is deleted
	 * and the download restarts at 0. A missing or unreadable sidecar resets all three to zero,
	 * which also deletes any existing file.
	 */
	private long prepareResume(String url) throws Exception {

		this.fileName = url.substring(url.lastIndexOf('/') + 1);
		if (this.fileName == null || this.fileName.length() == 0) {
			throw new Exception("cannot parse url");
		}

		this.filePath = listener.getDownloadDir() + "/" + fileName;
		this.tempPath = this.filePath + ".tmp";

		long total = 0;
		long downloaded = 0;
		long counter = 0;
		long offset = 0;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(this.tempPath));
			total = Long.valueOf(br.readLine());
			downloaded = Long.valueOf(br.readLine());
			counter = 1 + Long.valueOf(br.readLine());
		} catch (Exception e) {
			total = 0;
			downloaded = 0;
			counter = 0;
		} finally {
			IOstreamUtil.closeIOStream(br);
		}

		// resume from the existing file only if its length fits the saved progress
		try {
			File f = new File(this.filePath);
			if (f.exists()) {
				if (downloaded > 0) {
					long length = f.length();
					if (length >= downloaded && length <= total) {
						offset = length;
					} else {
						f.delete();
					}
				} else {
					f.delete();
				}
			}
		} catch (Exception e) {
			total = 0;
			counter = 0;
		}

		resumeOffset = offset;
		totalLength = total;
		lastSaved = counter;
		
		return offset;
	}
	
	private FileOutputStream openOutput() throws Exception {
		FileOutputStream fos = null;
		if (this.resumeOffset > 0) {
			fos = new FileOutputStream(filePath, true);
		} else {
			fos = new FileOutputStream(filePath, false);
		}
		return fos;
	}

	private void saveProgress(long totalLength, long bytesLoaded) throws Exception {
		
		if (bytesLoaded == totalLength) {
			try {
				new File(this.tempPath).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			BufferedWriter bw = new BufferedWriter(new FileWriter(this.tempPath));
			try {
				bw.write(String.valueOf(totalLength));
				bw.newLine();
				bw.write(String.valueOf(bytesLoaded));
				bw.newLine();
				bw.write(String.valueOf(lastSaved));
				bw.flush();
			} finally {
				bw.close();
			}
		}
		// An unknown length (-1 before a chunked body ends) is not reported; listeners read a
		// negative total as failure.
		if (totalLength >= 0) {
			listener.onProgress(fileName, totalLength, bytesLoaded);
		}
	}

	/**
	 * Any failure, whether HTTP or file, is replaced by an Exception with the message "download
	 * error", so the cause is not passed on.
	 */
	public boolean download(String url) throws Exception {

		AndroidHttpClient httpClient = null;
		FileOutputStream output = null;
		InputStream input = null;
		try {

			long bytesLoaded = prepareResume(url);
			if (bytesLoaded < 0) {
				return true;
			}

			HttpGet request = new HttpGet(url);

			if (bytesLoaded > 0) {
				request.addHeader("Range", "bytes=" + bytesLoaded + "-");
			}

			httpClient = AndroidHttpClient.newInstance("com.renlalio.common.HttpClient");
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();

			// Only a fresh download takes its total from the response, which is -1 when the server
			// sends no length; a resumed download keeps the total read from the sidecar.
			if (bytesLoaded == 0) {
				long len = entity.getContentLength();
				totalLength = len;
				saveProgress(len, 0);
			}

			output = openOutput();
			input = entity.getContent();

			byte data[] = new byte[32 * 1024];
			int count;
			int counter = 0;

			while ((totalLength < 0 || bytesLoaded < totalLength) && (count = input.read(data)) != 0) {

				// With an unknown total, end of stream fixes the total at the bytes received. The
				// final saveProgress then sees both values equal and deletes the sidecar.
				if (count < 0 && totalLength < 0) {
					totalLength = bytesLoaded;
					break;
				}
				counter++;
				output.write(data, 0, count);
				bytesLoaded += count;

				if (counter % 10 == 0) {
					saveProgress(totalLength, bytesLoaded);
				}

				if (!listener.isActive()) {
					break;
				}
			}

			output.close();
			httpClient.close();
			saveProgress(totalLength, bytesLoaded);

			return true;

		} catch (Exception e) {
			throw new Exception("download error");
		} finally {
			IOstreamUtil.closeIOStream(output);
			if (httpClient != null) {
				httpClient.close();
			}
			IOstreamUtil.closeIOStream(input);
		}
	}
	
	public String getFilePath() {
		return this.filePath;
	}

}
