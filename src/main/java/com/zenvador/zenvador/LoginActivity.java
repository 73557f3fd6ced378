package com.zenvador.zenvador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.User;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.KeyboardUtils;
import com.zenvador.zenvador.utils.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with an email and a password, started by WelcomeActivity for a result. On success the
 * user is stored and RESULT_OK goes back to the welcome screen, which opens the home. From here the
 * user can also reset a forgotten password or create an account; an account created that way is
 * already stored, so its RESULT_OK is passed on in the same way.
 */
public class LoginActivity extends BaseActivity {

    private static final int NEW_ACCOUNT_REQUEST = 1;

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupViews();

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // As in ForgotActivity: when the keyboard appears, the form scrolls to the bottom so the
        // fields and the button stay visible.
        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                if (isVisible) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        });
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(mPasswordView);
                finish();
            }
        });

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);

        // Done on the password field signs in, like the button.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(textView);
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard(view);
                attemptLogin();
            }
        });

        findViewById(R.id.textViewForgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgotActivity.class));
            }
        });

        findViewById(R.id.new_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, NewAccountActivity.class);
                intent.putExtra(NewAccountActivity.START_MODE, 0);
                startActivityForResult(intent, NEW_ACCOUNT_REQUEST);
            }
        });
    }

    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString().trim();
        // Trimmed like NewAccountActivity trims it when the account is created.
        String password = mPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.EMPTY_PASSWORD));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.EMPTY_LOGIN));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        } else {
            startProgress("");
            login(email, password);
        }
    }

    /**
     * Asks the server for the user behind "email:password". Any reply without a body means wrong
     * credentials; a failed call means no connection.
     */
    private void login(final String email, final String password) {
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            stopProgress();
            return;
        }

        service.getUserProd(email + ":" + password).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                stopProgress();
                if (response.body() != null) {
                    // The stored user keeps the password typed here: later calls build their
                    // Authorization header from it (BaseActivity.getAuthHeader).
                    response.body().Password = password;
                    preferences.setUser(new NEUser(response.body()));
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    showAlert(LoginActivity.this, getString(R.string.LOGIN_ERROR_TITLE), getString(R.string.LOGIN_ERROR_MESSAGE), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                stopProgress();
                showAlert(LoginActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NEW_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
