/*
 * Drives a custom on-screen keyboard embedded in an activity's layout, so the constructor needs
 * that layout already set to find its views by id. Key presses insert text at the cursor in the
 * edit box. OK hands non-blank text to the DrawCallback, then clears and hides the panel; cancel
 * hides it and notifies the callback. Text can also arrive through inputDataToET, which posts it
 * to a Handler that fills the box and presses OK. setDrawCallback must be called before keys, the
 * check box or OK are used, since those paths call the callback without a null check.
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

import com.renlalio.cloudlib.R;

public class YFAppKeyboard {

  /**
   * 键盘
   */
  private Keyboard keyboard;

  /**
   * 自定义键盘View
   */
  private KeyboardView keyboardView;

  /**
   * 显示文本的EditText
   */
  private EditText ed;

  /**
   * 完成按钮
   */
  private Button btn;

  /**
   * 放在最外层的view,包括文本+键盘+完成按钮
   */
  private LinearLayout rl;
  /**
   * Text delivered through the Handler; the next OK press submits it instead of the edit box
   * content and then clears it.
   */
  private String str;

  /**
   * 初始化键盘及相关控件
   */
  public YFAppKeyboard(Activity 活动) {
    // The keyboard layout comes from the yfqwertyui XML resource, and the views below must exist
    // in the activity's current content view.
    keyboard = new Keyboard(活动, R.xml.yfqwertyui);
    rl = (LinearLayout) 活动.findViewById(R.id.relative_keyboard);
    keyboardView = (KeyboardView) 活动.findViewById(R.id.keyboard_view);
    btn = (Button) 活动.findViewById(R.id.btn_keyboard_ok);
    ed = (EditText) 活动.findViewById(R.id.edittext_keyboard);
    keyboardView.setKeyboard(keyboard);
    keyboardView.setEnabled(true);
    keyboardView.setPreviewEnabled(true);
    // Field initializers run before the constructor body, so listener and clickListener are
    // already set here.
    keyboardView.setOnKeyboardActionListener(listener);
    btn.setOnClickListener(clickListener);
    final CheckBox checkBox = (CheckBox) 活动.findViewById(R.id.modifyview_keybord_check);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The check state is passed straight through to changeExtText.
        if (isChecked) {
          drawCallback.changeExtText(true);
        } else {
          drawCallback.changeExtText(false);
        }

      }
    });
  }

  /**
   * 输入完成后的接口
   */
  public interface DrawCallback {
    /**
     * 输入完毕后,文本传回给调用方
     */
    public void drawText(String text);

    /**
     * 取消操作
     */
    public void cancel();

    /**
     * 勾选框状态改变
     */
    public void changeExtText(boolean exitEdOpen);
  }

  /**
   * 输入完成后的回调
   */
  DrawCallback drawCallback;

  public void setDrawCallback(DrawCallback drawCallback) {
    this.drawCallback = drawCallback;
  }

  /**
   * Inserts at the selection start without replacing any selection; example: "abc" with the cursor
   * at 1 and "mm" gives "ammbc".
   */
  public void insertMSize(String keyType) {
    int Start = ed.getSelectionStart();
    Editable editable = ed.getText();
    editable.insert(Start, keyType);
  }

  /**
   * 控制键盘的出现
   */
  public void showKeyboard() {
    // Both GONE and INVISIBLE count as hidden; hideKeyboard uses INVISIBLE, so the panel keeps its
    // layout space.
    int visibility = rl.getVisibility();
    if (visibility == View.GONE || visibility == View.INVISIBLE) {
      rl.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 控制键盘的消失
   */
  public void hideKeyboard() {
    int visibility = rl.getVisibility();
    if (visibility == View.VISIBLE) {
      rl.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * 点击完成后清空编辑框
   */
  public void setEditNull() {
    if (ed != null) {
      ed.setText("");
    }
  }

  /**
   * 把传过来的值赋给编辑框并提交
   */
  private void setValueForEditText(String str) {
    // The Handler stores str before this runs, so the OK click submits that exact text.
    if (ed != null) {
      ed.setText(str);
      btn.performClick();
    }
  }

  private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {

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

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
      System.out.println("primaryCode = " + primaryCode);
      Editable editable = ed.getText();
      int start = ed.getSelectionStart();
      // Codes -1000 to -1010 insert unit and separator strings, -1100 to -1109 insert the fixed
      // words shown, and a code not listed is inserted as the character with that code.
      switch (primaryCode) {

        case -1000:
          editable.insert(start, "mm");

          break;

        case -1001:
          editable.insert(start, "cm");

          break;

        case -1002:
          editable.insert(start, "m");

          break;

        case -1009:
          editable.insert(start, "/");

          break;

        case -1010:
          editable.insert(start, "x");

          break;

        case Keyboard.KEYCODE_DELETE:
          // Removes the one character before the cursor and nothing at position 0; example: "abcd"
          // with the cursor at 3 becomes "abd".
          if (editable != null && editable.length() > 0) {
            if (start > 0) {
              editable.delete(start - 1, start);
            }
          }
          break;

        // The edit box is not cleared here, so typed text is still there when the panel is shown
        // again.
        case Keyboard.KEYCODE_CANCEL: // 取消
          hideKeyboard();
          drawCallback.cancel();
          break;

        case -1100:// 地脚线
          editable.insert(start, "地脚线");

          break;

        case -1101:// 梁
          editable.insert(start, "梁");

          break;

        case -1102:// 柱
          editable.insert(start, "柱");

          break;

        case -1103:// 房高
          editable.insert(start, "房高");

          break;

        case -1104:// 需求
          editable.insert(start, "需求");

          break;

        case -1105:// 飘窗
          editable.insert(start, "飘窗");

          break;

        case -1106:// 电位尺寸
          editable.insert(start, "电位尺寸");

          break;

        case -1107:// 电器尺寸
          editable.insert(start, "电器尺寸");

          break;

        case -1108:// 风格
          editable.insert(start, "风格");

          break;

        case -1109:// 石膏线
          editable.insert(start, "石膏线");

          break;

        default:

          // Example: code 65 inserts "A".
          editable.insert(start, Character.toString((char) primaryCode));

          break;
      }

    }
  };

  /**
   * 点击完成按钮
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String keystr;
      // Text that arrived through inputDataToET is submitted once; later OK presses submit what
      // was typed.
      if(str!=null){
        keystr = str;
        str = null;
      }
      else {
        Editable editable = ed.getText();
        keystr = editable.toString();
      }
      System.out.println("--+++++___-----keystr=" + keystr);
      // Blank or whitespace-only input is ignored: the panel stays open and no callback runs,
      // though str has already been cleared.
      if (keystr != null && keystr.trim().length() > 0) {
        drawCallback.drawText(keystr);
        setEditNull();
        hideKeyboard();

      }

    }
  };

  /**
   * 键盘是否可见
   */
  public boolean isVisible() {
    return rl.getVisibility() == View.VISIBLE;
  }

  /**
   * Created without a Looper argument, so it binds to the constructing thread and runs
   * setValueForEditText there even when inputDataToET is called from another thread.
   */
  Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case BLUETEETH_DATA_SEND:
          str = (String) msg.obj;
          setValueForEditText(str);
          break;

      }
    }
  };

  public boolean isnun = false;

  private static final int BLUETEETH_DATA_SEND = 1;

  /**
   * 将传入的内容通过Handler设置到编辑框
   */
  public void inputDataToET(String des) {
    Message msg = new Message();
    msg.what = BLUETEETH_DATA_SEND;
    msg.obj = des;
    handler.sendMessage(msg);

  }
}
