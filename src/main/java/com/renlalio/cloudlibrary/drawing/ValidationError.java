/*
 * Exception carrying either a string resource id or a text message, which show passes to the
 * InputValidator so that it shakes the given view and displays the text.
 */
package com.renlalio.cloudlibrary.drawing;

import android.view.View;

public class ValidationError extends Exception {
    private static final long serialVersionUID = 1L;
    private View view;
    private String message = null;
    private int resId = 0;
    private InputValidator validator;

    public ValidationError(InputValidator validator, View view, int resId) {
        this.validator = validator;
        this.view = view;
        this.resId = resId;
    }

    public ValidationError(InputValidator validator, View view, String message) {
        this.validator = validator;
        this.view = view;
        this.message = message;
    }

    /**
     * A resId of 0 marks the message form, so the text passed to the second constructor is shown
     * instead.
     */
    public void show() {
        if (resId != 0) {
            validator.shakeAndToast(view, resId);
        } else {
            validator.shakeAndShowText(view, message);
        }
    }
}
