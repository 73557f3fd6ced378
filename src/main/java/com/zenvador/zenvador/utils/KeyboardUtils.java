package com.zenvador.zenvador.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a screen when the soft keyboard opens or closes. The keyboard shrinks the part of the
 * window left visible, so after each layout of the content view the hidden height is compared
 * with 15% of the root view's height; the listener hears only changes, not every layout.
 */
public class KeyboardUtils {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    public static void addKeyboardToggleListener(Activity activity, final SoftKeyboardToggleListener listener) {
        final View contentView = activity.findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // A screen opens without the keyboard.
            private boolean lastVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                contentView.getWindowVisibleDisplayFrame(visible);
                int rootHeight = contentView.getRootView().getHeight();
                // A visible frame bottom above the root's bottom by more than 15% means the
                // keyboard covers that part. For example, a 1920 px root with the frame ending at
                // 1100 hides 820 px, more than 288.
                boolean isVisible = rootHeight - visible.bottom > rootHeight * 0.15;
                if (isVisible != lastVisible) {
                    lastVisible = isVisible;
                    listener.onToggleSoftKeyboard(isVisible);
                }
            }
        });
    }
}
