/*
 * A modal dialog that shows a title, percent text, message and progress bar from
 * R.layout.progress_dialog. Only the one-argument constructor inflates that layout and looks up
 * the views. The themed constructor leaves every view field null, so updateProgress and setMessage
 * then skip their writes. showProgress sets the title text, updates the progress and shows the
 * dialog if it is not already showing.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

public class YfProgressDialog extends Dialog {

    private Context context;

    private TextView titleView;

    private TextView percentView;

    private TextView messageView;

    private ProgressBar progressBar;

    private Button cancelButton;


    protected YfProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;

    }

    /**
     * 设置取消事件
     *
     * @param listener OnClickListener
     */
    public void setCancelListener(View.OnClickListener listener) {
        // A null listener is ignored, so any earlier listener stays.
        if (listener != null) {
            cancelButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置进度
     *
     * @param percent double
     * @param message String
     */
    public void updateProgress(double percent, String message) {
        // Percent is read on a 0–100 scale and truncated, so 42.9 shows "42%". Without the percent
        // view, a present bar is reset to 0.
        if (percentView != null) {
            progressBar.setMax(100);
            progressBar.setProgress((int) percent);
            percentView.setText((int) percent + "%");
        } else if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * 设置进度并显示
     *
     * @param title   String
     * @param percent double
     * @param message String
     */
    public void showProgress(String title, double percent, String message) {
        // setMessage writes to the title view, while the message text goes to the message view
        // through updateProgress.
        setMessage(title);
        updateProgress(percent, message);
        if (!isShowing()) {
            show();
        }
    }

    public void setMessage(String message) {
        if (message != null) {
            if (titleView != null) {
                titleView.setText(message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    public YfProgressDialog(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.progress_dialog);
        // Back and outside touches cannot close the dialog, so it closes only from code, for
        // example through the cancel listener.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Sets the window title, which is separate from the titleView text.
        setTitle(R.string.progress_title);
        titleView = (TextView) findViewById(R.id.progress_tv_title);
        percentView = (TextView) findViewById(R.id.progress_tv_percent);
        messageView = (TextView) findViewById(R.id.progress_tv_info);
        progressBar = (ProgressBar) findViewById(R.id.progress_pb_trans);
        cancelButton = (Button) findViewById(R.id.dialog_btn_bottom_left);
    }
}
