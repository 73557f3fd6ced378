/*
 * A password reset screen. The user enters an email, attemptForgot validates it, and forgot sends
 * it through ZenvadorAPI.lostPassword, then shows a success or error alert from the callback.
 * Progress starts in attemptForgot and is stopped on each exit from forgot, including a failure to
 * create the client. A keyboard listener scrolls the form to the bottom whenever the soft keyboard
 * appears.
 */
package com.zenvador.zenvador;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvador.zenvador.network.Email;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.KeyboardUtils;
import com.zenvador.zenvador.utils.Preferences;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotActivity extends BaseActivity {

    //region Private
    private AutoCompleteTextView mEmailView;
    //endregion

    //region Life cycle

    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        setupViews();

        // Assigned before the keyboard listener is registered, because the listener's runnable
        // reads this field.
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener()
        {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible)
            {
                if (isVisible) {
                    // Posted so the scroll runs after the layout has resized for the keyboard,
                    // keeping the field and button in view.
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
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        TextView textViewTitle1 = (TextView) findViewById(R.id.textViewTitle1);
        textViewTitle1.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        findViewById(R.id.imgBack).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts on ACTION_DOWN, so the screen closes on press rather than release.
                // Returning false lets the event continue to the view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The keyboard is hidden before finishing so it does not stay over the
                    // previous screen.
                    hideSoftKeyboard(mEmailView);
                    finish();
                }
                return false;
            }
        });

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptForgot();
            }
        });
    }

    private void attemptForgot() {
        mEmailView.setError(null);

        // Store values at the time of the reset attempt.
        String email = mEmailView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Only one error is shown at a time: empty input gets the empty-login message, and
        // anything else that fails the pattern gets the reset-error message.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.EMPTY_LOGIN));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.LOST_PASSWD_ERROR_MESSAGE));
            focusView = mEmailView;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the password reset request.
            startProgress("");
            forgot(email);
        }
    }
    //endregion

    //region UI validations
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    //endregion

    //region Server flow
    private void forgot(String userEmail) {

        ZenvadorAPI client = null;
        try {
            client = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            // Stops the spinner that attemptForgot started, since no callback will run to stop it.
            stopProgress();
            return;
        }

        Email requestBody = new Email();
        requestBody.email = userEmail;
        client.lostPassword(requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        stopProgress();
                        // Any non-null body counts as success. A null body, as Retrofit gives for
                        // non-success statuses, shows the same error as a network failure.
                        if (null != response.body() ) {
                            showAlert(ForgotActivity.this, getString(R.string.LOST_PASSWD_OK_TITLE), getString(R.string.LOST_PASSWD_OK_MESSAGE), getString(R.string.OK));
                        } else {
                            showAlert(ForgotActivity.this, getString(R.string.LOST_PASSWD_ERROR_TITLE), getString(R.string.LOST_PASSWD_ERROR_MESSAGE), getString(R.string.OK));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        stopProgress();
                        showAlert(ForgotActivity.this, getString(R.string.LOST_PASSWD_ERROR_TITLE), getString(R.string.LOST_PASSWD_ERROR_MESSAGE), getString(R.string.OK));
                    }
                });
    }
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
