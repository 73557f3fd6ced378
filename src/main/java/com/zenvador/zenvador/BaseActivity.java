/*
 * Base behaviour shared by the app's activities: it stores a static Preferences handle during
 * onCreate, shows and hides a single progress HUD, builds the Basic-style "email:password"
 * credential string from the stored user, shows custom one-button alert dialogs and hides the soft
 * keyboard. The static preferences field is only assigned in onCreate, so getAuthHeader depends on
 * at least one subclass having passed through super.onCreate first. Each showAlert overload posts
 * its work to the UI thread and builds a vertical LinearLayout holding an optional bold title, a
 * grey message and a text-view button. Tapping that button is the only way to close the dialog,
 * and where a callback is given it runs after the dismissal.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.utils.Preferences;
import com.zenvador.zenvador.utils.ProgressHUD;

/**
 * Subclasses inherit the progress and keyboard helpers as instance methods, while the alert
 * builders and getAuthHeader are static, so they can be called with any Activity or from static
 * code.
 */
public class BaseActivity extends AppCompatActivity {
    // Progress Hud Modal
    private ProgressHUD pg;
    /**
     * Static, so every activity instance and the static helpers read one handle, which is
     * overwritten each time any subclass runs onCreate.
     */
    public static Preferences preferences;

    // BaseActivity Create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // preference
        preferences = Preferences.getInstance(getApplicationContext());
    }

    // Starting Progress Modal
    public void startProgress(String message) {
        try {
            // Dismissing any earlier HUD first keeps at most one tracked dialog; without it,
            // reassigning pg would lose the old reference and leave that HUD on screen with no way
            // to close it.
            stopProgress();

            // The cancel listener is empty, so if the HUD is cancelled nothing else in this class
            // reacts to it.
            pg = ProgressHUD.show(this, message, true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } catch (Exception e) {
            // A failure to show the HUD, for example on a finishing activity, is only logged and
            // the caller carries on with pg unchanged.
            e.printStackTrace();
        }
    }

    // Stop Progress Modal
    public void stopProgress() {
        try {
            // pg is not reset after dismissing, so later calls dismiss the same dialog again, and
            // any exception from that is swallowed silently.
            if (pg != null) pg.dismiss();
        }  catch (Exception e) {

        }
    }

    public static String getAuthHeader() {
        // Reads the static preferences field, which is null until some BaseActivity has run
        // onCreate.
        NEUser user = preferences.getUser();
        if (user != null) return user.email + ":" + user.password;
        return "";
    }

    /**
     * Simplest overload: a String message and no callback, so the button only closes the dialog. A
     * null title leaves the title view out entirely, while message and buttonText are always added
     * as views.
     */
    protected static void showAlert(final Activity context, final String title, final String message, final String buttonText) {
        // Posting to the UI thread lets callers such as network callbacks invoke this from any
        // thread, because views and dialogs must be created and shown on the main thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Together with setCancelable(false) on the created dialog below, this disables
                // back-press and outside-touch dismissal, leaving the button as the only exit.
                builder.setCancelable(false);

                LinearLayout main = new LinearLayout(context);
                LinearLayout.LayoutParams mainparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mainparam.gravity = Gravity.CENTER;
                mainparam.setMargins(0,0,0,0);
                main.setLayoutParams(mainparam);

                main.setOrientation(LinearLayout.VERTICAL);
                // The padding values are raw pixels, not dp, so the visible margin around the
                // content shrinks as screen density rises. Text sizes, by contrast, are given in
                // sp.
                main.setPadding(100, 50, 100, 50);

                // View.setBackground exists only from API 16, so on older devices the rounded
                // drawable is skipped and the layout keeps no background of its own.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    main.setBackground(context.getResources().getDrawable(R.drawable.round));
                }

                // When the title is null, the message becomes the first child and no top margin is
                // added above it.
                if (title != null) {
                    TextView txt1 = new TextView(context);
                    txt1.setText(title);
                    txt1.setPadding(10, 10, 10, 10);
                    txt1.setGravity(Gravity.CENTER);
                    txt1.setTextColor(Color.BLACK);
                    txt1.setTypeface(null, Typeface.BOLD);
                    txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                    LinearLayout.LayoutParams ltxt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ltxt1.setMargins(0, 20, 0, 10);
                    txt1.setLayoutParams(ltxt1);
                    main.addView(txt1);
                }

                TextView txt2 = new TextView(context);
                txt2.setText(message);
                txt2.setPadding(10, 10, 10, 10);
                txt2.setGravity(Gravity.CENTER);
                txt2.setTextColor(Color.GRAY);
                txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                main.addView(txt2);

                // The button is a plain TextView with a click listener rather than the builder's
                // positive button, so it follows the custom layout's styling.
                TextView btn = new TextView(context);
                btn.setText(buttonText);
                btn.setPadding(20, 20, 20, 20);

                LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnlp.setMargins(20, 30, 20, 30);
                btn.setLayoutParams(btnlp);
                btn.setGravity(Gravity.CENTER);
                btn.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
                // A fully transparent fill, so only the button's colour resource text is visible,
                // with no button shape behind it.
                btn.setBackgroundColor(Color.parseColor("#00000000"));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                main.addView(btn);

                builder.setView(main);

                // The dialog must be created before the listener is attached because the listener
                // captures this instance in order to dismiss it.
                final AlertDialog alert = builder.create();
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                // Making the window background transparent hides the default dialog frame, so only
                // the rounded drawable set on the layout shows as the dialog's shape.
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Same layout as the String overload, but the button's click also calls
     * alertCallback.onCompleted after dismissing. The callback is invoked without a null check, so
     * it must be non-null.
     */
    protected static void showAlert(final Activity context, final String title, final String message, final String buttonText, final AlertCallback alertCallback) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);

                LinearLayout main = new LinearLayout(context);
                LinearLayout.LayoutParams mainparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mainparam.gravity = Gravity.CENTER;
                mainparam.setMargins(0,0,0,0);
                main.setLayoutParams(mainparam);

                main.setOrientation(LinearLayout.VERTICAL);
                main.setPadding(100, 50, 100, 50);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    main.setBackground(context.getResources().getDrawable(R.drawable.round));
                }

                if (title != null) {
                    TextView txt1 = new TextView(context);
                    txt1.setText(title);
                    txt1.setPadding(10, 10, 10, 10);
                    txt1.setGravity(Gravity.CENTER);
                    txt1.setTextColor(Color.BLACK);
                    txt1.setTypeface(null, Typeface.BOLD);
                    txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                    LinearLayout.LayoutParams ltxt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ltxt1.setMargins(0, 20, 0, 10);
                    txt1.setLayoutParams(ltxt1);
                    main.addView(txt1);
                }

                TextView txt2 = new TextView(context);
                txt2.setText(message);
                txt2.setPadding(10, 10, 10, 10);
                txt2.setGravity(Gravity.CENTER);
                txt2.setTextColor(Color.GRAY);
                txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                main.addView(txt2);

                TextView btn = new TextView(context);
                btn.setText(buttonText);
                btn.setPadding(20, 20, 20, 20);

                LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnlp.setMargins(20, 30, 20, 30);
                btn.setLayoutParams(btnlp);
                btn.setGravity(Gravity.CENTER);
                btn.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
                btn.setBackgroundColor(Color.parseColor("#00000000"));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                main.addView(btn);

                builder.setView(main);

                final AlertDialog alert = builder.create();
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        // Runs after dismiss, so the callback sees the dialog already closing and
                        // can safely start another alert or navigate away.
                        alertCallback.onCompleted();
                    }
                });
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Takes a SpannableString so styled text keeps its spans in the message view. Because
     * SpannableString implements Spanned, such an argument resolves to this overload rather than
     * the Spanned one, as it is more specific.
     */
    protected static void showAlert(final Activity context, final String title, final SpannableString message, final String buttonText, final AlertCallback alertCallback) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);

                LinearLayout main = new LinearLayout(context);
                LinearLayout.LayoutParams mainparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mainparam.gravity = Gravity.CENTER;
                mainparam.setMargins(0,0,0,0);
                main.setLayoutParams(mainparam);

                main.setOrientation(LinearLayout.VERTICAL);
                main.setPadding(100, 50, 100, 50);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    main.setBackground(context.getResources().getDrawable(R.drawable.round));
                }

                if (title != null) {
                    TextView txt1 = new TextView(context);
                    txt1.setText(title);
                    txt1.setPadding(10, 10, 10, 10);
                    txt1.setGravity(Gravity.CENTER);
                    txt1.setTextColor(Color.BLACK);
                    txt1.setTypeface(null, Typeface.BOLD);
                    txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                    LinearLayout.LayoutParams ltxt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ltxt1.setMargins(0, 20, 0, 10);
                    txt1.setLayoutParams(ltxt1);
                    main.addView(txt1);
                }

                TextView txt2 = new TextView(context);
                // Setting a spanned message keeps its styling spans; the grey colour and 14sp size
                // apply only where the spans do not override them.
                txt2.setText(message);
                txt2.setPadding(10, 10, 10, 10);
                txt2.setGravity(Gravity.CENTER);
                txt2.setTextColor(Color.GRAY);
                txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                main.addView(txt2);

                TextView btn = new TextView(context);
                btn.setText(buttonText);
                btn.setPadding(20, 20, 20, 20);

                LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnlp.setMargins(20, 30, 20, 30);
                btn.setLayoutParams(btnlp);
                btn.setGravity(Gravity.CENTER);
                btn.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
                btn.setBackgroundColor(Color.parseColor("#00000000"));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                main.addView(btn);

                builder.setView(main);

                final AlertDialog alert = builder.create();
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        alertCallback.onCompleted();
                    }
                });
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Accepts any Spanned message, such as HTML-parsed text, and otherwise behaves exactly like
     * the callback overloads above, including calling the callback unconditionally after
     * dismissal.
     */
    protected static void showAlert(final Activity context, final String title, final Spanned message, final String buttonText, final AlertCallback alertCallback) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);

                LinearLayout main = new LinearLayout(context);
                LinearLayout.LayoutParams mainparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mainparam.gravity = Gravity.CENTER;
                mainparam.setMargins(0,0,0,0);
                main.setLayoutParams(mainparam);

                main.setOrientation(LinearLayout.VERTICAL);
                main.setPadding(100, 50, 100, 50);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    main.setBackground(context.getResources().getDrawable(R.drawable.round));
                }

                if (title != null) {
                    TextView txt1 = new TextView(context);
                    txt1.setText(title);
                    txt1.setPadding(10, 10, 10, 10);
                    txt1.setGravity(Gravity.CENTER);
                    txt1.setTextColor(Color.BLACK);
                    txt1.setTypeface(null, Typeface.BOLD);
                    txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                    LinearLayout.LayoutParams ltxt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ltxt1.setMargins(0, 20, 0, 10);
                    txt1.setLayoutParams(ltxt1);
                    main.addView(txt1);
                }

                TextView txt2 = new TextView(context);
                // The Spanned text is passed straight to the TextView, so its styling survives;
                // link spans will not respond to taps unless a movement method is set, and none is
                // set here.
                txt2.setText(message);
                txt2.setPadding(10, 10, 10, 10);
                txt2.setGravity(Gravity.CENTER);
                txt2.setTextColor(Color.GRAY);
                txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                main.addView(txt2);

                TextView btn = new TextView(context);
                btn.setText(buttonText);
                btn.setPadding(20, 20, 20, 20);

                LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btnlp.setMargins(20, 30, 20, 30);
                btn.setLayoutParams(btnlp);
                btn.setGravity(Gravity.CENTER);
                btn.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
                btn.setBackgroundColor(Color.parseColor("#00000000"));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                main.addView(btn);

                builder.setView(main);

                final AlertDialog alert = builder.create();
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        alertCallback.onCompleted();
                    }
                });
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Single-method hook that the callback overloads of showAlert invoke once, after the user taps
     * the dialog's button.
     */
    public interface AlertCallback {
        void onCompleted();
    }

    /**
     * Uses the given view's window token to tell the input method manager which window's keyboard
     * to close.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // A null view makes this a no-op; flag 0 requests hiding with no extra conditions.
        if (null != view) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
