/*
 * Collects a name, height, weight and, when gender is not 1, a breast type, then returns them to
 * the calling activity as a result. Starting values come from intent extras, or from
 * NEEditPointFragment.photoSequence when an extra is zero or missing. The form is shown in metric
 * units (cm, kg) or imperial units (feet, whole inches plus a half-inch toggle, and pounds). Each
 * edit re-runs the silent validators, which switch btn_create on or off and write valid edited
 * values back to photoSequence. completeBody converts the input to metres and kilograms, warns
 * once about an unlikely weight/height ratio, asks for confirmation if the height moved by more
 * than 2 cm, and finishes with RESULT_OK.
 */
package com.zenvador.photosequence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

public class NewBodyActivity extends Activity {

	private ImageView mode_1;
	private ImageView mode_2;
	private ImageView mode_3;
	/**
	 * Keys for intent extras. GENDER, DEFAULT_NAME and USE_IMPERIAL_UNITS are only read from the
	 * incoming intent, NAME and BREAST are only written to the result, and WEIGHT and HEIGHT are
	 * used both ways.
	 */
	public static final String NAME = "name";
	public static final String WEIGHT = "weight";
	public static final String HEIGHT = "height";
	public static final String GENDER = "gender";
	public static final String BREAST = "breast";
	public static final String USE_IMPERIAL_UNITS = "useImperialUnits";
	public static final String DEFAULT_NAME = "default_name";

	private Button btn_create;
	private ToggleButton toggle_inch_0;
	private ToggleButton toggle_inch_1_2;

	/**
	 * Stays 1 when no extras arrive. A value of 1 hides the breast section and selects the male
	 * mean and SD in completeBody.
	 */
	private int gender = 1;
	private boolean useImperialUnits = false;

	/**
	 * Stays 0 when gender is 1, so the result then carries BREAST = 0.
	 */
	private int breast = 0;

	/**
	 * Static, so the value is shared by every instance of this activity and persists until the
	 * next onCreate overwrites it.
	 */
	private static String defaultName;

	/**
	 * Conversion factors used by the feet/inch parsing in validateHeightInch and completeBody, and
	 * by convertMeters.
	 */
	private static float Unit_1FootInMeters = 0.3048f;
	private static float Unit_1FootInInches = 12.f;

	/**
	 * Stored in metres and kilograms whatever display unit is chosen. These are the starting
	 * values, which completeBody returns unchanged when the matching changed flag is false.
	 */
	private float currHeight;
	private float currWeight;

	private AutoCompleteTextView edit_name;
	private AutoCompleteTextView edit_height;
	private EditText edit_height_f;
	private EditText edit_height_i;
	private AutoCompleteTextView edit_weight;

	private TextView mode_1_label;
	private TextView mode_2_label;
	private TextView mode_3_label;

	/**
	 * Set by the text watchers and inch toggles. They gate both the write-back to photoSequence in
	 * the validators and whether completeBody re-parses the fields or reuses currHeight and
	 * currWeight.
	 */
	private boolean changedH = false;
	private boolean changedW = false;

	/**
	 * Once true, later submissions skip the weight/height ratio check, so a second tap on create
	 * goes through after the warning.
	 */
	private boolean firstSanity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_body);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			gender = extras.getInt(GENDER, 1);
			defaultName = extras.getString(DEFAULT_NAME, null);
			currWeight = extras.getFloat(WEIGHT, 0);
			currHeight = extras.getFloat(HEIGHT, 0);
			useImperialUnits = extras.getBoolean(USE_IMPERIAL_UNITS, false);
		}

		// A zero here means the HEIGHT extra was absent, was 0, or there were no extras at all.
		if (currHeight ==0){
			currHeight = NEEditPointFragment.photoSequence.stature;
		}

		if (currWeight ==0){
			currWeight = NEEditPointFragment.photoSequence.weight;
	}
		// A woman (gender 0) with no stored breast type defaults to 2, and that default is written
		// back to photoSequence.
		if (gender == 0){
			if (NEEditPointFragment.photoSequence.breastType == 0){
				NEEditPointFragment.photoSequence.breastType = 2;
			}
			breast=NEEditPointFragment.photoSequence.breastType;
		}
		edit_name = (AutoCompleteTextView) findViewById(R.id.edit_name);
		// Called before any text watcher is attached, so prefilling the name does not trigger
		// btnValidator.
		edit_name.setText(defaultName);
		edit_name.setSelection(defaultName.length());

		// Each editor-action listener returns false, so the IME's default handling still runs
		// after focus moves to the next field and the keyboard is hidden.
		edit_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT) {

					edit_height.requestFocus();
					edit_height.setSelection(edit_height.getText().toString().length());
					InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_height.getWindowToken(), 0);
				}
				return false;
			}
		});

		// Metric height field in centimetres. It is hidden in imperial mode, where edit_height_f
		// and edit_height_i replace it.
		edit_height = (AutoCompleteTextView) findViewById(R.id.edit_height);
		edit_height.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT) {

					edit_weight.requestFocus();
					edit_weight.setSelection(edit_weight.getText().toString().length());
					InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_weight.getWindowToken(), 0);
				}
				return false;
			}
		});

		edit_height_f = (EditText) findViewById(R.id.edit_height_f);

		edit_height_f.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT) {
					edit_height_i.requestFocus();
					InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_height_i.getWindowToken(), 0);
				}
				return false;
			}
		});

		edit_height_i = (EditText) findViewById(R.id.edit_height_i);
		edit_height_i.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT) {
					edit_weight.requestFocus();
					InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_weight.getWindowToken(), 0);
				}
				return false;
			}
		});

		// The divider between the feet and inch boxes takes the button colour while either box has
		// focus, and goes gray when that box loses focus.
		final View divider_inch = findViewById(R.id.divider_inch);
		edit_height_f.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					divider_inch.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
					// post defers setSelection until after the current focus event has been
					// handled, which places the cursor at the end of the text.
					edit_height_f.post(new Runnable() {
						@Override
						public void run() {
							edit_height_f.setSelection(edit_height_f.getText().toString().length());
						}
					});
				}
				else {
					divider_inch.setBackgroundColor(Color.GRAY);
				}
			}
		});

		edit_height_i.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					divider_inch.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
					edit_height_i.post(new Runnable() {
						@Override
						public void run() {
							edit_height_i.setSelection(edit_height_i.getText().toString().length());
						}
					});
				}
				else {
					divider_inch.setBackgroundColor(Color.GRAY);
				}
			}
		});

		// Two toggles meant to act as a pair: the listeners added later keep exactly one of them
		// checked after any user change.
		toggle_inch_0 = (ToggleButton)findViewById(R.id.toggle_inch_0);
		toggle_inch_1_2 = (ToggleButton)findViewById(R.id.toggle_inch_1_2);

		edit_weight = (AutoCompleteTextView) findViewById(R.id.edit_weight);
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

		//set fonts
		TextView tv = (TextView)findViewById(R.id.textViewTitle);
		tv.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

		btn_create = (Button) findViewById(R.id.btn_create);
		btn_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any validation failure at this point depends on the btn_create enabled state
				// last set by btnValidator.
				completeBody();
			}
		});

		mode_1 = (ImageView) findViewById(R.id.mode_1);
		mode_2 = (ImageView) findViewById(R.id.mode_2);
		mode_3 = (ImageView) findViewById(R.id.mode_3);
		mode_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image and its label both call colorizeBreast with the same number, so
				// tapping either one selects the option.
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

		mode_1_label = (TextView)findViewById(R.id.mode_1_label);
		mode_2_label = (TextView)findViewById(R.id.mode_2_label);
		mode_3_label = (TextView)findViewById(R.id.mode_3_label);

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
		findViewById(R.id.textViewCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets Android's default RESULT_CANCELED
				// with no data.
				finish();
			}
		});

		final View inchContainer = findViewById(R.id.inch_container);
		// Imperial mode. Height is shown as feet and inches via convertMeters; for example, 1.765
		// m fills 5 and 9 and checks the half-inch toggle.
		if (useImperialUnits) {
			((TextView)findViewById(R.id.edit_height_title)).setText(getString(R.string.HEIGHT) + " (inch)");
			((TextView)findViewById(R.id.edit_weight_title)).setText(getString(R.string.WEIGHT) + " (lb)");
			inchContainer.setVisibility(View.VISIBLE);
			edit_height.setVisibility(View.GONE);
			if (currHeight>0) {
				int[] heightData = convertMeters(currHeight);
				edit_height_f.setText(""+(heightData[0]));
				edit_height_i.setText(""+(heightData[1]));
				if (heightData[2] == 1){
					// This runs before the toggle listeners are attached, so it neither sets
					// changedH nor recolours the toggle text.
					toggle_inch_1_2.setChecked(true);
				}
			}
			// Shown as whole pounds; for example, 80 kg becomes 176 lb.
			if (currWeight > 0)
				edit_weight.setText(""+poundsValueForKilograms(currWeight));
		}
		else {
			((TextView)findViewById(R.id.edit_height_title)).setText(getString(R.string.HEIGHT) + " (cm)");
			((TextView)findViewById(R.id.edit_weight_title)).setText(getString(R.string.WEIGHT) + " (kg)");
			inchContainer.setVisibility(View.GONE);
			edit_height.setVisibility(View.VISIBLE);
			if (currHeight>0) {
				// Truncates to whole centimetres, so 1.759 m shows 175.
				edit_height.setText("" + (int)(currHeight * 100));
			}
			if (currWeight > 0)
				edit_weight.setText(""+Math.round(currWeight));
		}

		if (gender == 1) {
			findViewById(R.id.ll_breast).setVisibility(View.GONE);
		} else {
			// For a non-1 gender other than 0, breast can still be 0, and colorizeBreast(0)
			// highlights the third option.
			colorizeBreast(breast);
		}
		edit_name.requestFocus();
		edit_name.setSelection(defaultName.length());

		// On focus loss each validator runs with isFocus true, so the error text is shown on the
		// field.
		edit_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateName(true);
				}
			}
		});

		edit_height.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateHeightSm(true);
				}
				else{
					// An empty error text is the marker left by the sanity dialog; gaining focus
					// clears it from all four numeric fields.
					if (edit_height.getError()!=null && edit_height.getError().toString().equalsIgnoreCase("")){
						setAllError(null);
					}
				}
			}
		});

		// The feet, inch and weight listeners set above (divider highlight, cursor at the end)
		// still run first.
		final View.OnFocusChangeListener feetFocus = edit_height_f.getOnFocusChangeListener();
		// Replaces the focus listener set above with a wrapper that calls it first, then validates
		// on focus loss.
		edit_height_f.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				feetFocus.onFocusChange(v, hasFocus);
				if (!hasFocus) {
					validateHeightInch(true);
				}
				else{
					if (edit_height_f.getError()!=null && edit_height_f.getError().toString().equalsIgnoreCase("")){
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
				}
				else{
					if (edit_height_i.getError()!=null && edit_height_i.getError().toString().equalsIgnoreCase("")){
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
				}
				else{
					if (edit_weight.getError()!=null && edit_weight.getError().toString().equalsIgnoreCase("")){
						setAllError(null);
					}
				}
			}
		});

		// Starts with the soft keyboard hidden even though edit_name has requested focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Sets the initial button state from the prefilled values. changedH and changedW are still
		// false here, so nothing is written to photoSequence.
		btnValidator();

		// When checked, this toggle unchecks its partner; when unchecked, it re-checks the
		// partner. Setting the partner to the state it already has fires no further callback, so
		// the chain stops after one step.
		toggle_inch_0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toggle_inch_0.setTextColor(Color.WHITE);
					toggle_inch_1_2.setChecked(false);
				}
				else {
					toggle_inch_0.setTextColor(getResources().getColor(R.color.colorButtonBG));
					toggle_inch_1_2.setChecked(true);
				}
				// Toggle changes set changedH but do not call btnValidator, so the button state is
				// only refreshed by the next text edit.
				changedH = true;
			}
		});

		toggle_inch_1_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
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

		edit_height_f.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text edit marks height as changed, even one that restores the original
				// value, so completeBody will then re-parse the fields.
				changedH = true;
				btnValidator();
			}
		});

		edit_height_i.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				changedH = true;
				btnValidator();
			}
		});

		edit_height.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				changedH = true;
				btnValidator();
			}
		});

		edit_weight.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				changedW = true;
				btnValidator();
			}
		});

		edit_weight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT) {
					InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_weight.getWindowToken(), 0);
				}
				return false;
			}
		});
		// The name watcher only re-validates; it sets neither changed flag.
		edit_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				btnValidator();
			}
		});
	}

	/**
	 * Selects a breast option, stores it both in breast and in photoSequence.breastType, and
	 * highlights only that option. Any value other than 1 or 2 highlights the third option.
	 */
	private void colorizeBreast(int num) {

		breast = num;
		NEEditPointFragment.photoSequence.breastType = breast;
		mode_1.setBackground(null);
		mode_2.setBackground(null);
		mode_3.setBackground(null);

		mode_1_label.setTextColor(Color.GRAY);
		mode_2_label.setTextColor(Color.GRAY);
		mode_3_label.setTextColor(Color.GRAY);

		if (num == 1) {
			mode_1.setBackground(getDrawable(R.drawable.button_toggle_oval));
			mode_1_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
		} else if (num == 2) {
			mode_2_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
			mode_2.setBackground(getDrawable(R.drawable.button_toggle_oval));
		} else {
			mode_3_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
			mode_3.setBackground(getDrawable(R.drawable.button_toggle_oval));
		}
	}

	/**
	 * All validators follow the same pattern: with isFocus false they only return the result (as
	 * used by btnValidator), and with true they also set an error on the field.
	 */
	private boolean validateName(boolean isFocus) {
		if (TextUtils.isEmpty(edit_name.getText().toString())) {
			if (isFocus)
				edit_name.setError("This field is required");
			return false;
		}
		return true;
	}

	/**
	 * Routes to the validator for the visible height inputs, based on the current unit setting.
	 */
	private boolean validateHeight(boolean isFocus) {
		if (!useImperialUnits) {
			return validateHeightSm(isFocus);
		}
		return validateHeightInch(isFocus);
	}

	/**
	 * Parses feet as a float and inches as an integer. Input such as 9.5 in the inch box throws,
	 * and the error is shown on the feet box.
	 */
	private boolean validateHeightInch(boolean isFocus) {
		String feet = edit_height_f.getText().toString();
		if (TextUtils.isEmpty(feet)) {
			if (isFocus)
				edit_height_f.setError("This field is required");
			return false;
		}
		String inch = edit_height_i.getText().toString();
		// An empty inch box counts as 0 inches, so 6 ft alone gives 6 * 0.3048 = 1.8288 m.
		if (TextUtils.isEmpty(inch))
			inch = "0";

		try {
			float fInch = Integer.valueOf(inch);
			if (fInch > 11){
				if (isFocus)
					edit_height_i.setError("Incorrect height value (0-11)");
				return false;
			}

			// Adds 0.5 in when toggle_inch_1_2 (+1/2) is checked. For example, 5 ft 9 in checked is
			// (5 + 9.5/12) * 0.3048 = 1.7653 m; unchecked, it is 5.75 * 0.3048 = 1.7526 m.
			float tmpHeight = (Float.valueOf(feet) + (fInch + (toggle_inch_1_2.isChecked() ? 0.5f : 0f))/Unit_1FootInInches ) * Unit_1FootInMeters;
			// The 1.0 to 2.4 m range is about 3 ft 3.4 in to 7 ft 10.5 in.
			if (tmpHeight < 1.0f || tmpHeight > 2.4f) {
				if (isFocus)
					edit_height_f.setError("Incorrect height value");
				return false;
			}
			else {
				// store the edited height on the shared photo sequence
				if (changedH)
					NEEditPointFragment.photoSequence.stature = tmpHeight;
			}
		} catch (Exception e) {
			if (isFocus)
				edit_height_f.setError("Incorrect height value");
			return false;
		}
		return true;
	}

	/**
	 * Reads centimetres and divides by 100. For example, 175 becomes 1.75 m; the accepted range is
	 * 100 to 240 cm.
	 */
	private boolean validateHeightSm(boolean isFocus) {
		String height = edit_height.getText().toString();
		if (TextUtils.isEmpty(height)) {
			if (isFocus)
				edit_height.setError("This field is required");
			return false;
		}
		try {
			float tmpHeight = Float.valueOf(height)/100.f;
			if ((tmpHeight < 1.0f) || (tmpHeight > 2.4f)) {
				if (isFocus)
					edit_height.setError("Incorrect height value");
				return false;
			}
			else {
				// store the edited height on the shared photo sequence
				if (changedH)
					NEEditPointFragment.photoSequence.stature = tmpHeight;
			}
		} catch (Exception e) {
			if (isFocus)
				edit_height.setError("Incorrect height value");
			return false;
		}
		return true;
	}

	/**
	 * First clears the empty-text markers left by the sanity dialog, then runs the three
	 * validators silently. Because of && short-circuiting, an empty name stops the height and
	 * weight validators from running, and so from writing back to photoSequence.
	 */
	private void btnValidator() {
		if (edit_weight.getError()!=null &&  edit_weight.getError().toString().equalsIgnoreCase("")){
			edit_weight.setError(null);
		}
		if (edit_height.getError()!=null &&  edit_height.getError().toString().equalsIgnoreCase("")){
			edit_height.setError(null);
		}
		if (edit_height_f.getError()!=null &&  edit_height_f.getError().toString().equalsIgnoreCase("")){
			edit_height_f.setError(null);
		}
		if (edit_height_i.getError()!=null &&  edit_height_i.getError().toString().equalsIgnoreCase("")){
			edit_height_i.setError(null);
		}
		if (validateName(false) &&
				validateHeight(false) &&
				validateWeight(false)) {
			btn_create.setEnabled(true);
			btn_create.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
		} else {
			btn_create.setEnabled(false);
			btn_create.setBackgroundColor(Color.GRAY);
		}
	}

	/**
	 * In imperial mode the pounds are converted to kilograms before the 20 to 333 kg check, so
	 * roughly 44.1 to 734.1 lb is accepted; for example, 150 lb is stored as 68.04 kg.
	 */
	private boolean validateWeight(boolean isFocus) {
		String weight = edit_weight.getText().toString();
		if (TextUtils.isEmpty(weight)) {
			if (isFocus)
				edit_weight.setError("This field is required");
			return false;
		}
		try {
			float tmpWeight = Float.valueOf(weight);
			if (useImperialUnits) {
				tmpWeight = 0.45359236f * tmpWeight;
			}
			if ((tmpWeight < 20.0f) || (tmpWeight > 333.0f)) {
				if (isFocus)
					edit_weight.setError("Incorrect weight value");
				return false;
			}
			else {
				// store the edited weight on the shared photo sequence
				if (changedW)
					NEEditPointFragment.photoSequence.weight = tmpWeight;
			}
		} catch (Exception e) {
			if (isFocus)
				edit_weight.setError("Incorrect weight value");
			return false;
		}
		return true;
	}

	/**
	 * Builds the final height in metres and weight in kilograms. A field is re-parsed only if its
	 * changed flag is set; otherwise the starting value is returned as it came.
	 */
	private void completeBody() {

		String name = edit_name.getText().toString();

		float height;
		float weight;
		if (useImperialUnits) {
			if (changedH) {
				String feet = edit_height_f.getText().toString();
				String inch = edit_height_i.getText().toString();
				if (TextUtils.isEmpty(inch))
					inch = "0";
				int inchValue = Integer.valueOf(inch);
				// Follows the same formula as validateHeightInch, including the extra 0.5 in when
				// toggle_inch_1_2 is checked.
				height = (Float.valueOf(feet) + (Float.valueOf(inchValue) + (toggle_inch_1_2.isChecked() ? 0.5f : 0f)) / Unit_1FootInInches) * Unit_1FootInMeters;
			} else {
				height = currHeight;
			}
			if (changedW)
				weight = Float.valueOf(edit_weight.getText().toString())*0.45359236f;
			else
				weight = currWeight;
		}
		else {
			if (changedH)
				height = Float.valueOf(edit_height.getText().toString())/100f;
			else
				height = currHeight;
			if (changedW)
				weight = Float.valueOf(edit_weight.getText().toString());
			else
				weight = currWeight;
		}

		float femaleMean = 40.10371f;
		float maleMean = 45.70707f;
		float femaleSD = 8.71012f;
		float maleSD = 8.155865f;
		float mean = femaleMean;
		float sd = femaleSD;
		// Gender 1 selects the male mean and SD; any other value selects the female ones.
		if (gender == 1) {
			mean = maleMean;
			sd = maleSD;
		}
		// warn once if the weight/height ratio is far outside the expected range
		float weightHeightRatio = weight/height;
		// The accepted ratio range is mean - 3.2 SD to mean + 4 SD: about 19.61 to 78.33 kg/m for
		// gender 1 and 12.23 to 74.94 otherwise. For example, 150 kg at 1.80 m gives 83.3, which
		// triggers the alert; completeBody then returns without producing a result.
		if (!firstSanity && ((weightHeightRatio < mean-3.2f*sd) || (weightHeightRatio > (mean+4*sd)))){
			showAlertSanity(NewBodyActivity.this, "", getString(R.string.ANDROID_WEIGHT_WARNING), getString(R.string.OK));
			firstSanity = true;
			return;
		}
		// Asks for confirmation only when a starting height exists and the new one differs by more
		// than 0.02 m. For example, 1.75 m to 1.78 m differs by 0.03 m and opens the dialog, whose
		// confirm button sends the same result as the else branch.
		if ((currHeight != 0) && (Math.abs(currHeight-height)>0.020f)){
			showAlert(NewBodyActivity.this, getString(R.string.HEIGHT_WARNING_TITLE), getString(R.string.HEIGHT_WARNING), getString(R.string.VALIDATE), getString(R.string.CANCEL), name, weight, height);
		}
		else {
			// The WEIGHT and HEIGHT extras are floats in kilograms and metres, and BREAST is 0
			// when the breast section was hidden.
			Intent intent = new Intent();
			intent.putExtra(NAME, name);
			intent.putExtra(WEIGHT, weight);
			intent.putExtra(HEIGHT, height);
			intent.putExtra(BREAST, breast);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Splits metres into {feet, whole inches, flag}. A fractional inch from 0.25 to 0.75 sets the
	 * flag to 1; above 0.75 it rounds the inch up, and a 12th inch carries into the feet. For
	 * example, 1.765 m is 5.7907 ft, giving 5 ft and 9.488 in, so the result is {5, 9, 1}. And
	 * 1.80 m gives 10.866 in, so the result is {5, 11, 0}.
	 */
	private int[] convertMeters(float m){
		int[] heightData = new int[3];
		float foot = m/Unit_1FootInMeters;
		int ft = (int)foot;
		float inch = (foot-ft)* Unit_1FootInInches;
		int in = (int)(inch);
		double decimal = inch-in;
		int halfInch = 0;
		if (decimal>=0.25 && decimal <=0.75){
			halfInch = 1;
		}
		else if (decimal > 0.75) {
			in+=1;
			// Carry example: 1.825 m is 5.9875 ft, which gives 11.85 in; rounding up reaches 12,
			// so the result becomes {6, 0, 0}.
			if (in == 12) {
				ft+=1;
				in = 0;
			}
		}
		heightData[0] = ft;
		heightData[1] = in;
		heightData[2] = halfInch;
		return heightData;
	}

	private int poundsValueForKilograms(float f){
		// Rounds to the nearest pound; for example, 80 / 0.45359236 = 176.37, which returns 176.
		return Math.round(f/0.45359236f);
	}

	/**
	 * Static handle to the dialog shown last, by either showAlert or showAlertSanity, so that the
	 * button listeners can dismiss it. Each call to show a dialog overwrites it.
	 */
	private static AlertDialog alert;

	/**
	 * Builds a custom non-cancelable dialog with a title, a message and two text buttons. name,
	 * weight and height are captured so the confirm button can return them as the result.
	 */
	protected void showAlert(final Context context,  String title, String message, String positive, String negative, final String name, final float weight, final float height){

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LinearLayout outerLayout = new LinearLayout(context);

		outerLayout.setLayoutParams (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams outerParams = (LinearLayout.LayoutParams) outerLayout.getLayoutParams();
		outerParams.gravity = Gravity.CENTER;
		outerParams.setMargins(0, 0, 0, 0);
		outerLayout.setLayoutParams(outerParams);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setPadding(100,50,100,50);
		// View.setBackground requires API 16, so on older devices the rounded background is
		// skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			outerLayout.setBackground(context.getResources().getDrawable(R.drawable.round));
		}

		if (title!=null) {
			TextView tvTitle = new TextView(context);
			tvTitle.setText(title);
			tvTitle.setPadding(10, 10, 10, 10);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextColor(Color.BLACK);
			tvTitle.setTypeface(null, Typeface.BOLD);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.f);
			LinearLayout.LayoutParams llTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llTitle.setMargins(0, 20, 0, 10);
			tvTitle.setLayoutParams(llTitle);
			outerLayout.addView(tvTitle);
		}

		TextView tvMessage = new TextView(context);
		tvMessage.setText(message);
		tvMessage.setPadding(10, 10, 10, 10);
		tvMessage.setGravity(Gravity.CENTER);
		tvMessage.setTextColor(Color.GRAY);
		tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

		outerLayout.addView(tvMessage);

		LinearLayout hLayout = new LinearLayout(context);
		hLayout.setLayoutParams (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		hLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView confirmBtn = new TextView(context);
		confirmBtn.setText(positive);
		confirmBtn.setPadding(20,20,20,20);
		// Width 0 with weight 1, and shared by both buttons, so the confirm and cancel buttons
		// split the row equally.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.weight = 1;
		ll.setMargins(20, 30, 20, 30);
		confirmBtn.setLayoutParams(ll);
		confirmBtn.setGravity(Gravity.CENTER);
		confirmBtn.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
		confirmBtn.setBackgroundColor(Color.TRANSPARENT);
		confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				Intent intent = new Intent();
				intent.putExtra(NAME, name);
				intent.putExtra(WEIGHT, weight);
				intent.putExtra(HEIGHT, height);
				intent.putExtra(BREAST, breast);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		TextView cancelBtn = new TextView(context);
		cancelBtn.setText(negative);
		cancelBtn.setPadding(20,20,20,20);
		cancelBtn.setLayoutParams(ll);
		cancelBtn.setGravity(Gravity.CENTER);
		cancelBtn.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
		cancelBtn.setBackgroundColor(Color.TRANSPARENT);
		cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes the dialog; the activity stays open so the height can be edited.
				alert.dismiss();
			}
		});

		hLayout.addView(confirmBtn);
		hLayout.addView(cancelBtn);

		outerLayout.addView(hLayout);

		builder.setView(outerLayout);

		alert = builder.create();
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// setCancelable(false) blocks dismissal by the back key or an outside tap, so only the
		// buttons can close the dialog.
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Single-button version of showAlert, used by completeBody for the weight/height ratio
	 * warning.
	 */
	protected void showAlertSanity(final Context context,  String title, String message, String positive){

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		LinearLayout outerLayout = new LinearLayout(context);

		outerLayout.setLayoutParams (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams outerParams = (LinearLayout.LayoutParams) outerLayout.getLayoutParams();
		outerParams.gravity = Gravity.CENTER;
		outerParams.setMargins(0, 0, 0, 0);
		outerLayout.setLayoutParams(outerParams);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setPadding(100,50,100,50);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			outerLayout.setBackground(context.getResources().getDrawable(R.drawable.round));
		}

		if (title!=null) {
			TextView tvTitle = new TextView(context);
			tvTitle.setText(title);
			tvTitle.setPadding(10, 10, 10, 10);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextColor(Color.BLACK);
			tvTitle.setTypeface(null, Typeface.BOLD);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.f);
			LinearLayout.LayoutParams llTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llTitle.setMargins(0, 20, 0, 10);
			tvTitle.setLayoutParams(llTitle);
			outerLayout.addView(tvTitle);
		}

		TextView tvMessage = new TextView(context);
		tvMessage.setText(message);
		tvMessage.setPadding(10, 10, 10, 10);
		tvMessage.setGravity(Gravity.CENTER);
		tvMessage.setTextColor(Color.GRAY);
		tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

		outerLayout.addView(tvMessage);

		TextView validateBtn = new TextView(context);
		validateBtn.setText(positive);
		validateBtn.setPadding(20,20,20,20);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setMargins(20, 30, 20, 30);
		validateBtn.setLayoutParams(ll);
		validateBtn.setGravity(Gravity.CENTER);
		validateBtn.setTextColor(context.getResources().getColor(R.color.colorButtonBG));
		validateBtn.setBackgroundColor(Color.TRANSPARENT);
		validateBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		validateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				// Clearing focus fires the focus-loss validators, which may set error text. The
				// setAllError call that follows replaces that text with the empty marker, which
				// btnValidator or the next focus gain later clears.
				edit_weight.clearFocus();
				edit_height.clearFocus();
				edit_height_f.clearFocus();
				edit_height_i.clearFocus();
				setAllError("");
			}
		});

		outerLayout.addView(validateBtn);

		builder.setView(outerLayout);

		alert = builder.create();
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert.setCancelable(false);
		alert.show();
	}


	/**
	 * Applies the same error to all four numeric fields: null clears them, and an empty string
	 * sets the marker used after the sanity warning.
	 */
	private void setAllError(String err){
		edit_weight.setError(err);
		edit_height.setError(err);
		edit_height_f.setError(err);
		edit_height_i.setError(err);
	}
}
