/*
 * A dialog that cannot be cancelled by touching outside or pressing back. It shows a volume meter
 * and an optional message while recording. The stop button closes the dialog and then notifies the
 * StopListener.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

public class RecordDialog extends Dialog {

    VolumeViewer volumeViewer;
    private TextView messageView;

    public RecordDialog(Context context, int theme) {
        super(context, theme);
        initViews(context);
    }

    public RecordDialog(Context context) {
        super(context, R.style.RecordDialogStyle);
        initViews(context);
    }

    /**
     * Cancelling is disabled, so the stop button is the only path that closes the dialog from the
     * user's side and reaches stopListener.
     */
    public void initViews(Context context) {
        setContentView(R.layout.dialog_record);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        volumeViewer=(VolumeViewer) findViewById(R.id.volume_viewer);
        messageView=(TextView) findViewById(R.id.message_view);
        Button stopButton=(Button) findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before stop() runs, so the listener sees it already
                // closing.
                cancel();
                if (stopListener != null) {
                    stopListener.stop();
                }
            }
        });
    }

    StopListener stopListener;

    public void setStopListener(StopListener stopListener) {
        this.stopListener=stopListener;
    }
    public void setVolume(int volume){
        volumeViewer.setVolumeValue(volume);
    }
    /**
     * Messages sent while the dialog is hidden are dropped rather than stored for later.
     */
    public void setMessage(String message){
        if(messageView == null){
            return;
        }
        if(!isShowing()){
            return;
        }
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
    public interface StopListener{
        void stop();
    }
}
