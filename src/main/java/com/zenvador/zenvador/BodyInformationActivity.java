/*
 * Collects a user's height, weight and, for women in one-position or front-only capture, a breast
 * type in metric or imperial units, and keeps them in a static PhotoSequence that is loaded from
 * and saved to photoSequenceData.json in the photo directory. Text watchers and focus listeners
 * run the validate methods, which check ranges and, once a field has been edited (changedH or
 * changedW), write the parsed metric value into photoSequence; btnValidator runs them silently to
 * show or hide the forward controls. In one-position or front-only mode, Next runs completeBody's
 * plausibility and height-change checks, then nextShare opens BodyInformation2Activity, and this
 * screen closes when that returns RESULT_OK. Otherwise the user agrees and shares: share asks the
 * server for an upload URL, sendScan anonymises, zips and PUTs the files on a background thread,
 * and confirmPhotoSequenceSend confirms the share and shows the result.
 */
package com.zenvador.zenvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.zenvador.camera.camera2.PhotoSequence;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.FileUtils;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public class BodyInformationActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate. The code value goes to both sharing requests and is
     * forwarded to BodyInformation2Activity; the business name fills the confirm label, the
     * success message and the forwarded extras.
     */
    public static final String CODE = "code";
    public static final String BUSINESS_NAME = "business_name";

    /**
     * Static, so every instance of this screen shares one object; onCreate replaces it each time,
     * from photoSequenceData.json when that file has content, otherwise from the user's current
     * manikin.
     */
    private static PhotoSequence photoSequence;
    // 1 = male, 0 = female
    private int gender = 1;
    /**
     * Read from preferences in onCreate; chooses between the centimetre field and the feet/inch
     * pair, and whether typed weight is pounds to be converted to kilograms.
     */
    private boolean useImperialUnits = false;

    private AutoCompleteTextView edit_weight;
    private AutoCompleteTextView edit_height;

    private View ll_alert;

    /**
     * Stored manikin values in kilograms and metres. They prefill the fields, stand in for
     * unedited fields in completeBody and are the baseline for its height-change check; a zero
     * height skips that check.
     */
    private float currWeight;
    private float currHeight;

    private ImageView mode_1;
    private ImageView mode_2;
    private ImageView mode_3;
    /**
     * Selected breast type: 1 to 3 once colorizeBreast runs, 0 while the selector is hidden. Sent
     * as breastType in the JSON, as an extra to step two and as the bust parameter in share.
     */
    private int breast = 0;

    /**
     * Conversion constants for the imperial path: metres per foot and inches per foot.
     */
    private static float Unit_1FootInMeters = 0.3048f;
    private static float Unit_1FootInInches = 12;

    private EditText edit_height_f;
    private EditText edit_height_i;
    private ToggleButton toggle_inch_0;
    private ToggleButton toggle_inch_1_2;

    private TextView mode_1_label;
    private TextView mode_2_label;
    private TextView mode_3_label;

    private TextView textViewNext;

    /**
     * Set by the text watchers and the half-inch toggles. Only when set do the validators copy
     * parsed values into photoSequence and completeBody read the fields instead of the stored
     * manikin values. They stay false for values prefilled in onCreate because the watchers are
     * attached after that text is set.
     */
    private boolean changedH = false;
    private boolean changedW = false;

    private View ll_confirm;
    private TextView tv_confirm_label;
    /**
     * Read once from preferences. When either is true the Next button path is used; when both are
     * false the agree-and-share panel is used and the breast selector is hidden.
     */
    private boolean isOnePos = true;
    private boolean isOnlyFront = false;

    /**
     * Dialog last built by showAlert or showAlertSanity; their buttons dismiss it through this
     * field at click time.
     */
    private AlertDialog alert;

    private String code;
    private String businessName;

    private Button btn_agree;

    private Button btn_share;

    /**
     * Makes the weight plausibility warning in completeBody appear at most once per screen
     * instance; after it has been shown, the next tap continues whatever the values are.
     */
    private boolean firstSanity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_information);

        btn_agree = findViewById(R.id.btn_agree);

        // The stored values are kept in the fields while the stored one-position flag is reset to
        // true, so later reads of preferences.isOnePos() return true until something sets it
        // again.
        isOnePos = preferences.isOnePos();
        isOnlyFront = preferences.isOnlyFront();
        preferences.setIsOnePos(true);

        Bundle extras = getIntent().getExtras();
        // Extras may be absent; code and businessName then stay null.
        if(extras != null) {
            code = extras.getString(CODE);
            businessName = extras.getString(BUSINESS_NAME);
        }

        final NEUser user = preferences.getUser();
        // A user without a gender keeps the default of 1.
        if (user.gender != null) {
            gender = (user.gender == NEManikin.Gender.GenderMale) ? 1 : 0;
        }

        // readFromFile returns an empty string when the JSON file cannot be read, which selects
        // the fresh PhotoSequence built from the manikin's weight and height.
        String data = readFromFile();
        if (data.length() > 0) {
            photoSequence = new Gson().fromJson(data, PhotoSequence.class);
        }
        else {
            photoSequence = new PhotoSequence();
            photoSequence.weight = user.currentManikin.weight;
            photoSequence.stature = user.currentManikin.height;
        }


        textViewNext = findViewById(R.id.textViewNext);
        // Next starts completeBody; whether this button is visible is decided by btnValidator and
        // by the start message's close handler.
        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeBody();
            }});



        ll_confirm = findViewById(R.id.ll_confirm);
        tv_confirm_label = findViewById(R.id.tv_confirm_label);
        // Puts the business name in place of the XXXX marker in the confirm label text taken from
        // the layout.
        tv_confirm_label.setText(tv_confirm_label.getText().toString().replace("XXXX",businessName));


        this.currWeight = user.currentManikin.weight;
        this.currHeight = user.currentManikin.height;

        useImperialUnits = preferences.useImperialUnits();

        edit_height = findViewById(R.id.edit_height);
        // Done or Next on the centimetre field moves focus to weight with the cursor at the end
        // and hides the keyboard; returning false leaves the action unconsumed.
        edit_height.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_NEXT) {
                    edit_weight.requestFocus();
                    edit_weight.setSelection(edit_weight.getText().toString().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_weight.getWindowToken(), 0);
                }
                return false;
            }
        });


        edit_height_f = findViewById(R.id.edit_height_f);
        // In imperial mode Done or Next moves from feet to inches, and from inches to weight
        // below, hiding the keyboard each time.
        edit_height_f.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_NEXT) {
                    edit_height_i.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_height_i.getWindowToken(), 0);
                }
                return false;
            }
        });

        edit_height_i = findViewById(R.id.edit_height_i);
        edit_height_i.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_NEXT) {
                    edit_weight.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_weight.getWindowToken(), 0);
                }
                return false;
            }
        });

        // Feet and inches share one divider line: it takes the button colour when either field
        // gains focus and turns grey when one loses it.
        final View divider_inch = findViewById(R.id.divider_inch);
        edit_height_f.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    divider_inch.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
                    // The cursor move is posted so it runs after the focus change has been
                    // handled, placing the cursor after the existing text.
                    edit_height_f.post(new Runnable() {
                        @Override
                        public void run() {
                            edit_height_f.setSelection(edit_height_f.getText().toString().length());
                        }
                    });
                }
                else {
                    divider_inch.setBackgroundColor(Color.parseColor("#888888"));
                }
            }
        });
        edit_height_i.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    divider_inch.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
                    edit_height_i.post(new Runnable() {
                        @Override
                        public void run() {
                            edit_height_i.setSelection(edit_height_i.getText().toString().length());
                        }
                    });
                }
                else {
                    divider_inch.setBackgroundColor(Color.parseColor("#888888"));
                }
            }
        });

        // The two toggles are kept mutually exclusive by listeners attached further down;
        // toggle_inch_1_2 adds half an inch.
        toggle_inch_0 = findViewById(R.id.toggle_inch_0);
        toggle_inch_1_2 = findViewById(R.id.toggle_inch_1_2);

        edit_weight = findViewById(R.id.edit_weight);

        // Weight gets the same cursor-at-end behaviour; validation is chained onto this listener
        // below.
        edit_weight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edit_weight.post(new Runnable() {
                        @Override
                        public void run() {
                            edit_weight.setSelection(edit_weight.getText().toString().length());
                        }
                    });

                }
            }
        });

        ((TextView) findViewById(R.id.textViewTitle))
                .setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        // Each of the three images and its label selects the same breast type, so tapping either
        // one highlights that pair.
        mode_1 = findViewById(R.id.mode_1);
        mode_2 = findViewById(R.id.mode_2);
        mode_3 = findViewById(R.id.mode_3);
        mode_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeBreast(1);
            }
        });
        mode_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeBreast(2);
            }
        });
        mode_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeBreast(3);
            }
        });

        mode_1_label = findViewById(R.id.mode_1_label);
        mode_2_label = findViewById(R.id.mode_2_label);
        mode_3_label = findViewById(R.id.mode_3_label);

        mode_1_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeBreast(1);
            }
        });
        mode_2_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeBreast(2);
            }
        });
        mode_3_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeBreast(3);
            }
        });


        // With no pending user Action the back arrow just closes the screen; otherwise the arrow
        // is hidden.
        if (TextUtils.isEmpty(preferences.getUser().Action))
            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        else
            findViewById(R.id.imgBack).setVisibility(View.INVISIBLE);

        View inch_container = findViewById(R.id.inch_container);

        // Check if the measurement type is Imperial Units then change the Height and Weight Units
        if (useImperialUnits) {

            // Setting height popup field Imperial values
            ((TextView) findViewById(R.id.edit_height_title)).setText(getString(R.string.HEIGHT) + " (inch)");

            // Setting weight popup field Imperial values
            ((TextView) findViewById(R.id.edit_weight_title)).setText(getString(R.string.WEIGHT) + " (lb)");

            inch_container.setVisibility(View.VISIBLE);
            edit_height.setVisibility(View.GONE);

            // Stored metres become feet, whole inches and a half-inch flag; for example 1.79 m
            // gives 5 ft, 10 in and the half flag, so +1/2 is checked. This runs before the toggle
            // listeners exist, so toggle_inch_0 is left as the layout set it.
            if (currHeight > 0) {
                int val[] = this.convertMeters(currHeight);
                edit_height_f.setText(val[0] + "");
                edit_height_i.setText(val[1] + "");
                if (val[2] == 1) {
                    toggle_inch_1_2.setChecked(true);
                }
            }

            if (currWeight > 0) {
                // Weight is shown in whole pounds, for example 70 kg as 154.
                edit_weight.setText(this.poundsValueForKilograms(currWeight) + "");
            }
        }
        else {
            // Setting height popup field SM values
            ((TextView) findViewById(R.id.edit_height_title)).setText(getString(R.string.HEIGHT) + " (cm)");

            // Setting weight popup field SM values
            ((TextView) findViewById(R.id.edit_weight_title)).setText(getString(R.string.WEIGHT) + " (kg)");

            inch_container.setVisibility(View.GONE);
            edit_height.setVisibility(View.VISIBLE);

            if (currHeight > 0) {
                // Metres become whole centimetres by truncation, so 1.755 m shows 175; weight is
                // rounded instead, so 70.6 kg shows 71.
                edit_height.setText((int)(currHeight * 100) + "");
            }
            if (currWeight > 0) {
                edit_weight.setText(Math.round(currWeight) + "");
            }
        }

        // The breast selector appears only for female users in one-position or front-only mode,
        // with type 2 preselected.
        if (gender == 1 || (!isOnePos && !isOnlyFront)) {
            findViewById(R.id.ll_breast).setVisibility(View.GONE);
        }
        else {
            colorizeBreast(2);
        }

        // Leaving the centimetre field validates it with messages. Entering it while its error is
        // the empty text left by the sanity dialog clears that mark on all four fields.
        edit_height.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateHeightSm(true);
                } else {
                    if (edit_height.getError() != null && edit_height.getError().toString().equalsIgnoreCase("")){
                        setAllError(null);
                    }
                }
            }
        });

        // These fields keep the listeners set above (divider colour, cursor to the end) and run
        // them first.
        final View.OnFocusChangeListener feetFocus = edit_height_f.getOnFocusChangeListener();
        edit_height_f.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                feetFocus.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    // Leaving either the feet or the inch field validates the whole imperial
                    // height, since both feed one value.
                    validateHeightInch(true);
                } else {
                    if (edit_height_f.getError() != null && edit_height_f.getError().toString().equalsIgnoreCase("")){
                        setAllError(null);
                    }
                }
            }
        });

        final View.OnFocusChangeListener inchFocus = edit_height_i.getOnFocusChangeListener();
        edit_height_i.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                inchFocus.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    validateHeightInch(true);
                } else {
                    if (edit_height_i.getError() != null && edit_height_i.getError().toString().equalsIgnoreCase("")){
                        setAllError(null);
                    }
                }
            }
        });

        final View.OnFocusChangeListener weightFocus = edit_weight.getOnFocusChangeListener();
        edit_weight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                weightFocus.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    validateWeight(true);
                } else {
                    if (edit_weight.getError() != null && edit_weight.getError().toString().equalsIgnoreCase("")){
                        setAllError(null);
                    }
                }
            }
        });

        // The screen opens with the keyboard hidden instead of raised for the first field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Runs before any watcher is attached and with changedH and changedW false, so it only
        // sets the first visibility and button state without writing prefilled values into
        // photoSequence.
        btnValidator();



        // Checking one toggle unchecks the other and unchecking one checks the other, so after a
        // user tap exactly one is checked. The nested calls stop because setChecked with the
        // current state fires no further event.
        toggle_inch_0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                if(isChecked){
                    toggle_inch_0.setTextColor(Color.WHITE);
                    toggle_inch_1_2.setChecked(false);
                }
                else {

                    toggle_inch_0.setTextColor(getResources().getColor(R.color.colorButtonBG));
                    toggle_inch_1_2.setChecked(true);
                }

                // Marks height as edited but does not run btnValidator; the half inch reaches
                // photoSequence.stature at the next validation, such as a text change or leaving a
                // height field.
                changedH = true;
            }
        });

        toggle_inch_1_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked){
                    toggle_inch_1_2.setTextColor(Color.WHITE);
                    toggle_inch_0.setChecked(false);
                }
                else {
                    toggle_inch_1_2.setTextColor(getResources().getColor(R.color.colorButtonBG));
                    toggle_inch_0.setChecked(true);
                }

                changedH = true;
            }
        });

        // Every height edit marks height as changed and re-runs btnValidator, which in turn writes
        // a valid height into photoSequence.
        edit_height_f.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                changedH = true;
                btnValidator();
            }
        });

        edit_height_i.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                changedH = true;
                btnValidator();
            }
        });

        edit_height.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                changedH = true;
                btnValidator();
            }
        });

        // Weight edits do the same through changedW.
        edit_weight.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                changedW = true;
                btnValidator();
            }
        });

        // Weight is the last field, so Done or Next there only hides the keyboard.
        edit_weight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_weight.getWindowToken(), 0);
                }
                return false;
            }
        });

        ll_alert = findViewById(R.id.ll_alert);

        btn_share = findViewById(R.id.btn_share);
        // Share uploads the scan; the agree button's click below is what enables it and gives it
        // the button colour.
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // btn_agree is itself enabled only while btnValidator finds both fields valid.
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_share.setEnabled(true);
                btn_share.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
            }
        });


        // The start message is shown on every creation; closing it reveals the confirm panel in
        // the share flow.
        showStartMessage();
    }

    /**
     * Shows the alert overlay; its close icon hides it and, when both isOnePos and isOnlyFront are
     * false, shows the agree-and-share panel and hides Next.
     */
    private void showStartMessage() {
        ll_alert.setVisibility(View.VISIBLE);
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_alert.setVisibility(View.GONE);
                if (!isOnePos && !isOnlyFront) {
                    ll_confirm.setVisibility(View.VISIBLE);
                    textViewNext.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Stores the chosen type and highlights only that image and label: all three are reset to no
     * background and grey text first. Any value other than 1 or 2 highlights the third option.
     */
    private void colorizeBreast(int breast) {
        this.breast = breast;

        mode_1.setBackground(null);
        mode_2.setBackground(null);
        mode_3.setBackground(null);

        mode_1_label.setTextColor(Color.parseColor("#888888"));
        mode_2_label.setTextColor(Color.parseColor("#888888"));
        mode_3_label.setTextColor(Color.parseColor("#888888"));

        if (breast == 1) {
            mode_1.setBackground(getDrawable(R.drawable.button_toggle_oval));
            mode_1_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
        } else if (breast == 2) {
            mode_2_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
            mode_2.setBackground(getDrawable(R.drawable.button_toggle_oval));
        } else {
            mode_3_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
            mode_3.setBackground(getDrawable(R.drawable.button_toggle_oval));
        }
    }



    /**
     * Picks the validator for the unit system in use; both return false without writing
     * photoSequence when the input is missing, unparsable or out of range.
     */
    private boolean validateHeight(boolean showMessage) {
        if (!useImperialUnits) {
            return validateHeightSm(showMessage);
        } else {
            return validateHeightInch(showMessage);
        }
    }

    /**
     * Feet are required, empty inches count as 0 and inches above 11 are rejected on the inch
     * field. The result must lie between 1 and 2.4 m, about 3 ft 3.4 in to 7 ft 10.5 in. Parse
     * errors, such as a decimal in the inch field, are caught and reported on the feet field.
     */
    private boolean validateHeightInch(boolean showMessage) {
        boolean result = true;

        String feetStr = edit_height_f.getText().toString();
        if (TextUtils.isEmpty(feetStr)) {
            if (showMessage) {
                edit_height_f.setError("This field is required");
            }
            result = false;
        } else {
            String inchStr = edit_height_i.getText().toString();
            if (TextUtils.isEmpty(inchStr)){
                inchStr ="0";
            }
            int inchInt;
            try {
                inchInt = Integer.valueOf(inchStr);
                if (inchInt > 11) {
                    if (showMessage) {
                        edit_height_i.setError("Incorrect height value (0-11)");
                    }
                    result=false;
                } else {
                    // Half an inch is added when toggle_inch_1_2 (+1/2) is checked. Example: 5 ft,
                    // 10 in, checked gives (5 + 10.5 / 12) × 0.3048 ≈ 1.79 m.
                    float _height = ((Float.valueOf(feetStr)+(Float.valueOf(inchInt)+(toggle_inch_1_2.isChecked()?0.5f:0))/12) * this.Unit_1FootInMeters);
                    if (_height < 1 ||  _height > 2.4f) {
                        if (showMessage) {
                            edit_height_f.setError("Incorrect height value");
                        }
                        result = false;
                    } else {
                        // Only user edits update the stature; validating the prefilled values
                        // leaves photoSequence untouched.
                        if (changedH) {
                            photoSequence.stature = _height;

                        }
                    }
                }
            }catch (Exception e){
                if (showMessage) {
                    edit_height_f.setError("Incorrect height value");
                }
                result = false;
            }

        }
        return result;
    }

    /**
     * Centimetres to metres: 175 becomes 1.75 and passes, so accepted input runs from 100 to 240.
     * Decimal input such as 172.5 is accepted since it is parsed as a float.
     */
    private boolean validateHeightSm(boolean showMessage) {
        boolean result = true;

        String box = edit_height.getText().toString();
        if (TextUtils.isEmpty(box)) {
            if (showMessage) {
                edit_height.setError("This field is required");
            }
            result = false;
        } else {
            try {
                float _height = Float.valueOf(box) / 100f;
                if (_height < 1 || _height > 2.4f) {
                    if (showMessage) {
                        edit_height.setError("Incorrect height value");
                    }
                    result = false;
                } else {
                    if (changedH) {
                        photoSequence.stature = _height;
                    }
                }
            } catch (Exception e) {
                if (showMessage) {
                    edit_height.setError("Incorrect height value");
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Recomputes which forward controls are available after every edit. It first drops the
     * empty-text error marks set by the sanity dialog, then validates without messages. Because of
     * the short-circuit &&, weight is not validated, and photoSequence.weight not updated, while
     * the height is invalid.
     */
    private void btnValidator(){

        if (edit_weight.getError() != null && edit_weight.getError().toString().equalsIgnoreCase("")){
            edit_weight.setError(null);
        }
        if (edit_height.getError() != null && edit_height.getError().toString().equalsIgnoreCase("")){
            edit_height.setError(null);
        }
        if (edit_height_f.getError() != null && edit_height_f.getError().toString().equalsIgnoreCase("")){
            edit_height_f.setError(null);
        }
        if (edit_height_i.getError() != null && edit_height_i.getError().toString().equalsIgnoreCase("")){
            edit_height_i.setError(null);
        }

        if (validateHeight(false) && validateWeight(false)){
            // One-position or front-only shows Next; the share flow shows the confirm panel
            // instead.
            if (isOnePos || isOnlyFront) {

                textViewNext.setVisibility(View.VISIBLE);

            }
            else {

                ll_confirm.setVisibility(View.VISIBLE);

            }
            btn_agree.setEnabled(true);
            btn_agree.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
        } else {

            // Invalid input hides Next only in the Next-button flow; in both flows the agree
            // button is disabled and greyed.
            if (isOnePos || isOnlyFront) {

                textViewNext.setVisibility(View.GONE);

            }

            btn_agree.setEnabled(false);
            btn_agree.setBackgroundColor(Color.parseColor("#888888"));
        }
    }

    /**
     * Accepts 20 to 333 kg after conversion. In imperial mode pounds are multiplied by 0.45359237,
     * so 150 lb becomes about 68.04 kg and the accepted range is about 44.1 to 734.1 lb.
     */
    private boolean validateWeight(boolean showMessage) {
        boolean result = true;

        String box = edit_weight.getText().toString();
        if (TextUtils.isEmpty(box)) {
            if (showMessage) {
                edit_weight.setError("This field is required");
            }
            result = false;
        } else {
            try {
                float _weight = Float.valueOf(box);
                if (useImperialUnits) {
                    _weight = _weight * 0.45359237f; // Convert lb to kg
                }
                if (_weight < 20 || _weight > 333) {
                    if (showMessage) {
                        edit_weight.setError("Incorrect weight value");
                    }
                    result = false;
                } else {
                    if (changedW) {
                        photoSequence.weight = _weight;
                    }
                }
            } catch (Exception e) {
                if (showMessage) {
                    edit_weight.setError("Incorrect weight value");
                }
                result = false;
            }

        }
        return result;
    }


    /**
     * Handles Next: builds the metric height and weight, with unedited fields falling back to the
     * stored manikin values, then runs two checks before nextShare. Example in imperial mode: 6 ft
     * 0 in without the half toggle gives 1.8288 m, and 180 lb gives about 81.65 kg.
     */
    private void completeBody() {
        float height = this.currHeight;
        float weight = this.currWeight;
        if (this.useImperialUnits) {
            if (changedH) {
                String feetStr = edit_height_f.getText().toString();
                String inchStr = edit_height_i.getText().toString();
                int inchInt;
                if (TextUtils.isEmpty(inchStr)){
                    inchStr ="0";
                }
                inchInt = Integer.valueOf(inchStr);

                height = (Float.valueOf(feetStr)+(Float.valueOf(inchInt)+(toggle_inch_1_2.isChecked()?0.5f:0))/12) * this.Unit_1FootInMeters;
            }
            if (changedW) {
                weight = Float.valueOf(edit_weight.getText().toString()) * 0.45359237f;  // Convert lb to kg
            }
        } else {
            if (changedH) {
                height = Float.valueOf(edit_height.getText().toString()) / 100f;
            }
            if (changedW) {
                weight = Float.valueOf(edit_weight.getText().toString());
            }
        }

        // Sanity check for weight
        float avgBmi, stdevBmi;
        // Mean and spread of weight divided by height, chosen by gender.
        if (gender == 1) {
            avgBmi = 45.70707f;
            stdevBmi = 8.155865f;
        }
        else {
            avgBmi = 40.10371f;
            stdevBmi =  8.71012f;
        }

        // Kilograms over metres, not squared. Example: 81.65 kg over 1.8288 m gives about 44.6.
        float bmiV = weight/height;

        // The accepted band runs from mean − 3.2 × spread to mean + 4 × spread: about 19.61 to
        // 78.33 for men and 12.23 to 74.94 for women, so 44.6 passes. Outside the band the warning
        // is shown and this tap ends; the next tap skips this check.
        if (!firstSanity && ((avgBmi - 3.2f * stdevBmi) > bmiV || bmiV > (avgBmi + 4.0f*stdevBmi))) {
            showAlertSanity(this,"", getString(R.string.ANDROID_WEIGHT_WARNING), getString(R.string.OK));
            firstSanity = true;
            return;
        }
        else {
            // Ask for confirmation when the height differs from the stored one
            if (this.currHeight != 0 && Math.abs(this.currHeight - height) > 0.02f) {
                // The threshold is 2 cm: a stored 1.75 m and an entered 1.79 m differ by 0.04 and
                // open the dialog, whose Validate button calls nextShare; a change up to 2 cm goes
                // straight on.
                showAlert(this,
                        getString(R.string.HEIGHT_WARNING_TITLE),
                        getString(R.string.HEIGHT_WARNING),
                        getString(R.string.VALIDATE),
                        getString(R.string.CANCEL));
            } else {
                nextShare();
            }
        }
    }

    /**
     * Records the breast type, saves the JSON, then opens the second step with request code 100,
     * which onActivityResult checks. The weight and height extras come from photoSequence as last
     * written by the validators, not from the values completeBody computed.
     */
    private void nextShare(){
        photoSequence.breastType = breast;
        savePhotoSequence();
        Intent intent = new Intent(BodyInformationActivity.this, BodyInformation2Activity.class);
        intent.putExtra(BodyInformation2Activity.CODE, code);
        intent.putExtra(BodyInformation2Activity.BUSINESS_NAME, businessName);
        intent.putExtra(BodyInformation2Activity.WEIGHT, photoSequence.weight);
        intent.putExtra(BodyInformation2Activity.HEIGHT, photoSequence.stature);
        intent.putExtra(BodyInformation2Activity.BREAST, breast);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // This screen closes only when the second step reports RESULT_OK, and hands that result
        // on; any other result leaves it open for edits.
        if (requestCode == 100 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Writes photoSequence as JSON to photoSequenceData.json. The photo directory and, in dev
     * mode, the dev directory are created; in dev mode the file is written to the dev directory
     * and then copied to the photo directory, which is the only one readFromFile reads. Write
     * errors are logged and otherwise ignored.
     */
    private void savePhotoSequence()
    {
        if (photoSequence == null)
            return;

        // Save Photo Sequence Object as photoSequenceData.json
        File mediaStorageDir;
        try
        {
            mediaStorageDir = new File(preferences.getPhotoPath());
          // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdirs();
            if (preferences.devMode()) {
                mediaStorageDir = new File(preferences.getPhotoDevPath());
              // Create the storage directory if it does not exist
                if (!mediaStorageDir.exists())
                    mediaStorageDir.mkdirs();
            }

            FileWriter fWriter = new FileWriter(mediaStorageDir.getAbsolutePath() + "/photoSequenceData.json");
            Gson g = new Gson();
            Log.d("endPhotoSequence",g.toJson(photoSequence));
            fWriter.write (g.toJson (photoSequence));
            fWriter.flush();
            fWriter.close();
            if (preferences.devMode()) {
                FileUtils.copyFile(new File(preferences.getPhotoDevPath() + "/photoSequenceData.json"), new File(preferences.getPhotoPath() + "/photoSequenceData.json"));
            }
        }
        catch(IOException e)
        {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }

    // Used for converting meters to Feet and Inches
    private int[] convertMeters(float height){ // [0] Feet , [1] Inch , [2] 0 = 0, 1 = 1/2

        int val[] = {0,0,0};

        // Worked example: 1.83 m is about 6.004 ft; the fractional 0.004 ft is 0.047 in, below
        // 0.25, so the result is {6, 0, 0}.
        float feetFloat = height/Unit_1FootInMeters;
        int feet = (int) feetFloat;

        float inchFloat = ((feetFloat-feet)*Unit_1FootInInches);
        int inch = (int) inchFloat;

        double frac = inchFloat - inch;

        // A fraction from 0.25 to 0.75 becomes a half inch; above 0.75 it rounds up to the next
        // inch, and a 12th inch is carried to the feet; below 0.25 it is dropped.
        if (frac >= 0.25 && frac <= 0.75) {
            val[2] = 1;
        }else if (frac > 0.75) {
            inch = inch + 1;
            if (inch == 12) {
                feet = feet + 1;
                inch = 0;
            }
        }

        val[0] = feet;
        val[1] = inch;

        return val;

    }

    // Used for converting weight in kilograms to pounds.
    // The value is rounded to the nearest integer.
    private int poundsValueForKilograms(float kilogramValue) {
        return Math.round(kilogramValue / 0.45359237f);
    }


    /**
     * Builds a non-cancelable custom dialog with an optional bold title, a grey message and two
     * text buttons. The positive button dismisses it and calls nextShare, so this form serves the
     * height-change confirmation; the negative button only dismisses it, leaving the user on this
     * screen to edit.
     */
    protected void showAlert(Context context, String title, String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(100, 50, 100, 50);
        // setBackground exists only from API 16, so older devices keep the default layout
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(context.getResources().getDrawable(R.drawable.round));
        }

        if (title != null){
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setPadding(10, 10, 10, 10);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setTextColor(Color.BLACK);
            tvTitle.setTypeface(null, Typeface.BOLD);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tvParams.setMargins(0, 20, 0, 10);
            tvTitle.setLayoutParams(tvParams);
            layout.addView(tvTitle);
        }


        TextView tvContent = new TextView(context);
        tvContent.setText(message);
        tvContent.setPadding(10, 10, 10, 10);
        tvContent.setGravity(Gravity.CENTER);
        tvContent.setTextColor(Color.GRAY);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        layout.addView(tvContent);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView tvPos = new TextView(context);
        tvPos.setText(positive);
        tvPos.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.weight = 1.0f;
        tvParams.setMargins(20, 30, 20, 30);
        tvPos.setLayoutParams(tvParams);
        tvPos.setGravity(Gravity.CENTER);
        tvPos.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
        tvPos.setBackgroundColor(Color.parseColor("#00000000"));
        tvPos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        tvPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                nextShare();
            }
        });

        TextView tvNeg = new TextView(context);
        tvNeg.setText(negative);
        tvNeg.setPadding(20, 20, 20, 20);
        // The same weighted params as the positive button, so the two buttons share the row
        // equally.
        tvNeg.setLayoutParams(tvParams);
        tvNeg.setGravity(Gravity.CENTER);
        tvNeg.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
        tvNeg.setBackgroundColor(Color.parseColor("#00000000"));
        tvNeg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        tvNeg.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        buttonRow.addView(tvPos);
        buttonRow.addView(tvNeg);
        layout.addView(buttonRow);

        builder.setView(layout);


        alert  = builder.create();
        // A transparent window background lets the rounded drawable on the layout give the dialog
        // its shape.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Single-button form used for the weight warning. OK dismisses it, clears focus from all four
     * fields and gives each an empty error text; btnValidator and the focus-gain handlers clear
     * that mark on the next edit or focus.
     */
    protected void showAlertSanity(Context context, String title, String message, String positive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(100, 50, 100, 50);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(context.getResources().getDrawable(R.drawable.round));
        }

        if (title != null){
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setPadding(10, 10, 10, 10);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setTextColor(Color.BLACK);
            tvTitle.setTypeface(null, Typeface.BOLD);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tvParams.setMargins(0, 20, 0, 10);
            tvTitle.setLayoutParams(tvParams);
            layout.addView(tvTitle);
        }

        TextView tvContent = new TextView(context);
        tvContent.setText(message);
        tvContent.setPadding(10, 10, 10, 10);
        tvContent.setGravity(Gravity.CENTER);
        tvContent.setTextColor(Color.GRAY);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        layout.addView(tvContent);

        TextView tvPos = new TextView(context);
        tvPos.setText(positive);
        tvPos.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(20, 30, 20, 30);
        tvPos.setLayoutParams(tvParams);
        tvPos.setGravity(Gravity.CENTER);
        tvPos.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
        tvPos.setBackgroundColor(Color.parseColor("#00000000"));
        tvPos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        tvPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                edit_weight.clearFocus();
                edit_height.clearFocus();
                edit_height_f.clearFocus();
                edit_height_i.clearFocus();

                setAllError("");
            }
        });
        layout.addView(tvPos);

        builder.setView(layout);


        alert  = builder.create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Passing null clears all four errors; the sanity dialog passes an empty text to mark them.
     */
    private void setAllError(String error){
        edit_weight.setError(error);
        edit_height.setError(error);
        edit_height_f.setError(error);
        edit_height_i.setError(error);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Read photoSequenceData.json and return its contents in string
    private String readFromFile()
    {
        String dataJSON = "";
        try {
            File mediaStorageDir = new File(preferences.getPhotoPath());

            InputStream inputStream = new FileInputStream (mediaStorageDir.getAbsolutePath() + "/photoSequenceData.json");

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            dataJSON = stringBuilder.toString();
        }
        catch (IOException e) {

        }

        return dataJSON;
    }



    //////////////////////////////////////////////////////////////////////////////////////
    // SHARE THE DATA WITH THE SERVER

    private void share() {
        savePhotoSequence();
        String params = "bs=1;bust=" + this.breast + ";height=" + (int)(photoSequence.stature*1000) + ";weight=" + (int)(photoSequence.weight*1000);

        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        // Progress stays up across sendScan and confirmPhotoSequenceSend; each failure branch and
        // the final success stop it.
        this.startProgress("");
        // The user id comes from the static NEManikinContainerActivity.user; the upload URL is
        // read from the Location header of the response, and a missing body or header, or a
        // network failure, shows the error dialog.
        service.getURLShareScan(String.valueOf(NEManikinContainerActivity.user.userId), code, "0", params, getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    String uploadUrl = response.headers().get("Location");
                    if (uploadUrl != null) {
                        sendScan(uploadUrl);
                    } else {
                        stopProgress();
                        showAlert(BodyInformationActivity.this,getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                    }
                }
                else {
                    stopProgress();
                    showAlert(BodyInformationActivity.this,getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();
                showAlert(BodyInformationActivity.this,getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
            }
        });
    }

    public interface UpdateImageInterface {
        @PUT
        Call<Void> updateImage(@Url String fileUrl, @Body RequestBody file);
    }

    /**
     * Runs on a new thread: picks the dev or photo directory, removes any earlier export.csf, runs
     * FileUtils.anonimizer on the first picture and the JSON, and in its completion zips the two
     * pictures, the background and the JSON into export.csf for the PUT. A non-2xx response, a
     * failure or a failed zip stops progress and shows the error dialog on the UI thread; a 2xx
     * response goes on to confirmPhotoSequenceSend.
     */
    private void sendScan(final String postURL) {
        Thread sendThread = new Thread(new Runnable() {
            public void run() {

                File mediaStorageDir = null;
                if (preferences.devMode()) {
                    mediaStorageDir = new File(preferences.getPhotoDevPath());
                }
                else {
                    mediaStorageDir = new File(preferences.getPhotoPath());
                }
                String appDir = mediaStorageDir.getAbsolutePath();
                final String outFilePath = appDir + "/export.csf";


                    mediaStorageDir = new File(outFilePath);
                    if (mediaStorageDir.exists())
                        mediaStorageDir.delete();
                // Held in a one-element array so the anonymous completion callback can replace it.
                final File[] file = {mediaStorageDir};

                FileUtils.anonimizer(appDir + "/userPic_0.png", appDir + "/photoSequenceData.json", new FileUtils.OnCompletionListener() {
                    public void onCompletion() {
                        if (FileUtils.zipFiles(new String[]{appDir + "/userPic_0.png", appDir + "/userPic_1.png", appDir + "/background.png", appDir + "/photoSequenceData.json"}, outFilePath)) {
                            file[0] = new File(outFilePath);
                            RequestBody requestFile =
                                    RequestBody.create(MediaType.parse("image/jpeg"), file[0]);
                            Retrofit retrofit = new Retrofit.Builder()
                                    .baseUrl("http://www.dummy.com/")
                                    .build();
                            UpdateImageInterface service = retrofit.create(UpdateImageInterface.class);
                            Call<Void> uploadCall = service.updateImage(postURL, requestFile);
                            final File finalFile = file[0];
                            uploadCall.enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    if (response.code() < 200 || response.code() > 299) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopProgress();
                                                showAlert(BodyInformationActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                                            }
                                        });

                                    } else {
                                        confirmPhotoSequenceSend();
                                    }
                                    // The temporary archive is removed after every outcome of the
                                    // upload.
                                    if (finalFile.exists())
                                        finalFile.delete();
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopProgress();
                                            showAlert(BodyInformationActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                                        }
                                    });

                                    if (finalFile.exists())
                                        finalFile.delete();
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopProgress();
                                    showAlert(BodyInformationActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                                }
                            });
                            if (file[0].exists())
                                file[0].delete();
                        }
                    }
                });
            }
        });
        sendThread.start();
    }

    /**
     * Final share step, called from the upload callback: tells the server the scan for this user
     * and code is complete. UI work is posted with runOnUiThread in every branch. On a 2xx
     * response it sets RESULT_OK and shows a success message with the business name in bold.
     */
    private void confirmPhotoSequenceSend() {
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgress();
                    showAlert(BodyInformationActivity.this,getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                }
            });
            return;
        }
        service.confirmShareScan(String.valueOf(NEManikinContainerActivity.user.userId), code, getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() < 200 || response.code() > 299) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            showAlert(BodyInformationActivity.this,getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            setResult(RESULT_OK);
                            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                            StyleSpan bold = new StyleSpan(Typeface.BOLD);
                            String first = getString(R.string.ANDROID_ALERT_TITLE_SCAN_SHARING)+ " ";

                            stringBuilder.append(first);
                            // The bold span starts after the leading text, so it covers only the
                            // appended business name.
                            int start = stringBuilder.length();
                            stringBuilder.append(businessName);
                            stringBuilder.setSpan(bold, start, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            showAlert(BodyInformationActivity.this,
                                    getString(R.string.SHARE_SUCCESS),
                                    SpannableString.valueOf(stringBuilder),
                                    getString(R.string.OK), new AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    // With no pending user Action the screen just closes;
                                    // otherwise the stored user, both sharing parameter sets and
                                    // the static user are cleared and the one-position flag reset
                                    // before closing.
                                    if (TextUtils.isEmpty(preferences.getUser().Action))
                                        finish();
                                    else {
                                        preferences.setUser(null);
                                        preferences.setOnlineSharingParams(null);
                                        preferences.setScanSharingParams(null);
                                        preferences.setIsOnePos(true);
                                        NEManikinContainerActivity.user = null;
                                        finish();
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgress();
                        showAlert(BodyInformationActivity.this,getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                    }
                });
            }
        });
    }

}
