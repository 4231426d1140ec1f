/*
 * A waiting dialog that cannot be cancelled by touching outside. It shows a spinning image and a
 * message line. The animation is started in show() and cleared in dismiss(), so it only runs while
 * the dialog is visible. The two-argument constructor inflates the layout that every other method
 * relies on.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

public class WatingDialog extends Dialog {
    /**
     * Kept so that show() can load the rotation animation each time the dialog appears.
     */
    private Context context;
    private ImageView loadingImage;
    private TextView messageView;
    public WatingDialog(Context context) {
        this(context, R.style.WaitingDialogStyle);
    }
    /**
     * Makes the message line visible before showing the dialog.
     */
    public void showDialog(){
        messageView.setVisibility(View.VISIBLE);
        show();
    }
    public void setMessage(String message){
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }
    @Override
    public void dismiss() {
        loadingImage.clearAnimation();
        super.dismiss();
    }

    @Override
    public void show() {
        // A fresh animation is loaded on every show, so a re-shown dialog spins again after
        // dismiss cleared it.
        Animation rotateAnim=AnimationUtils.loadAnimation(context, R.anim.rotating);
        loadingImage.startAnimation(rotateAnim);
        super.show();
    }

    /**
     * The layout is inflated here, so loadingImage and messageView are available to every other
     * method once construction finishes.
     */
    public WatingDialog(Context context, int theme) {
        super(context, theme);
        this.context=context;
        setContentView(R.layout.dialog_waiting);
        setCanceledOnTouchOutside(false);
        loadingImage=(ImageView) findViewById(R.id.loading_image);
        messageView=(TextView) findViewById(R.id.loading_message);
    }


}
