/*
 * Exception carrying the validator, the view that failed and either a string resource id or a
 * prompt text. show() calls shakeAndToast when a nonzero resource id was given and
 * shakeAndShowText with the text otherwise, so a resource id of 0 falls through to the text path.
 */
package com.renlalio.cloudlibrary.drawing;

import android.view.View;

public class InputValidatorException extends Exception
{
	private static final long serialVersionUID = 1L;
	private InputValidator validator_ = null;
	private View ctrl_ = null;
	private int promptResID_ = 0;
	private String prompt_ = null;
	public InputValidatorException(InputValidator validator, View ctrl, int promptResID)
	{
		validator_ = validator;
		ctrl_ = ctrl;
		promptResID_ = promptResID;
	}
	public InputValidatorException(InputValidator validator, View ctrl, String prompt)
	{
		validator_ = validator;
		ctrl_ = ctrl;
		prompt_ = prompt;
	}

	public void show()
	{
		if (promptResID_ != 0)
			validator_.shakeAndToast(ctrl_, promptResID_);
		else
			validator_.shakeAndShowText(ctrl_, prompt_);
	}
}
