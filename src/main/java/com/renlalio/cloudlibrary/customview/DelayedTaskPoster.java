/*
 * Runs Runnables later on one shared static Handler. Both post methods wrap the task in a Message
 * tagged with WHAT_RUN and send it with a delay, and the handler's handleMessage unwraps the task
 * and runs it. Because the handler is built by the no-argument constructor during static
 * initialisation, it uses the Looper of the thread that first loads this class.
 */
package com.renlalio.cloudlibrary.customview;

import android.os.Handler;
import android.os.Message;

public class DelayedTaskPoster {
    public static final int DEFAULT_DELAY_MS = 16;
    private static final int WHAT_RUN = 1000;

    /**
     * Throws even when called through reflection, so the class is only a holder for static
     * methods.
     */
    private DelayedTaskPoster() {
        throw new UnsupportedOperationException();
    }

    private static final Handler handler = new RunnableHandler();

    private static class RunnableHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only WHAT_RUN messages are acted on, and a null obj is skipped, so post(null)
            // schedules a message that does nothing.
            if (msg.what == WHAT_RUN) {
                if (msg.obj != null) {
                    ((Runnable) msg.obj).run();
                }
            }
        }

    }

    /**
     * 延迟一帧的时间(16ms) post一个runnable
     *
     * @param r 要执行的任务
     */
    public static void post(Runnable r) {
        Message msg = new Message();
        msg.what = WHAT_RUN;
        msg.obj = r;
        handler.sendMessageDelayed(msg, DEFAULT_DELAY_MS);
    }

    /**
     * 延迟delayMs的毫秒数，post一个runnable
     *
     * @param r       要执行的任务
     * @param delayMs 延迟时长
     */
    public static void postDelayed(Runnable r, long delayMs) {
        Message msg = new Message();
        msg.what = WHAT_RUN;
        msg.obj = r;
        handler.sendMessageDelayed(msg, delayMs);
    }

}
