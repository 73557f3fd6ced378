/*
 * Shows a modal, dimmed spinner dialog with an optional text message. The static show inflates the
 * progress_hud layout with the ProgressHUD style, hides or fills the message view, applies the
 * cancel settings, centers the window and displays it. The spinner animation only starts once the
 * window focus changes, and setMessage can change the text later.
 */
package com.zenvador.zenvador.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvador.zenvador.R;

public class ProgressHUD extends Dialog {
    public ProgressHUD(Context context) {
        super(context);
    }

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Starting an AnimationDrawable before its window is attached has no effect, so it is started
     * here; any exception, such as a missing view or a background that is not an
     * AnimationDrawable, is only logged.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView imageView;
        try {
            imageView = (ImageView) this.findViewById(R.id.spinnerImageView);
            AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
            spinner.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(CharSequence message) {
        // Null or empty text leaves the current message and its visibility as they are; a message
        // hidden by show becomes visible again only here.
        if (message != null && message.length() > 0) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = (TextView) findViewById(R.id.message);
            txt.setText(message);
            txt.invalidate();
        }
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R.layout.progress_hud);
        if (message == null || message.length() == 0) {
            // GONE rather than INVISIBLE, so an empty message takes no space and the spinner sits
            // alone.
            dialog.findViewById(R.id.message).setVisibility(View.GONE);

        } else {
            TextView txt = (TextView) dialog.findViewById(R.id.message);
            txt.setText(message);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }
}
