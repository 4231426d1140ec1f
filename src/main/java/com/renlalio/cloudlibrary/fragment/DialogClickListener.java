/*
 * Handles clicks on a custom dialog built by CustomerListFragment. It stores the fragment along
 * with the dialog's title, message, layouts, buttons, hint and the two inputs, then hands all of
 * them, plus the clicked view, to CustomerListFragment.dispatchSubmit on each click.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DialogClickListener implements View.OnClickListener {
    public final CustomerListFragment handler;
    public final TextView titleText;
    public final TextView messageText;
    public final LinearLayout leftLayout;
    public final LinearLayout rightLayout;
    public final Button leftButton;
    public final Button rightButton;
    public final TextView hintText;
    public final AlertDialog dialog;
    public final EditText firstInput;
    public final EditText secondInput;

    public DialogClickListener(CustomerListFragment handler, TextView titleText, TextView messageText, LinearLayout leftLayout, LinearLayout rightLayout, Button leftButton, Button rightButton, TextView hintText, AlertDialog dialog, EditText firstInput, EditText secondInput) {
        this.handler = handler;
        this.titleText = titleText;
        this.messageText = messageText;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.hintText = hintText;
        this.dialog = dialog;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is passed last, so dispatchSubmit can tell which control triggered the
        // submit while reading the stored inputs and the dialog.
        CustomerListFragment.dispatchSubmit(handler, titleText, messageText, leftLayout, rightLayout, leftButton, rightButton, hintText, dialog, firstInput, secondInput, v);
    }
}
