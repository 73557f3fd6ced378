/*
 * Screen for creating a new account or, when started in edit mode, changing or deleting the stored
 * one. onCreate reads the start mode and setupViews wires the form. The create button runs
 * attemptSaveAccount, which validates the form. In creation mode the chain is checkEmail, then the
 * confirmEmail dialog, then checkEmail again with isSend true, then sendUser, then getUserInfo,
 * which stores the user and finishes with RESULT_OK. In edit mode, confirmPassword gates
 * updateUserInfo or deleteUser. The captured field values and the alert dialog field are shared
 * across these asynchronous steps.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.User;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewAccountActivity extends BaseActivity {

    /**
     * Intent extra read in onCreate. Only the value 1 turns on edit mode, and a missing extra
     * reads as 0 (creation).
     */
    public static String START_MODE = "start_mode";

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private AutoCompleteTextView mAgeView;
    private AutoCompleteTextView mLastNameView;
    private AutoCompleteTextView mFirstNameView;
    private ToggleButton mFemaleView;
    private ToggleButton mMaleView;
    private ProgressDialog pg;
    /**
     * The dialog currently open from confirmEmail or confirmPassword. confirmEmail refuses to open
     * a second dialog while this is non-null, and the click handlers dismiss the dialog through
     * this field.
     */
    private AlertDialog alert;
    /**
     * 1 means edit the stored account. Any other value takes the creation path, and the gender
     * check also requires exactly 0.
     */
    private int mode;
    /**
     * These five values are snapshots taken by attemptSaveAccount and read later by the network
     * callbacks, so edits made after the button press are not sent. The one exception is email,
     * which checkEmail overwrites with the address confirmed in the dialog.
     */
    private String age;
    private String email;
    private String password;
    private String firstName;
    private String lastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_account);
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so mode is 0 whether the extras or the key
        // are absent.
        mode = 0;
        if (bundle != null) {
            mode = bundle.getInt(START_MODE);
        }
        // Must run after mode is set, because setupViews branches on mode == 1 to prefill and lock
        // fields.
        setupViews();
    }

    private void setupViews() {
        /*title*/
        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());
        /*back*/
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /***** terms of use *****/
        TextView textViewTerms = (TextView) findViewById(R.id.textViewTerms);
        String termofUse = getString(R.string.ACCOUNT_CREATION_FOOTER_LINK1);

        SpannableString spanString = new SpannableString(termofUse);
        // The underline covers the whole localized link text, from 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        textViewTerms.setText(spanString);
        textViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(NewAccountActivity.this, WebViewActivity.class);
                Bundle b = new Bundle();
                // Local asset page shown by WebViewActivity under the given title.
                b.putString(WebViewActivity.URL, "file:///android_asset/TermsOfUse Zenvador_Android-v3.html");
                b.putString(WebViewActivity.TITLE, "Terms of use");
                i.putExtras(b);
                startActivity(i);
            }
        });


        // Set up the account form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mAgeView = (AutoCompleteTextView) findViewById(R.id.age);
        mFemaleView = (ToggleButton) findViewById(R.id.mode_female);
        mMaleView = (ToggleButton) findViewById(R.id.mode_male);

        mPasswordView = (EditText) findViewById(R.id.password);
        mFirstNameView = (AutoCompleteTextView) findViewById(R.id.first_name);
        mLastNameView = (AutoCompleteTextView) findViewById(R.id.last_name);

        // The five editor listeners are identical. On Done or Next they hide the keyboard but
        // return false, so the event is not consumed and the default IME action (such as moving
        // focus on Next) still runs.
        mAgeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboard(textView);
                    return false;
                }
                return false;
            }
        });

        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboard(textView);
                    return false;
                }
                return false;
            }
        });

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboard(textView);
                    return false;
                }
                return false;
            }
        });

        mFirstNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboard(textView);
                    return false;
                }
                return false;
            }
        });

        mLastNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboard(textView);
                    return false;
                }
                return false;
            }
        });

        // Keeps the two toggles opposite. Checking female sets male to false, and male's listener
        // then sets female to !false = true. Female is already true, so CompoundButton.setChecked
        // does nothing and the bounce stops. As a result, unchecking one toggle checks the other.
        mFemaleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMaleView.setChecked(!mFemaleView.isChecked());
                ColorizeToggle();
            }
        });

        mMaleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFemaleView.setChecked(!mMaleView.isChecked());
                ColorizeToggle();
            }
        });


        mPasswordView = (EditText) findViewById(R.id.password);


        Button mCreateAccountButton = (Button) findViewById(R.id.create_account_button);
        mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSaveAccount();
            }
        });

        // mode 1: modify an existing account
        if (mode == 1) {
            // Edit mode prefills from the stored user. If the stored gender is neither value, both
            // toggles stay unchecked, which attemptSaveAccount tolerates in mode 1.
            NEUser user = Preferences.getInstance(this).getUser();
            if (user != null) {
                mLastNameView.setText(user.lastName);
                mFirstNameView.setText(user.firstName);
                mEmailView.setText(user.email);
                mAgeView.setText(user.age);
                mPasswordView.setText(user.password);
                if (user.gender == NEManikin.Gender.GenderMale) {
                    mMaleView.setChecked(true);
                } else if (user.gender == NEManikin.Gender.GenderFemale) {
                    mFemaleView.setChecked(true);
                }
            }

            // Email and gender are locked because updateUserInfo never sends either of them.
            mEmailView.setEnabled(false);
            mFemaleView.setEnabled(false);
            mMaleView.setEnabled(false);
            mCreateAccountButton.setText(getString(R.string.ACCOUNT_CREATION_MODIFY_BUTTON));
            Button mDeleteButton = (Button) findViewById(R.id.delete_account_button);
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion goes through the same password dialog as modification, with
                    // isDelete true.
                    confirmPassword(true);
                }
            });
            mDeleteButton.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewTitle)).setText(getString(R.string.ACCOUNT_CREATION_EDIT_ACCOUNT));
        }
        // Puts the cursor after any prefilled first name instead of at position 0.
        mFirstNameView.setSelection(mFirstNameView.getText().toString().length());

        // Hides the soft keyboard 100 ms after setup, posted through the first-name view's handler
        // on the UI thread.
        mFirstNameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mFirstNameView.getWindowToken(), 0);
            }
        }, 100);


    }

    /**
     * Clears the required-field errors that attemptSaveAccount may have set on the toggles. It
     * then colours each toggle's text: colorButtonText when checked, colorButtonBG when unchecked.
     */
    private void ColorizeToggle() {
        mMaleView.setError(null);
        mFemaleView.setError(null);
        if (mFemaleView.isChecked()) {
            mFemaleView.setTextColor(getResources().getColor(R.color.colorButtonText));
        } else {
            mFemaleView.setTextColor(getResources().getColor(R.color.colorButtonBG));
        }

        if (mMaleView.isChecked()) {
            mMaleView.setTextColor(getResources().getColor(R.color.colorButtonText));
        } else {
            mMaleView.setTextColor(getResources().getColor(R.color.colorButtonBG));
        }
    }

    /**
     * Validates the form and, if it is valid, continues with account creation
     * or modification. If there are form errors (invalid email, missing fields,
     * etc.), the errors are presented and nothing is sent.
     */
    private void attemptSaveAccount() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mLastNameView.setError(null);
        mFirstNameView.setError(null);
        mAgeView.setError(null);
        mMaleView.setError(null);
        mFemaleView.setError(null);

        // Store values at the time of the attempt.
        email = mEmailView.getText().toString().trim();
        password = mPasswordView.getText().toString().trim();
        age = mAgeView.getText().toString().trim();
        firstName = mFirstNameView.getText().toString().trim();
        lastName = mLastNameView.getText().toString().trim();

        // Every failing check sets cancel, and each later failing check overwrites focusView.
        // Checks run age, password, email, last name, first name, so the last failing one wins.
        // For example, if age and email are both empty, focus goes to email.
        boolean cancel = false;
        View focusView = null;

        // the gender is chosen only when a new account is created (mode 0)
        if (mode == 0 && !mFemaleView.isChecked() && !mMaleView.isChecked()) {
            mFemaleView.setError("This field is required");
            mMaleView.setError("This field is required");
            cancel = true;
        }

        if (TextUtils.isEmpty(age)) {
            mAgeView.setError("This field is required");
            focusView = mAgeView;
            cancel = true;
        }

        // isPasswordValid accepts everything, so only an empty password fails here.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.EMPTY_PASSWORD));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.EMPTY_LOGIN));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.LOST_PASSWD_ERROR_MESSAGE));
            focusView = mEmailView;
            cancel = true;
        }

        if (TextUtils.isEmpty(lastName)) {
            mLastNameView.setError("This field is required");
            focusView = mLastNameView;
            cancel = true;
        }

        if (TextUtils.isEmpty(firstName)) {
            mFirstNameView.setError("This field is required");
            focusView = mFirstNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the first form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Edit mode asks for the current password first. Creation mode first checks on the
            // server that the address is free.
            if (mode == 1) {
                confirmPassword(false);
            } else {
                checkEmail(mEmailView, false);
            }
        }
    }

    /**
     * True only for non-empty text that fully matches Patterns.EMAIL_ADDRESS.
     */
    private boolean isEmailValid(String email) {

        if (!TextUtils.isEmpty(email) &&

                android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return true;
        else
            return false;
    }

    /**
     * Accepts any string; emptiness is checked separately in attemptSaveAccount.
     */
    private boolean isPasswordValid(String password) {
        return true;
    }

    /**
     * Asks the server whether the trimmed address in editText is available, where HTTP 200 means
     * available. With isSend false (called from the form) success opens confirmEmail. With isSend
     * true (called from the dialog) success copies the dialog address into the form and calls
     * sendUser. If the client cannot be created, it returns silently before any progress is shown.
     */
    private void checkEmail(final View editText, final boolean isSend) {
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        // This progress indicator stays up on success through confirmEmail and sendUser. It is
        // stopped by the error branches here, the dialog's cancel, or the sendUser and getUserInfo
        // callbacks.
        startProgress("");
        service.checkEmail(
                (editText instanceof EditText) ? ((EditText) editText).getText().toString().trim() : ((AutoCompleteTextView) editText).getText().toString().trim()
        ).enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                if (response.raw().code() == 200) {
                    // isSend is true only from confirmEmail's submit, so editText is the dialog
                    // field and alert is that open dialog.
                    if (isSend) {
                        mEmailView.setText(((EditText)editText).getText().toString().trim());
                        email = mEmailView.getText().toString();
                        alert.dismiss();
                        // Clearing alert lets confirmEmail open again on a later attempt.
                        alert = null;
                        sendUser();
                    } else {
                        confirmEmail();
                    }
                } else {
                    if (editText instanceof EditText) {
                        ((EditText) editText).setError(getString(R.string.EMAIL_UNAVAILABLE));
                    } else {
                        ((AutoCompleteTextView) editText).setError(getString(R.string.EMAIL_UNAVAILABLE));
                        editText.requestFocus();
                    }
                    stopProgress();
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable e) {
                if (editText instanceof EditText) {
                    ((EditText) editText).setError(getString(R.string.LOST_PASSWD_ERROR_MESSAGE));
                } else {
                    ((AutoCompleteTextView) editText).setError(getString(R.string.LOST_PASSWD_ERROR_MESSAGE));
                }
                editText.requestFocus();
                stopProgress();
            }
        });
    }

    /**
     * Non-cancelable dialog that asks the user to confirm the address, prefilled from the email
     * field. Submit re-runs checkEmail with isSend true on the possibly edited text. Cancel
     * dismisses, clears alert, and stops the progress that checkEmail started.
     */
    private void confirmEmail() {
        // Only one confirmation dialog at a time; a non-null alert means one is still open.
        if (alert != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_confirm_email, null);
        builder.setView(view);

        view.findViewById(R.id.textViewCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                alert = null;
                stopProgress();
            }
        });

        final EditText editText = (EditText) view.findViewById(R.id.editTextEmail);
        editText.setText(mEmailView.getText().toString());
        // Places the cursor after the prefilled address.
        editText.setSelection(mEmailView.getText().toString().length());
        view.findViewById(R.id.textViewSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkEmail(editText, true);
            }
        });

        alert = builder.create();
        alert.setCancelable(false);
        // A transparent window background lets the inflated layout's own background show.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the new account from the captured values. A response with a body continues to
     * getUserInfo with the returned userId and the captured credentials. Without a body, status
     * 400 shows the server-error message and any other code shows the generic one. Progress is
     * stopped on every path that does not continue.
     */
    private void sendUser() {
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        User user = new User();
        user.Age = this.age;
        user.Email = email;
        user.FirstName = firstName;
        user.LastName = lastName;
        user.Password = password;
        // After validation in mode 0 exactly one toggle is checked, so female gives "F" and male
        // gives "M".
        user.Gender = mFemaleView.isChecked() ? "F" : "M";
        service.createUserAccount(user).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.body() != null) {
                    getUserInfo(response.body().userId, email, password);
                } else {
                    stopProgress();
                    if (response.code() == 400) {
                        showAlert(NewAccountActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.ACCOUNT_CREATION_ERROR_FROM_SERVER_MSG), getString(R.string.OK));
                    } else {
                        showAlert(NewAccountActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.ACCOUNT_CREATION_GENERIC_ERROR_MSG), getString(R.string.OK));
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                stopProgress();
                showAlert(NewAccountActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK));
            }
        });
    }


    private void getUserInfo(final String userId, final String userEmail, final String userPassword) {
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        final String authToken = userEmail + ":" + userPassword;
        Call<User> userInfo = service.getUserInfo(userId, authToken);
        userInfo.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, final Response<User> response) {
                stopProgress();
                if (response.body() != null) {
                    response.body().userId = userId;
                    response.body().Password = userPassword;
                    preferences.setUser(new NEUser(response.body()));
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // A reply without a body is reported as a login error, even though the account
                    // creation call already succeeded.
                    showAlert(NewAccountActivity.this, getString(R.string.LOGIN_ERROR_TITLE), getString(R.string.LOGIN_ERROR_MESSAGE), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                stopProgress();
                showAlert(NewAccountActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK));
            }
        });
    }

    /**
     * Builds the password dialog in code: title, subtitle, masked input, a validate button and a
     * cancel button. Validate compares the typed text locally to the stored user's password, then
     * runs deleteUser or updateUserInfo. It dereferences preferences.getUser(), so a stored user
     * must exist.
     */
    private void confirmPassword(final boolean isDelete) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        layoutParams.setMargins(0, 0, 0, 0);

        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // View.setBackground exists from API 16, so older devices keep the layout's default
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            linearLayout.setBackground(getResources().getDrawable(R.drawable.round));

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.PASSWORD));
        textView.setPadding(10, 10, 10, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTextView.setMargins(0, 20, 0, 10);
        textView.setLayoutParams(layoutParamsTextView);

        TextView textViewSubtitle = new TextView(this);
        // Deletion shows a warning. Modification shows a message followed by the stored email.
        if (isDelete) {
            textViewSubtitle.setText("Type your account password to complete account delete. This action will permanently delete your account with all data!");
        } else {
            textViewSubtitle.setText(getString(R.string.CONFIRM_DELETE_MSG) + " " + preferences.getUser().email);
        }
        textViewSubtitle.setPadding(10, 10, 10, 10);
        textViewSubtitle.setGravity(Gravity.CENTER);
        textViewSubtitle.setTextColor(Color.GRAY);
        textViewSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        linearLayout.addView(textView);
        linearLayout.addView(textViewSubtitle);

        final EditText editText = new EditText(this);
        // TYPE_CLASS_TEXT combined with the password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        linearLayout.addView(editText);

        TextView textViewConfirm = new TextView(this);
        textViewConfirm.setText(getString(R.string.VALIDATE));
        textViewConfirm.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams layoutParamsTextViewConfirm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTextViewConfirm.setMargins(20, 10, 20, 10);
        textViewConfirm.setLayoutParams(layoutParamsTextViewConfirm);

        textViewConfirm.setGravity(Gravity.CENTER);
        textViewConfirm.setTextColor(Color.WHITE);
        textViewConfirm.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
        textViewConfirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        textViewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the check, so after a wrong password the user must
                // press the button again to retry.
                alert.dismiss();
                // Exact, case-sensitive comparison with no trimming of the typed text, although
                // attemptSaveAccount trims the form password.
                if (editText == null || editText.getText() == null || !editText.getText().toString().equals(preferences.getUser().password)) {
                    showAlert(NewAccountActivity.this, getString(R.string.MODIFY_ACCOUNT_WRONG_PASSWORD), null, getString(R.string.OK));
                } else {
                    if (isDelete) {
                        deleteUser();
                    } else {
                        updateUserInfo();
                    }
                }
            }
        });

        linearLayout.addView(textViewConfirm);

        TextView textViewCancel = new TextView(this);
        textViewCancel.setText(getString(R.string.CANCEL));
        textViewCancel.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams layoutParamsTextViewCancel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTextViewCancel.setMargins(20, 10, 20, 10);

        textViewCancel.setLayoutParams(layoutParamsTextViewCancel);
        textViewCancel.setGravity(Gravity.CENTER);
        textViewCancel.setTextColor(Color.BLACK);
        textViewCancel.setBackgroundColor(Color.parseColor("#ffffffff"));
        textViewCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Cancel also stops any progress indicator; neither path here has started one.
                alert.dismiss();
                stopProgress();
            }
        });

        linearLayout.addView(textViewCancel);


        builder.setView(linearLayout);


        alert = builder.create();
        // Transparent window so the rounded drawable set on the layout forms the visible shape.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Sends the edited profile for the stored userId. Age and password are always sent, while
     * first and last names are sent only when they differ from the stored ones ignoring case. On a
     * body, the captured values are copied into the stored NEUser and saved, and the activity
     * finishes with RESULT_OK.
     */
    private void updateUserInfo() {
        startProgress("");
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        User user = new User();
        NEUser neUser = preferences.getUser();
        user.Age = age;
        // Requires stored non-null names. For example, stored "anna" and typed "Anna" leave
        // FirstName unset in the request, yet on success the local copy becomes "Anna".
        if (!neUser.firstName.equalsIgnoreCase(firstName)) {
            user.FirstName = firstName;
        }
        if (!neUser.lastName.equalsIgnoreCase(lastName)) {
            user.LastName = lastName;
        }
        if (neUser.age == null || !neUser.age.equalsIgnoreCase(age)) {
            user.Age = age;
        }
        user.Password = password;

        service.updateUserInfo(String.valueOf(preferences.getUser().userId), user, getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                stopProgress();
                if (response.body() != null) {
                    // Local values are updated only after the server answers with a body; a
                    // failure leaves the stored user unchanged.
                    neUser.age = age;
                    neUser.firstName = firstName;
                    neUser.lastName = lastName;
                    neUser.password = password;
                    preferences.setUser(neUser);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    showAlert(NewAccountActivity.this, getString(R.string.MODIFY_ACCOUNT_ERROR_TITLE), getString(R.string.MODIFY_ACCOUNT_ERROR_TITLE), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();
                showAlert(NewAccountActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK));
            }
        });
    }

    /**
     * Deletes the stored account, passing a check value built from its profile. On a body, it
     * clears the stored user and sharing parameters, resets the capture options, flags that a
     * deletion happened, and opens WelcomeActivity. A reply without a body is shown with the
     * connection message.
     */
    private void deleteUser() {
        startProgress("");
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        NEUser neUser = preferences.getUser();
        // check value: first three letters of the first name, birth year (if age known), first three letters of the last name
        String check = neUser.firstName.substring(0, neUser.firstName.length() > 2 ? 3 : neUser.firstName.length()) + (!TextUtils.isEmpty(neUser.age) ? (Calendar.getInstance().get(Calendar.YEAR) - Integer.valueOf(neUser.age)) : "") + neUser.lastName.substring(0, neUser.lastName.length() > 2 ? 3 : neUser.lastName.length());
        service.deleteUser(String.valueOf(preferences.getUser().userId), check, getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                stopProgress();
                if (response.body() != null) {
                    /*clear the stored user and settings*/
                    preferences.setUser(null);
                    preferences.setOnlineSharingParams(null);
                    preferences.setScanSharingParams(null);
                    preferences.setIsOnePos(true);
                    preferences.setIsOnlyFront(false);
                    preferences.setAfterDeleteUser(true);
                    // The static user held by NEManikinContainerActivity is cleared as well, so it
                    // no longer refers to the deleted account.
                    NEManikinContainerActivity.user = null;

                    Intent i = new Intent(NewAccountActivity.this, WelcomeActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing WelcomeActivity
                    // in the task before it is shown.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    showAlert(NewAccountActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();
                showAlert(NewAccountActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK));
            }
        });
    }
}
