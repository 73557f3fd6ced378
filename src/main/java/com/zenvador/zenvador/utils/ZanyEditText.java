/*
 * An EditText whose input connection turns a soft keyboard's one-character backspace into DEL key
 * events. Every backspace, hardware or soft, then passes through sendKeyEvent, which calls
 * setRandomBackgroundColor on each key-down.
 */
package com.zenvador.zenvador.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.Random;

public class ZanyEditText extends EditText {

    public ZanyEditText(Context context) {
        super(context);
    }

    public ZanyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZanyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Turns a single-character backward delete from the keyboard into DEL key events.
    private class ZanyInputConnection extends InputConnectionWrapper {

        public ZanyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the down event triggers the call, so one press with its down and up events
            // calls it once.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                setRandomBackgroundColor();
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only a delete of one character before the cursor is converted; longer or forward
            // deletes pass straight through. The result is true only if both events are accepted,
            // and the up event is not sent if the down event fails.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps whatever connection EditText creates, so all other editor behavior stays the same.
        return new ZanyInputConnection(super.onCreateInputConnection(outAttrs),
                true);
    }

    private Random r = new Random();

    public void setRandomBackgroundColor() {
    }
}
