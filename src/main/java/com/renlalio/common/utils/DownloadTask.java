/*
 * Downloads one URL into a local file over HTTP and can resume from a byte count saved in an
 * earlier progress map. `download` runs a single ChunkDownloader on the calling thread, and
 * `downloadAsync` runs it inside a new ChunkThread. The worker reports progress, pause, error and
 * completion by posting message codes to a Handler on the main looper. That handler rebuilds the
 * progress map with `collectProgress` and dispatches it to the listener. `pause` sets the shared
 * volatile `status`, which the read loop checks after each read. When a resume map is supplied,
 * `collectProgress` writes into that same map and returns it, so it can be passed to a later task.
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

/**
 * 支持断点续传的文件下载任务
 */
public class DownloadTask
{
    /**
     * Keys of the progress map: the percentage of the whole file, the total size in bytes, and the
     * bytes written so far; per-worker byte counts use the keys "1", "2", and so on.
     */
    public static final String PROGRESS_KEY = "progress";
    public static final String FILESIZE_KEY = "filesize";
    public static final String DOWNLOADSIZE_KEY = "downloadsize";
    
    /**
     * Starts at 0, which matches none of the state constants and is treated as running; `pause`
     * writes it from any thread and the worker writes it on failure.
     */
    private volatile int status;
    /**
     * Written by the worker once the response arrives and read on the main thread by
     * `collectProgress`, hence volatile; it includes any resumed offset.
     */
    private volatile long fileSize;
    /**
     * Set in the worker's catch block and read later on the same thread to fill the error message.
     */
    private String errorMessage;
    
    private String url;
    /**
     * Kept at 1 or more, but every loop over workers also stops at `workers.length`, which is 1,
     * so only `workers[0]` is ever counted.
     */
    private int threadCount;
    private String filePath;
    private Map<String, String> resumeData;
    private ChunkTask[] workers;
    
    private final int STATE_COMPLETE = 1;
    private final int STATE_PAUSED = 2;
    private final int STATE_ERROR = 3;
    
    /**
     * Message codes sent to `handler`; none of them carries progress, which is recomputed when the
     * message is handled.
     */
    private final int MSG_ERROR = 0;
    private final int MSG_COMPLETE = 1;
    private final int MSG_PAUSE = 2;
    private final int MSG_PROGRESS = 3;
    private final int MSG_FAILED = 4;
    /**
     * Runs on the main looper, so listener callbacks other than `getErrorMessage`, `onResume` and
     * `onFinished` arrive on the UI thread regardless of which thread sent the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback()
    {
        
        @Override
        public boolean handleMessage(Message msg)
        {
            // Computed at handling time, so the values can be further along than when the message
            // was sent.
            Map<String, String> progress = collectProgress();
            
            switch (msg.what)
            {
                case MSG_COMPLETE:
                    // Each terminal outcome calls its specific callback first and `onStateChanged`
                    // second; plain progress updates never reach `onStateChanged`.
                    listener.onComplete(progress);
                    listener.onStateChanged(progress);
                    
                    break;
                case MSG_ERROR:
                    listener.onError((String)msg.obj, progress);
                    listener.onStateChanged(progress);
                    break;
                case MSG_FAILED:
                    // `onFailed` gets only the text from `getErrorMessage`, because no download
                    // has started.
                    listener.onFailed((String)msg.obj);
                    listener.onStateChanged(progress);
                    break;
                case MSG_PAUSE:
                    listener.onPaused(progress);
                    listener.onStateChanged(progress);
                    break;
                case MSG_PROGRESS:
                    listener.onProgress(progress);
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    
    private DownloadListener listener;
    
    /**
     * Every method has an empty or null default, so a subclass overrides only what it needs.
     */
    public static abstract class DownloadListener
    {
        /**
         * 下载开始前被调用；返回非空值时不再下载，并以此值调用onFailed
         * 
         * @return 错误信息，可以继续下载时返回null
         */
        public String getErrorMessage()
        {
            return null;
        }
        
        /**
         * 下载开始前被调用，传入恢复数据中PROGRESS_KEY项的值
         * 
         * @param downloadSize 恢复数据中记录的进度，没有恢复数据或无法解析时为0
         */
        public void onResume(long downloadSize)
        {
        }
        
        /**
         * 当异常发生时被调用
         * 
         * @param message 异常细节描述
         * @param progress 异常发生时的进度信息
         */
        public void onError(String message, Map<String, String> progress)
        {
        }
        
        /**
         * 下载结束且未被暂停时在下载线程中被调用
         */
        public void onFinished()
        {
        }
        
        /**
         * 当下载暂停时被调用
         */
        public void onPaused(final Map<String, String> progress)
        {
        }
        
        /**
         * 当下载完成后被调用
         */
        public void onComplete(final Map<String, String> progress)
        {
        }
        
        /**
         * 当下载状态发生变化时被调用
         */
        public void onStateChanged(Map<String, String> progress)
        {
        }
        
        /**
         * 当下载失败时被调用
         */
        public void onFailed(String error)
        {
            
        }
        
        /**
         * 在UI线程中被调用，可用于更新进度条和进度显示文本，通过PROGRESS_KEY,FILESIZE_KEY,DOWNLOADSIZE_KEY三个项获取相应数据
         * 
         * @param progress 进度信息
         */
        public void onProgress(final Map<String, String> progress)
        {
            
        }
        
    }
    
    /**
     * A count below 1 is raised to 1 (for example 0 becomes 1), yet only one worker slot is
     * allocated whatever the count.
     */
    public DownloadTask(String url, String filePath, int count)
    {
        this.url = url;
        threadCount = count < 1 ? 1 : count;
        // 目前只使用一个下载线程
        workers = new ChunkTask[1];
        this.filePath = filePath;
    }
    
    public DownloadTask(String url, String filePath)
    {
        this(url, filePath, 1);
    }
    
    /**
     * The resume map is normally one returned by `collectProgress` of an earlier task; its key "1"
     * supplies the resume offset.
     */
    public DownloadTask(String url, String filePath, Map<String, String> resumeData)
    {
        this(url, filePath);
        this.resumeData = resumeData;
    }
    
    public DownloadTask(String url, String filePath, int count, Map<String, String> resumeData)
    {
        this(url, filePath, count);
        this.resumeData = resumeData;
    }
    
    /**
     * Runs on the thread that called `download` or `downloadAsync`, before any worker exists.
     * Returning false stops the start. With no listener, it skips both the veto check and the
     * progress parse and allows the download.
     */
    private boolean prepareResume()
    {
        if (listener == null)
        {
            return true;
        }
        
        // 监听器返回错误信息时不再下载
        String filepath = listener.getErrorMessage();
        
        if (filepath != null)
        {
            // Delivered later on the main thread; returning false keeps `workers[0]` unset, so
            // `isAllDone` stays true.
            handler.obtainMessage(MSG_FAILED, filepath).sendToTarget();
            return false;
        }
        
        long downloadSize = 0;
        
        if (resumeData != null)
        {
            // This is the PROGRESS_KEY value, which `collectProgress` stores as a percentage (for
            // example "42"), not a byte count. A missing key makes `parseLong(null)` throw, so 0
            // is passed.
            String downloadedStr = resumeData.get(PROGRESS_KEY);
            try
            {
                downloadSize = Long.parseLong(downloadedStr);
            }
            catch (NumberFormatException e)
            {
                downloadSize = 0;
            }
        }
        
        listener.onResume(downloadSize);
        
        return true;
    }
    
    private void setListener(DownloadListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Sums the byte counts of the workers that exist. For 512000 of 1024000 bytes it stores "1" →
     * "512000", DOWNLOADSIZE_KEY → "512000", FILESIZE_KEY → "1024000" and PROGRESS_KEY → "50".
     */
    public Map<String, String> collectProgress()
    {
        Map<String, String> currentStates = resumeData == null ? new HashMap<String, String>() : resumeData;
        long downloadSize = 0;
        
        for (int index = 0; index < threadCount && index < workers.length; index++)
        {
            ChunkTask currentThread = workers[index];
            
            // 尚未创建的下载任务跳过
            if (currentThread == null)
            {
                continue;
            }
            
            long previousProgress = currentThread.getDownloaded();
            downloadSize += previousProgress;
            currentStates.put(String.valueOf(index + 1), String.valueOf(previousProgress));
        }
        
        // Truncates rather than rounds; 1023999 of 1024000 bytes gives 99.9999, stored as "99".
        currentStates.put(PROGRESS_KEY, String.valueOf((long)(downloadSize * 100.0 / fileSize)));
        currentStates.put(FILESIZE_KEY, String.valueOf(fileSize));
        currentStates.put(DOWNLOADSIZE_KEY, String.valueOf(downloadSize));
        return currentStates;
    }
    
    /**
     * Reuses `collectProgress`; a percentage that does not parse as an int yields 0.
     */
    public int getProgressPercent()
    {
        Map<String, String> progressInfo = collectProgress();
        String percentStr = progressInfo.get(PROGRESS_KEY);
        
        int percent = 0;
        try
        {
            percent = Integer.parseInt(percentStr);
        }
        catch (NumberFormatException e)
        {
            percent = 0;
        }
        
        return percent;
    }
    
    /**
     * Unstarted slots count as finished, so this returns true before any download call.
     */
    public boolean isAllDone()
    {
        for (int index = 0; index < threadCount && index < workers.length; index++)
        {
            ChunkTask currentThread = workers[index];
            
            if (currentThread != null && !currentThread.isDone())
            {
                return false;
            }
        }
        
        return true;
        
    }
    
    /**
     * Blocks the calling thread until the transfer ends. The messages still go to the main looper,
     * so if this is called on the main thread they are handled only after it returns.
     */
    public void download(DownloadListener listener)
    {
        setListener(listener);
        
        if (!prepareResume())
        {
            return;
        }
        
        // A new worker replaces any earlier one in the slot, so progress is always reported for
        // the most recent call.
        workers[0] = new ChunkDownloader();
        workers[0].execute();
    }
    
    public void downloadAsync(DownloadListener listener)
    {
        setListener(listener);
        
        if (!prepareResume())
        {
            return;
        }
        
        // Until the thread's `run` creates its ChunkDownloader, this slot reports 0 bytes and not
        // done.
        workers[0] = new ChunkThread();
        ((ChunkThread)workers[0]).start();
    }
    
    /**
     * Takes effect only after the read in progress returns; the bytes from that read are dropped,
     * not written, so the recorded count still matches the file.
     */
    public void pause()
    {
        status = STATE_PAUSED;
    }
    
    /**
     * Common view over the synchronous and the threaded runner, so `collectProgress` and
     * `isAllDone` can read either one.
     */
    private interface ChunkTask
    {
        void execute();
        
        boolean isDone();
        
        long getDownloaded();
    }
    
    /**
     * `execute` does nothing here; the work happens in `run` once `start` is called.
     */
    private class ChunkThread extends Thread implements ChunkTask
    {
        /**
         * Assigned on the worker thread and read from the main thread, hence volatile.
         */
        private volatile ChunkDownloader downloader;
        
        @Override
        public void execute()
        {
            
        }
        
        @Override
        public long getDownloaded()
        {
            // Reads the field once, so the null check and the use see the same object.
            ChunkDownloader current = downloader;
            return current == null ? 0 : current.downloaded;
        }
        
        @Override
        public boolean isDone()
        {
            ChunkDownloader current = downloader;
            return current != null && current.done;
        }
        
        @Override
        public void run()
        {
            downloader = new ChunkDownloader();
            downloader.execute();
        }
        
    }
    
    private class ChunkDownloader implements ChunkTask
    {
        // 下载开始位置
        public long startOffset;
        // 已经下载的字节数
        public volatile long downloaded;
        /**
         * Becomes true only at the very end of `execute`, after the final message has been posted.
         */
        public volatile boolean done;
        
        @Override
        public long getDownloaded()
        {
            return downloaded;
        }
        
        @Override
        public boolean isDone()
        {
            return done;
        }
        
        @Override
        public void execute()
        {
            InputStream is = null;
            AndroidHttpClient client = null;
            RandomAccessFile output = null;
            
            try
            {
                // 将要下载的目标文件
                File downLoadFile = new File(filePath);
                if (!downLoadFile.getParentFile().exists())
                {
                    downLoadFile.getParentFile().mkdirs();
                }
                
                long downloadSize = 0;
                
                // Resumes only when the file is still on disk and a resume map was given; the
                // offset comes from key "1", and a missing or malformed value restarts at 0.
                if (downLoadFile.exists() && resumeData != null)
                {
                    //注意，这里假设不支持断点多线续传，即只支持断点单线续传，或者不支持断点续传（则默认下载大小为0即可）
                    //即这里直接读取编号为1的文件片段的大小
                    String downloadedStr = resumeData.get(String.valueOf(1));
                    try
                    {
                        downloadSize = Long.parseLong(downloadedStr);
                    }
                    catch (NumberFormatException e)
                    {
                        downloadSize = 0;
                    }
                }
                
                downloaded = downloadSize;
                // `startOffset` starts at 0, so it becomes the resumed byte count; for example
                // 512000 sends "Range: bytes=512000-".
                startOffset += downloaded;
                
                // 使用HTTP GET方式请求url资源
                HttpGet req = new HttpGet(url);
                
                if (startOffset > 0)
                {
                    req.addHeader("Range", "bytes=" + startOffset + "-");
                }
                
                client = AndroidHttpClient.newInstance("com.example.cloudapp.HttpClient");
                // 取得HttpResponse
                HttpResponse httpResponse = client.execute(req);
                // A 206 keeps the offset. A 200 to a ranged request means the whole body is
                // coming, so writing restarts at byte 0. Any other status throws and ends on the
                // error path.
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode == 200 && startOffset > 0)
                {
                    // The server sent the whole file, so it is written from byte 0.
                    startOffset = 0;
                    downloaded = 0;
                }
                else if (statusCode != 200 && statusCode != 206)
                {
                    throw new IOException("HTTP status " + statusCode);
                }
                HttpEntity entity = httpResponse.getEntity();
                
                // 获取文件大小
                long contentLength = entity.getContentLength();
                // Remaining length plus offset gives the full size; for example 512000 remaining
                // after 512000 resumed gives 1024000. An unknown length (-1) leaves it one short
                // of the offset until the loop ends.
                fileSize = contentLength + startOffset;
                
                // 创建一个随机访问的本地文件，即可以从里面某个节点开始读取，不成功直接异常
                output = new RandomAccessFile(downLoadFile, "rw");
                // 从已下载的位置开始写
                output.seek(startOffset);
                // 以流的方式开始下载
                is = entity.getContent();
                byte[] buffer = new byte[1024];
                int length = 0;
                // Counts bytes since the last progress message, so messages are spaced by size,
                // not by read count.
                long notified = 0;

                double currentProgress = 0;
                
                // 循环读取流
                while (contentLength < 0 || downloaded < fileSize)
                {
                    length = is.read(buffer);
                    // A read of -1 at the end of the stream, or a pause, ends the loop before the
                    // buffer is written.
                    if (length <= 0 || status == STATE_PAUSED)
                    {
                        break;
                    }
                    
                    output.write(buffer, 0, length);
                    downloaded += length;
                    LogUtil.d("dbg",Thread.currentThread().getId()
                        + ": has downloaded bytes"+"："
                        + downloaded);
                    
                    if (listener != null)
                    {
                        notified += length;
                        // One message per 1% of the file; for 1024000 bytes that is one every
                        // 10240 bytes, which is ten full 1024-byte reads.
                        currentProgress = notified * 100.0 / fileSize;
                        
                        // 以百分比为单位更新进度
                        if (currentProgress >= 1)
                        {
                            handler.sendEmptyMessage(MSG_PROGRESS);
                            notified = 0;
                        }
                    }
                }
                
                // A stream that ends early on a known length becomes an exception, so it is
                // reported as an error, not as complete.
                if (length < 0 && contentLength >= 0 && downloaded < fileSize && status != STATE_PAUSED)
                {
                    throw new IOException("stream ended at " + downloaded + " of " + fileSize);
                }
                // Makes the final percentage 100 when no length was announced.
                if (contentLength < 0 && status != STATE_PAUSED)
                {
                    // The length was unknown, so the total is what the stream gave.
                    fileSize = downloaded;
                }
            }
            catch (Exception e)
            {
                // Any exception, including a failure to create the file or a network error, turns
                // into the error state with its text kept for the message.
                e.printStackTrace();
                status = STATE_ERROR;
                errorMessage = e.toString();
            }
            finally
            {
                // Closes the client and both streams on every path before any notification.
                if (client != null)
                {
                    client.close();
                }
                
                IOstreamUtil.closeIOStream(is, output);
            }
            
            if (listener != null)
            {
                if (status != STATE_PAUSED)
                {
                    // Runs on the worker thread for both completion and error, but not for a
                    // pause.
                    listener.onFinished();
                }

                // Exactly one final message is sent. Any exit that is neither a pause nor an
                // exception is reported as complete; a stream ending before a known length is an exception.
                if (status == STATE_PAUSED)
                {
                    handler.sendEmptyMessage(MSG_PAUSE);
                }
                else if (status == STATE_ERROR)
                {
                    // 注意，下载出错需要通知状态和异常信息
                    handler.obtainMessage(MSG_ERROR, errorMessage).sendToTarget();
                } 
                else
                {
                    handler.sendEmptyMessage(MSG_COMPLETE);
                }
            }
            
            // Set after the final message is queued, so `isAllDone` turns true only once the
            // outcome is on its way to the listener.
            done = true;
            
        }
    }
    
}
