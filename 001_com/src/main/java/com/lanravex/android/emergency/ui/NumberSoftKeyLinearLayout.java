/*
 * Makes a LinearLayout act as a number-entry target for the soft keyboard, without keeping any
 * text of its own. Touches focus the view and, when the finger lifts, force the keyboard open. The
 * keyboard then talks to the single KeyInputConnection built in onCreateInputConnection. That
 * connection turns committed text and key releases into strings for the registered
 * KeyPressListener: digits arrive as "0" to "9", and delete or back as "d". Set the listener
 * before typing starts, because with no listener the input is dropped.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import org.apache.log4j.Logger;

public class NumberSoftKeyLinearLayout extends LinearLayout {
    private static final Logger logger = Logger.getLogger(NumberSoftKeyLinearLayout.class);

    /**
     * Receives each key as a short string. Digits from key events arrive as "0".."9" and delete or
     * back as "d", while committed text is passed through exactly as the keyboard sent it.
     */
    public interface KeyPressListener {
        void onKeyPress(String key);

    }

    /**
     * Fetched once in init and used by both the show and hide paths.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Created on the first onCreateInputConnection call and reused afterwards, so the keyboard
     * always talks to the same instance and the same empty buffer.
     */
    private KeyInputConnection inputConnection;
    /**
     * May stay null; both input paths then drop the key.
     */
    private KeyPressListener keyPressListener;

    public NumberSoftKeyLinearLayout(Context context) {
        super(context);
        init();
    }

    public NumberSoftKeyLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberSoftKeyLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Being focusable in touch mode lets requestFocus succeed from a touch, and the keyboard
     * attaches only to a focused view.
     */
    private void init() {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Focus is requested on every event of the gesture, but the keyboard is shown only on
     * ACTION_UP, so a tap opens it once, when the finger lifts.
     */
    private void showSoftInputOnTouch(MotionEvent event) {
        requestFocus();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Closes the keyboard for this view's window, with no extra flags.
     */
    public void hideSoftInput() {
         inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Returning true makes the input method treat this layout as an editor, so it is willing to
     * open a keyboard for it.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The numeric input type asks the keyboard for a number pad. The no-extract flag keeps it
        // from switching to a full-screen edit box in landscape, and Done becomes the action key.
        outAttrs.actionLabel = null;
        outAttrs.label = "";
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        if (inputConnection == null) {
            inputConnection = new KeyInputConnection(this);
        }
        return inputConnection;
    }

    public void setOnKeyPressListener(KeyPressListener onKeyPressListener) {
        this.keyPressListener = onKeyPressListener;
    }

    /**
     * Bridges keyboard events to keyPressListener. It keeps an empty buffer and reports each key
     * as a string instead of editing text.
     */
    public class KeyInputConnection extends BaseInputConnection {
        private final SpannableStringBuilder editable;

        public KeyInputConnection(View view) {
            super(view, true);

            // Empty buffer returned by getEditable. The default Editable factory builds a
            // SpannableStringBuilder, which is what this cast relies on.
            editable = (SpannableStringBuilder) Editable.Factory.getInstance().newEditable("");
        }

        @Override
        public Editable getEditable() {
            return editable;
        }

        /**
         * Text committed by the keyboard, for example "7" from a tapped digit, reaches the
         * listener unchanged. With a null listener it is dropped.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (keyPressListener != null) {
                keyPressListener.onKeyPress(text.toString());
            }

            // The text is only forwarded to the listener, never committed.
            return false;
        }

        /**
         * Key events count only on release, so pressing and releasing KEYCODE_5 yields a single
         * "5" rather than two.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent keyEvent) {
            if (keyPressListener == null) {
                return false;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_0     : keyPressListener.onKeyPress("0"); break;
                    case KeyEvent.KEYCODE_1     : keyPressListener.onKeyPress("1"); break;
                    case KeyEvent.KEYCODE_2     : keyPressListener.onKeyPress("2"); break;
                    case KeyEvent.KEYCODE_3     : keyPressListener.onKeyPress("3"); break;
                    case KeyEvent.KEYCODE_4     : keyPressListener.onKeyPress("4"); break;
                    case KeyEvent.KEYCODE_5     : keyPressListener.onKeyPress("5"); break;
                    case KeyEvent.KEYCODE_6     : keyPressListener.onKeyPress("6"); break;
                    case KeyEvent.KEYCODE_7     : keyPressListener.onKeyPress("7"); break;
                    case KeyEvent.KEYCODE_8     : keyPressListener.onKeyPress("8"); break;
                    case KeyEvent.KEYCODE_9     : keyPressListener.onKeyPress("9"); break;

                    // Delete and back both report "d", so back acts as a delete. Any other key
                    // code is ignored.
                    case KeyEvent.KEYCODE_DEL   :
                    case KeyEvent.KEYCODE_BACK  : keyPressListener.onKeyPress("d"); break;
                }
            }
            return false;
        }
    }

    /**
     * Lets the layout see touches aimed at its children, so tapping anywhere inside opens the
     * keyboard. Returning false leaves each event with the child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        showSoftInputOnTouch(ev);
        return false;
    }
    /**
     * Returning true claims the gesture from ACTION_DOWN onward. That is what makes the later
     * ACTION_UP arrive here and show the keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        showSoftInputOnTouch(event);
        return true;
    }

}
