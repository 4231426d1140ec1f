/*
 * Reads numbers and dates from input widgets and checks their bounds. When a value falls outside
 * them, it throws a ValidationError that carries this validator, the widget, and either a message
 * or a string resource id. The shake methods give error feedback on their own: a shake animation
 * on the view, an optional toast at the bottom and a device vibration.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;

import java.util.Date;

public class InputValidator {
    private Context context;
    /**
     * Set true here and never changed in this class, so both feedback methods vibrate.
     */
    private Boolean feedbackEnabled = true;

    public InputValidator(Context context) {
        this.context = context;
    }

    private void showToast(View view, int resID, boolean longer) {
        // setDuration below overrides the duration given to makeText, so only the longer flag
        // decides how long the toast shows.
        Toast toast = Toast.makeText(view.getContext(), resID, Toast.LENGTH_LONG);
        // Shown at the bottom, offset 50 pixels upward.
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        if (longer)
            toast.setDuration(Toast.LENGTH_LONG);
        else
            toast.setDuration(Toast.LENGTH_SHORT);

        toast.show();
    }

    private void showTextToast(View view, String msg, boolean longer) {
        Toast toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        if (longer)
            toast.setDuration(Toast.LENGTH_LONG);
        else
            toast.setDuration(Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }


    public double getDoubleInRange(EditText edit, double min, double max, String errMsg) throws ValidationError {
        // A null field or null text gives 0.0 with no range check, even when 0.0 lies outside min
        // to max.
        if (edit == null) return 0.0;
        if (edit.getEditableText() == null) return 0.0;

        String strVal = edit.getEditableText().toString().trim();
        double value = DrawingHelper.parseDoubleSafe(strVal);

        // Bounds are inclusive: with min 1 and max 10, "10" passes and "10.5" throws.
        if (value < min || value > max) {
            throw new ValidationError(this, edit, errMsg);
        }

        return value;
    }

    public Date getDateNotPast(DateTimePicker dateTimePicker) throws ValidationError {
        Date dt = dateTimePicker.getDate();
        Date dtNow = new Date();
        // The difference is in milliseconds, so any time earlier than now, even by one
        // millisecond, throws.
        long nSecDiff = dt.getTime() - dtNow.getTime();

        if (nSecDiff < 0) {
            throw new ValidationError(this, dateTimePicker, 0);
        }

        return dt;
    }

    public int getIntInRange(EditText edit, int min, int max, int errStrRes) throws ValidationError {
        String strVal = edit.getEditableText().toString().trim();
        int intVal = DrawingHelper.parseIntSafe(strVal);

        if (intVal < min || intVal > max) {
            throw new ValidationError(this, edit, errStrRes);
        }

        return intVal;
    }

    public int getIntInRangeMessage(EditText edit, int min, int max, String errMsg) throws ValidationError {
        String strVal = edit.getEditableText().toString().trim();
        int intVal = DrawingHelper.parseIntSafe(strVal);

        if (intVal < min || intVal > max) {
            throw new ValidationError(this, edit, errMsg);
        }

        return intVal;
    }

    public void shakeAndToast(View view, int errMsgRes) {
        Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
        view.startAnimation(shake);

        // A resource id of 0 or below skips the toast and leaves only the shake and the vibration.
        if (errMsgRes > 0) {
            showToast(view, errMsgRes, true);
        }

        if (feedbackEnabled)
            DrawingHelper.vibrateDevice(context, 0);
    }

    public void shakeAndShowText(View view, String msg) {
        Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
        view.startAnimation(shake);

        // An empty message skips the toast; the shake and the vibration still run.
        if (!DrawingHelper.isEmptyString(msg)) {
            showTextToast(view, msg, true);
        }

        if (feedbackEnabled)
            DrawingHelper.vibrateDevice(context, 0);
    }
}
