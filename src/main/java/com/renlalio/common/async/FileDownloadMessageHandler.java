/*
 * Saves an HTTP response body to a file while reporting progress through the handler's message
 * queue. handleSuccessMessage streams the entity to the destination and posts a progress message
 * with the bytes written and the total after each chunk. When the copy finishes, it posts the
 * file's absolute path as a success message, which handleMessage passes to onSuccess. Cancellation
 * is checked for each chunk and ends the copy without a success message.
 */
package com.renlalio.common.async;

import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpEntity;

public class FileDownloadMessageHandler extends ProgressMessageHandler {
    public static final String TMP_FOLDER = "MSMTemp";
    public static final int BUFFER_SIZE = 10 * 1024; // 10 kb
    /**
     * Destination file. When it is null at download time it is set to a file under the temporary
     * folder and kept for later downloads by this handler.
     */
    private File mDstFilePath;

    public FileDownloadMessageHandler() {
    }

    public FileDownloadMessageHandler(String filename,
                                      File saveDstFile) {
        this.mDstFilePath = saveDstFile;
        this.filename = filename;
    }

    public void onSuccess(String fileAbsolutePath) {

    }

    String filename;

    @Override
    protected void handleMessage(Message msg) {

        // 4: success message carrying the downloaded file path
        if (msg.what == 4) {
            onSuccess((String) msg.obj);
        } else {
            super.handleMessage(msg);
        }
    }

    @Override
    protected void handleSuccessMessage(HttpEntity response) {
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;
        try {
            inputStream = response.getContent();
            // Content length reported by the entity, which is negative when the server does not
            // declare it, so the progress total may be unknown.
            long totalSize = response.getContentLength();
            long downloadedSize = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bufferLength = 0;

            // With no destination given, the file goes to <external storage>/MSMTemp/<filename>
            // (a timestamped name when no filename is given), creating the folder if needed. The
            // download fails if storage is not mounted.
            if (mDstFilePath == null) {
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    this.sendFailureMessage(new Exception("SD卡状态不正常"), "SD卡状态不正常");
                    return;
                }

                File tmpDir = new File(
                        Environment.getExternalStorageDirectory(), TMP_FOLDER);
                if (!tmpDir.exists()) {
                    tmpDir.mkdirs();
                }
                Random rndGen = new Random();
                // The pattern ends in a literal random suffix between -99 and 99, since nextInt
                // can be negative; hh is the 12-hour clock.
                DateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd_hh-mm-ss_" + (rndGen.nextInt() % 100));
                String generatedName = formatter.format(new Date());
                mDstFilePath = new File(tmpDir,
                        filename != null ? filename : generatedName);
            }

            fileOutput = new FileOutputStream(mDstFilePath);

            // Reads up to BUFFER_SIZE (10240) bytes per pass until read returns -1. A cancel
            // leaves the partly written file in place and sends neither success nor failure.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                if (isCanced()) {
                    return;
                }
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;

                // 6: progress message
                Message msg = obtainMessage(6,
                        new ProgressValue(downloadedSize, totalSize));
                super.sendMessage(msg);
            }
            fileOutput.flush();
            // send files downloaded
            sendSuccessOKMessage(mDstFilePath.getAbsolutePath());
        } catch (Exception e) {

            e.printStackTrace();
            sendFailureMessage(e, e.getMessage());
        } finally {
            try {
                // Both streams are closed here on every path, including cancel, and errors while
                // closing are ignored.
                if (inputStream != null)
                    inputStream.close();
                if (fileOutput != null) {
                    fileOutput.flush();
                    fileOutput.close();
                }
            } catch (Exception ex) {

            }
        }
    }

}
