/*
 * Lets the user pick one of three body shape modes and returns the choice to the calling activity.
 * onCreate reads the incoming mode from the MODE extra, and setupViews wires each image and its
 * label to colorizeMode. The share button sends selectedMode back with RESULT_OK. colorizeMode is
 * where clicks update selectedMode, and it redraws the highlight at the same time. The back arrow
 * opens a custom confirmation dialog whose yes button finishes the screen without setting a
 * result, so the caller gets the default cancelled result.
 */
package com.zenvador.zenvador;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.photosequence.FontManager;

public class ConfirmBodyActivity extends BaseActivity {

    /**
     * Valid modes are 1 to 3. Mode 2 is used when no extra arrives or when the extra is 0.
     */
    private int selectedMode = 2;
    private ImageView mode_1;
    private ImageView mode_2;
    private ImageView mode_3;

    private TextView mode_1_label;
    private TextView mode_2_label;
    private TextView mode_3_label;
    /**
     * Kept as a field so the dialog's button listeners, which are created before the dialog
     * exists, can dismiss it. It is assigned before show, so it is set by the time a button is
     * clicked.
     */
    private AlertDialog alert;

    /**
     * The same key is used for the mode passed in and for the mode returned in the result intent.
     */
    public static final String MODE = "mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_body);
        setupViews();
        Bundle extra = getIntent().getExtras();
        if (null != extra) {
            selectedMode = extra.getInt(MODE, 2);
            // An incoming 0, which is also getInt's result for a missing key under a different
            // default, maps to the middle mode. Other out-of-range values are kept. For example, 5
            // highlights mode 3 in colorizeMode, but 5 is returned if the user shares without
            // tapping a mode.
            if (selectedMode == 0)
                selectedMode = 2;
        }

        // Must run after setupViews, because it writes to the mode views and labels that
        // setupViews looks up.
        colorizeMode(selectedMode);

        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(MODE, selectedMode);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showBackDialog();
            }
        });
    }

    /**
     * Builds the dialog layout in code: a bold title, two grey message lines, and a row of yes and
     * no buttons. Making it non-cancellable means only these two buttons can close it.
     */
    private void showBackDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(0, 0, 0, 0);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // View.setBackground exists only from API 16, so older devices keep the layout without the
        // rounded drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            linearLayout.setBackground(getResources().getDrawable(R.drawable.round));
        }

        TextView tvTitle = new TextView(this);
        tvTitle.setText(getString(R.string.SOUND_OFF_TITLE));
        tvTitle.setPadding(10, 10, 10, 10);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 10);
        tvTitle.setLayoutParams(params);

        TextView tvMessage = new TextView(this);
        tvMessage.setText(getString(R.string.ANDROID_CONFIRM_BODY_DIALOG_TITLE1));
        tvMessage.setPadding(10, 10, 10, 10);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setTextColor(Color.GRAY);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        TextView tvMessage1 = new TextView(this);
        tvMessage1.setText(R.string.ANDROID_CONFIRM_BODY_DIALOG_TITLE2);
        tvMessage1.setPadding(10, 10, 10, 10);
        tvMessage1.setGravity(Gravity.CENTER);
        tvMessage1.setTextColor(Color.GRAY);
        tvMessage1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        linearLayout.addView(tvTitle);
        linearLayout.addView(tvMessage);
        linearLayout.addView(tvMessage1);

        LinearLayout linearLayoutForButtons = new LinearLayout(this);
        linearLayoutForButtons.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.YES).toUpperCase());

        textView.setPadding(20, 20, 20, 20);
        // A width of 0 with weight 1 on both buttons splits the row evenly between yes and no.
        params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.setMargins(20, 10, 20, 10);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.colorButtonBG));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finishing so its window is closed.
                alert.dismiss();
                finish();
            }
        });
        linearLayoutForButtons.addView(textView);

        textView = new TextView(this);
        textView.setText(getString(R.string.NO).toUpperCase());

        textView.setPadding(20, 20, 20, 20);
        params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.setMargins(20, 10, 20, 10);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.colorButtonBG));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        linearLayoutForButtons.addView(textView);

        linearLayout.addView(linearLayoutForButtons);
        alertDialogBuilder.setView(linearLayout);
        alert = alertDialogBuilder.create();
        // A transparent window background lets the rounded layout drawable show without the
        // dialog's default frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        alert.setCancelable(false);
        alert.show();
    }

    private void setupViews() {
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        mode_1 = (ImageView) findViewById(R.id.mode_1);
        mode_2 = (ImageView) findViewById(R.id.mode_2);
        mode_3 = (ImageView) findViewById(R.id.mode_3);

        mode_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeMode(1);
            }
        });

        mode_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeMode(2);
            }
        });

        mode_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeMode(3);
            }
        });

        mode_1_label = (TextView) findViewById(R.id.mode_1_label);
        mode_2_label = (TextView) findViewById(R.id.mode_2_label);
        mode_3_label = (TextView) findViewById(R.id.mode_3_label);

        mode_1_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeMode(1);
            }
        });

        mode_2_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeMode(2);
            }
        });

        mode_3_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeMode(3);
            }
        });

        // Male users get the male image set and a different third label. Any other gender keeps
        // the images and labels defined in the layout.
        if (preferences.getUser().gender == NEManikin.Gender.GenderMale) {
            mode_1.setImageResource(R.drawable.flatter_m);
            mode_2.setImageResource(R.drawable.average_m);
            mode_3.setImageResource(R.drawable.rounder_m);
            mode_3_label.setText(R.string.ANDROID_ROUNDER);
        }
    }

    /**
     * Clears every highlight and greys every label, then highlights exactly one mode. Any value
     * other than 1 or 2 falls to the else branch and highlights mode 3.
     */
    private void colorizeMode(int mode) {
        selectedMode = mode;

        mode_1.setBackground(null);
        mode_2.setBackground(null);
        mode_3.setBackground(null);

        mode_1_label.setTextColor(Color.parseColor("#888888"));
        mode_2_label.setTextColor(Color.parseColor("#888888"));
        mode_3_label.setTextColor(Color.parseColor("#888888"));

        if (mode == 1) {
            mode_1.setBackground(getDrawable(R.drawable.button_toggle_oval));
            mode_1_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
        } else if (mode == 2) {
            mode_2.setBackground(getDrawable(R.drawable.button_toggle_oval));
            mode_2_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
        } else {
            mode_3.setBackground(getDrawable(R.drawable.button_toggle_oval));
            mode_3_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
        }
    }
}
