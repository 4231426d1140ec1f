/*
 * Drives an on-screen keyboard made of views found in the given Activity: a container, a
 * KeyboardView, a confirm button, an input field and an auto-submit checkbox. Key presses edit the
 * input field at the cursor. The confirm button takes text pushed through sendText, or else the
 * field's contents, passes nonblank text to the callback, then clears the field and hides the
 * keyboard. sendText goes through the instance Handler, which puts the text into the field and
 * then clicks confirm. setCallback must be called before the checkbox is toggled, the close key is
 * pressed or nonblank text is confirmed, because those paths call the callback directly.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;

/**
 * 软键盘辅助类
 */
public class KeyboardHelper {
    public boolean enabled = false;
    private Keyboard keyboard;
    private LinearLayout container;
    private KeyboardView keyboardView;
    private Button confirmButton;
    private EditText inputField;
    KeyboardCallback callback;
    private static final int MSG_APPLY_TEXT = 1;
    /**
     * Handles MSG_APPLY_TEXT by storing the text in pendingText and then filling the field and
     * submitting it. Other message codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_APPLY_TEXT) {
                pendingText = (String) msg.obj;
                applyPendingText(pendingText);
            }
        }
    };
    /**
     * Holds text delivered by sendText. The confirm listener reads it ahead of the field and
     * resets it to null once read.
     */
    private String pendingText;

    /**
     * The activity's layout must contain every id looked up here. The keyboard is built from
     * R.xml.qwer, and key previews start enabled.
     */
    public KeyboardHelper(Activity activity) {
        keyboard = new Keyboard(activity, R.xml.qwer);
        container = (LinearLayout) activity.findViewById(R.id.s_keyboard_container);
        keyboardView = (KeyboardView) activity.findViewById(R.id.s_keyboard);

        confirmButton = (Button) activity.findViewById(R.id.s_confirm);

        inputField = (EditText) activity.findViewById(R.id.s_input);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);
        keyboardView.setOnKeyboardActionListener(keyListener);
        confirmButton.setOnClickListener(confirmClickListener);
        ((CheckBox) activity.findViewById(R.id.rb_auto_submit)).setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    callback.onAutoSubmitChanged(true);
                } else {
                    callback.onAutoSubmitChanged(false);
                }
            }
        });
    }

    private void applyPendingText(String keystr) {
        setInputText(keystr);
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String keystr = null;
            // A pending value wins. For example, sendText("ABC") sets pendingText to "ABC", puts
            // "ABC" in the field and clicks, and this click uses and clears pendingText, so the
            // next click reads the field again.
            if (pendingText != null) {
                keystr = pendingText;
                pendingText = null;
            } else {
                keystr = inputField.getText().toString();
            }
            System.out.println("--+++++___-----" + "keystr=" + keystr);
            // Empty or whitespace-only input is dropped: nothing is reported, the field is kept
            // and the keyboard stays open.
            if (keystr != null && keystr.trim().length() > 0) {
                callback.onTextEntered(keystr); // 回调输入内容
                clearInput(); // 清空
                hide(); // 关闭软键盘
            }
        }
    };
    /**
     * Only onKey acts. The swipe, press, release and text callbacks are left empty.
     */
    private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onPress(int primaryCode) {
        }

        /*
         * (non-Javadoc)
         * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onKey(int, int[])
         */
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            System.out.println("primaryCode = " + primaryCode);
            Editable editable = inputField.getText();

            // Insertions below happen at the selection start and do not remove any selected text.
            int start = inputField.getSelectionStart();
            switch (primaryCode) {
                // Deletes the single character before the cursor when one exists. The key preview
                // is off during the deletion and is restored 50 ms later through the handler.
                case -5: // 删除
                    keyboardView.setPreviewEnabled(false);
                    if (editable != null && editable.length() > 0) {
                        if (start > 0) {
                            editable.delete(start - 1, start);
                        }
                    }
                    handler.postDelayed(() -> restorePreview(), 50);
                    break;
                // The close key hides the container and reports cancel to the callback without
                // submitting anything.
                case -3: // 关闭键盘
                    hide();
                    callback.cancel();
                    break;
                // Each of these negative codes inserts a string resource at the cursor.
                case -1109:
                    editable.insert(start, YfApplication.getStringRes(R.string.VMD));
                    break;
                case -1108:
                    editable.insert(start, YfApplication.getStringRes(R.string.AMM));
                    break;
                case -1107:
                    editable.insert(start, YfApplication.getStringRes(R.string.AOP));
                    break;
                case -1106:
                    editable.insert(start, YfApplication.getStringRes(R.string.OTC));
                    break;
                case -1105:
                    editable.insert(start, YfApplication.getStringRes(R.string.SFP));
                    break;
                case -1104:
                    editable.insert(start, YfApplication.getStringRes(R.string.PTS));
                    break;
                case -1103:
                    editable.insert(start, YfApplication.getStringRes(R.string.ADD));
                    break;
                case -1102:
                    editable.insert(start, YfApplication.getStringRes(R.string.ADD));
                    break;
                case -1101:
                    editable.insert(start, YfApplication.getStringRes(R.string.GSV));
                    break;
                case -1100:
                    editable.insert(start, YfApplication.getStringRes(R.string.WPF));
                    break;
                // These codes insert fixed literal text at the cursor.
                case -1010: // x
                    editable.insert(start, "x");
                    break;
                case -1009: // 分隔符
                    editable.insert(start, "/");
                    break;
                case -1000: // mm
                    editable.insert(start, "mm");
                    break;
                case -1001: // cm
                    editable.insert(start, "cm");
                    break;
                case -1002: // m
                    editable.insert(start, "m");
                    break;
                default:
                    // Any other code is inserted as a character, for example primaryCode 65
                    // becomes "A".
                    char code = (char) primaryCode;
                    editable.insert(start, Character.toString(code));
                    break;
            }
        }
    };

    private void restorePreview() {
        keyboardView.setPreviewEnabled(true);
    }

    /**
     * Filling the field and then clicking confirm submits at once through the confirm listener.
     */
    private void setInputText(String text) {
        if (inputField != null) {
            inputField.setText(text);
            confirmButton.performClick();
        }
    }

    /**
     * 隐藏键盘
     */
    public void hide() {
        // Uses INVISIBLE, so the container keeps its layout space; show() also accepts GONE.
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置文字并提交
     * 通过异步消息
     *
     * @param text String
     */
    public void sendText(String text) {
        // Sends the text through the handler instead of applying it here, so the text is set and
        // submitted when the handler processes the message.
        Message msg = new Message();
        msg.what = MSG_APPLY_TEXT;
        msg.obj = text;
        handler.sendMessage(msg);
    }

    /**
     * add text that need insert
     *
     * @param text String
     */
    public void insertText(String text) {
        // Inserts at the cursor like a key press and does not submit.
        int start = inputField.getSelectionStart();
        inputField.getText().insert(start, text);
    }

    /**
     * show status
     *
     * @return if keyboard is visible,return true,else return false
     */
    public boolean isVisible() {
        // Both INVISIBLE and GONE count as not visible.
        if (container.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    public void setCallback(KeyboardCallback callback) {
        this.callback = callback;
    }

    /**
     * clear EditText
     */
    public void clearInput() {
        if (inputField != null) {
            inputField.setText("");
        }
    }

    public void show() {
        int visibility = container.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onTextEntered receives confirmed nonblank text, cancel fires on the close key, and
     * onAutoSubmitChanged mirrors the checkbox state.
     */
    public interface KeyboardCallback {
        void onTextEntered(String text);

        void cancel(); // 键盘取消了

        void onAutoSubmitChanged(boolean b);
    }
}
