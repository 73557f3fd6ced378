/*
 * Picks the launch path for the app and shows the welcome screen. onCreate reads the incoming
 * intent: a view intent wipes the stored session and redeems the URI's key token; otherwise a
 * stored user without Action or ScanType goes straight to NEManikinContainerActivity, and one with
 * both set is discarded. On a normal launch startAnimation plays a timed logo sequence and then
 * shows the login and Discover buttons. A token runs getTokenInfo, then GetUserInfo, then
 * showManikinContainer, and any failure shows an alert that finishes the activity.
 * onActivityResult moves on to the container after a successful login.
 */
package com.zenvador.zenvador;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.User;
import com.zenvador.zenvador.utils.FileUtils;
import com.zenvador.zenvador.utils.Preferences;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * preferences, showAlert, startProgress and stopProgress are used below without being declared
 * here, so they come from BaseActivity.
 */
public class WelcomeActivity extends BaseActivity {

    private ImageView imageViewLogo, imageViewLogoBase;
    private TextView welcomeTitleTextView, textViewNext;
    private Button buttonCreateLogin, buttonDiscover;
    /**
     * Filled by getMetrics in onCreate before any animation step reads density or heightPixels, so
     * every dp-to-pixel conversion below depends on that order.
     */
    DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Top margin in pixels that centres a 332dp-tall area on the screen. Example: heightPixels
     * 1920 and density 3 give 332*3 = 996, so (1920-996)/2 = 462 px. Several animation steps
     * return to or offset from this value.
     */
    private int startTopLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String token = null;
        Uri data = intent.getData();
        // A view intent carries the token as the key query parameter of its URI. The stored user
        // and the sharing settings are cleared first, so the token session never mixes with an
        // earlier one.
        if (Intent.ACTION_VIEW.equals(action)) {
            token = data.getQueryParameter("key");
            preferences.setUser(null);
            preferences.setOnlineSharingParams(null);
            preferences.setScanSharingParams(null);
            preferences.setIsOnePos(true);
            // The static user on the container activity is cleared too, so an in-memory copy
            // cannot outlive the stored one that was just removed.
            NEManikinContainerActivity.user = null;
        } else {
            // The return value is ignored; the call is made only for its effect on preferences.
            preferences.getYKeys();
            NEUser user = preferences.getUser();
            if (user != null) {
                // Users saved by GetUserInfo always carry non-null Action and ScanType, because
                // optString defaults them to empty strings. So a saved token session lands in the
                // else branch and is thrown away, and only other stored users resume in the
                // container.
                if (user.Action == null || user.ScanType == null) {
                    Intent nextIntent = new Intent(WelcomeActivity.this, NEManikinContainerActivity.class);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(nextIntent);
                    // Returning before setContentView means no layout is inflated and no animation
                    // starts for a user who skips this screen.
                    finish();
                    return;
                } else {
                    preferences.setUser(null);
                    preferences.setOnlineSharingParams(null);
                    preferences.setScanSharingParams(null);
                    preferences.setIsOnePos(true);
                    preferences.setIsOnlyFront(false);
                }
            }
        }

        setContentView(R.layout.activity_welcome);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        welcomeTitleTextView = (TextView) findViewById(R.id.welcomeTitleTextView);

        textViewNext = (TextView) findViewById(R.id.textViewNext);

        // The title stays hidden until the animation step at delay + 1200 ms makes it visible.
        welcomeTitleTextView.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.colorButtonBG) + "'>YOUR BODY IN</font> <font color='#FF0000'>3D</font>"));
        welcomeTitleTextView.setLetterSpacing(0.7f);
        welcomeTitleTextView.setVisibility(View.INVISIBLE);

        buttonCreateLogin = (Button) findViewById(R.id.buttonCreateLogin);
        buttonCreateLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                // onActivityResult does not check this request code; any RESULT_OK return leads to
                // the container.
                startActivityForResult(loginIntent, 100);
            }
        });
        buttonCreateLogin.setVisibility(View.INVISIBLE);

        buttonDiscover = (Button) findViewById(R.id.buttonDiscover);
        buttonDiscover.setVisibility(View.INVISIBLE);
        buttonDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until preferences.yKeys exists; index 5 requires at least six
                // entries in that list.
                if (preferences.yKeys == null) return;
                String androidLink = preferences.yKeys.get(5);

                Intent videoIntent = new Intent(WelcomeActivity.this, VideoActivity.class);
                startActivity(videoIntent);
            }
        });

        // ImageViews
        imageViewLogoBase = (ImageView) findViewById(R.id.imageViewLogoBase);
        // The base image stays hidden until the animation reveals it, or until a token response
        // loads the vendor logo into it.
        imageViewLogoBase.setVisibility(View.INVISIBLE);
        imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        imageViewLogo.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageViewLogo.getLayoutParams();
        // 332dp is the height of the area being centred; the first animation step then starts the
        // logo at 300dp tall from this top margin.
        startTopLogo = (metrics.heightPixels - (int)(332 * metrics.density)) / 2;
        params.topMargin = startTopLogo;
        imageViewLogo.setLayoutParams(params);

        // onCreate only calls startAnimation with a null token, after a 4000 ms pause. With a
        // token the logo is removed from layout and the network lookup starts at once.
        if (token == null) startAnimation(4000, token);
        else {
            imageViewLogo.setVisibility(View.GONE);
            getTokenInfo(token);
        }
    }

    /**
     * Starts one thread per step. Each thread sleeps to a fixed offset from delay and then posts
     * its animation to the UI thread. Offsets: 0 shrink, 200 grow, 300 settle, 400 slide up off
     * screen, 650 drop in smaller, 900/1000/1100 bounce, 1200 reveal title and base, 1300 show
     * buttons or fetch the token. Steps are timed by the clock, not by the end of the previous
     * animation. Each startAnimation on the view replaces whatever animation is running.
     */
    private void startAnimation(final int delay, final String token) {
        // All steps share this one LayoutParams object. Steps that capture params.topMargin when
        // they start depend on where the previous step's last frame left it.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageViewLogo.getLayoutParams();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageViewLogo.setColorFilter(getResources().getColor(R.color.colorPrimary));

                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    // Height goes from 300dp to 210dp. The inner int cast
                                    // truncates the dp value before density is applied. Example at
                                    // density 2 and t = 0.5: 300-45 = 255dp, which is 510 px.
                                    params.height = (int) ((int)(300 - 90 * interpolatedTime) * metrics.density);
                                    // Moving down 45dp, half of the 90dp lost in height, keeps the
                                    // logo's centre fixed while it shrinks.
                                    params.topMargin = (int) (startTopLogo + 45 * interpolatedTime * metrics.density);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            a.setDuration(200);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 200);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    // Height grows from 210dp to 600dp. The top goes from +45dp to
                                    // 45-195 = -150dp relative to startTopLogo, and 195 is half of
                                    // the 390dp growth, so the centre stays put again.
                                    params.height = (int) ((int)(210 + 390 * interpolatedTime) * metrics.density);
                                    params.topMargin = (int) (startTopLogo + 45 * interpolatedTime * metrics.density - 195 * metrics.density * interpolatedTime);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            // 100 ms matches the gap before the next thread fires at delay + 300.
                            a.setDuration(100);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 300);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Captured once when the step begins, normally startTopLogo - 150dp if
                            // the grow step reached its last frame. The step then returns to
                            // startTopLogo at a height of 300dp, the logo's starting state.
                            final int currTop = params.topMargin;

                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    params.height = (int) ((int)(600 - 300 * interpolatedTime) * metrics.density);
                                    params.topMargin = (int) (currTop + (startTopLogo - currTop) * interpolatedTime);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            a.setDuration(100);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 400);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final int startTop = params.topMargin;

                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    // At t = 1 the margin is startTop - (startTop + 300dp) =
                                    // -300dp, which places the 300dp-tall logo fully above the
                                    // screen.
                                    params.topMargin = (int) (startTop - (startTop + (int) (300 * metrics.density)) * interpolatedTime);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            a.setDuration(250);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 650);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The logo jumps to 148x145dp with its top at -145dp, just above the
                            // screen. Setting this before the animation starts avoids a frame at
                            // the old size.
                            final int startTop = -(int)(145 * metrics.density);
                            params.topMargin =  startTop;
                            params.width = (int) (148 * metrics.density);
                            params.height = (int) (145 * metrics.density);
                            imageViewLogo.setLayoutParams(params);

                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    // Interpolates linearly from -145dp to 48dp; at t = 1 the
                                    // expression reduces to exactly 48dp.
                                    params.topMargin = (int) (startTop - (startTop - 48 * metrics.density) * interpolatedTime);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            a.setDuration(250);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 900);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    // Squash: height falls by 44dp while the top moves down 22dp,
                                    // so the centre stays at 48 + 145/2 = 70 + 101/2 = 120.5dp.
                                    params.height = (int) ((int)(145 - 44 * interpolatedTime) * metrics.density);
                                    params.topMargin = (int) ((48 + 22 * interpolatedTime) * metrics.density);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            a.setDuration(100);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 1000);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    // Stretch: height 101dp to 174dp while the top rises 70dp to
                                    // 35dp, with the centre staying close to the previous 120.5dp.
                                    params.height = (int) ((int)(101 + 73 * interpolatedTime) * metrics.density);
                                    params.topMargin = (int) (70 * metrics.density - 35 * interpolatedTime * metrics.density);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            a.setDuration(100);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 1100);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation a = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    // Settles at 145dp tall with a 48dp top, the same box as after
                                    // the drop. There is no inner int cast here, so fractional dp
                                    // are kept before scaling.
                                    params.height = (int) ((174 - 29 * interpolatedTime) * metrics.density);
                                    params.topMargin = (int) ((35 + 13 * interpolatedTime) * metrics.density);
                                    imageViewLogo.setLayoutParams(params);
                                }
                            };
                            a.setDuration(100);
                            imageViewLogo.startAnimation(a);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 1200);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both appear together once the logo has settled above them.
                            welcomeTitleTextView.setVisibility(View.VISIBLE);
                            imageViewLogoBase.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();



        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay + 1300);
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (token == null) {
                                buttonDiscover.setVisibility(View.VISIBLE);
                                buttonCreateLogin.setVisibility(View.VISIBLE);

                                // The flag is cleared before the alert is shown, so the deletion
                                // notice appears once only.
                                if (preferences.isAfterDeleteUser()) {
                                    preferences.setAfterDeleteUser(false);
                                    showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.DELETEACCOUNT_OK_TITLE), WelcomeActivity.this.getString(R.string.DELETEACCOUNT_OK_BODY), WelcomeActivity.this.getString(R.string.OK));
                                }
                            } else getTokenInfo(token);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any successful return is treated as a completed login. NEW_TASK together with CLEAR_TOP
        // opens the container, and this screen finishes.
        if (resultCode == RESULT_OK) {
            Intent nextIntent = new Intent(WelcomeActivity.this, NEManikinContainerActivity.class);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextIntent);
            finish();
        }
    }

    /**
     * Resolves a shared-link token into an account. It reads the JSON reply, rejects invalid,
     * used, unknown or unsupported tokens with an alert that finishes the activity, stores the
     * scan mode for action S, and passes the rest to GetUserInfo.
     */
    private void getTokenInfo(String token) {
        ZenvadorAPI zenvadorAPI;
        try {
            zenvadorAPI = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception ex) {
            // Returns before startProgress, so no progress indicator is left running when the
            // client cannot be built.
            return;
        }

        startProgress("");

        Call<ResponseBody> call = zenvadorAPI.getUserForToken(token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                stopProgress();

                if (response.body() != null) {
                    try {
                        // Reading the body can throw IOException and parsing can throw
                        // JSONException; both lead to the generic invalid-token alert below.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // -100 marks a missing UserId. It is kept apart from the values -2, -1 and
                        // 0, which each get their own message below.
                        int userId = jsonObject.optInt("UserId", -100);
                        String businessName = jsonObject.optString("BusinessName", null);
                        // A missing Action or ScanType is read as empty, which is not supported.
                        String action = jsonObject.optString("Action", "");
                        String scanType = jsonObject.optString("ScanType", "");
                        String expired = jsonObject.optString("Expired", null);
                        String logoUrl = jsonObject.optString("LogoUrl", null);
                        boolean newScanRequest = jsonObject.optBoolean("NewScanRequest", false);

                        // The vendor logo is loaded into the base image, and the animated logo is
                        // hidden so only the vendor's logo shows.
                        imageViewLogoBase.setVisibility(View.VISIBLE);
                        imageViewLogoBase.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        Picasso.with(WelcomeActivity.this).load(logoUrl).into(imageViewLogoBase);

                        imageViewLogo.setVisibility(View.INVISIBLE);

                        boolean npCreated = jsonObject.optBoolean("NpCreated", false);
                        // The NpCreated flag picks one of two password strings. The choice is
                        // later sent joined to the email as email:password.
                        String password = npCreated ? "<NP_CREATED_PASSWORD>" : "<DEFAULT_PASSWORD>";
                        int code = jsonObject.optInt("Code", 0);

                        // Checked first because the later messages build text from businessName.
                        // Example: a reply with UserId -1 and no BusinessName ends here with "your
                        // Vendor" rather than reaching the already-used branch.
                        if (userId == -100 || businessName == null) {
                            showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), "Security token is invalid or expired.\nPlease contact " + (businessName != null ? businessName : "your Vendor"), WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    WelcomeActivity.this.finish();
                                }
                            });
                            stopProgress();
                            return;
                        }

                        // Each of the -2, 0 and -1 branches stops progress, shows its own message
                        // and finishes the activity when the alert is dismissed.
                        if (userId == -2) {
                            stopProgress();
                            showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), WelcomeActivity.this.getString(R.string.ANDROID_ONLINE_SHARE_UNKNOWN_CODE), WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    WelcomeActivity.this.finish();
                                }
                            });
                            return;
                        }

                        if (userId == 0) {
                            stopProgress();
                            showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), businessName + "\u2019s security token is invalid,\nplease contact your Vendor", WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    WelcomeActivity.this.finish();
                                }
                            });
                            return;
                        }

                        if (userId == -1) {
                            stopProgress();
                            showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), "Security token has been already used.\nPlease contact " + businessName, WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    WelcomeActivity.this.finish();
                                }
                            });
                            return;
                        }

                        // ScanType must be O, T or H, ignoring case, and action M is allowed only
                        // with O. Example: action "m" with scanType "h" is rejected, while "S"
                        // with "t" passes. The empty defaults for missing fields fail the first
                        // test.
                        if ((!scanType.equalsIgnoreCase("O") && !scanType.equalsIgnoreCase("T") && !scanType.equalsIgnoreCase("H")) ||
                                (action.equalsIgnoreCase("M") && (scanType.equalsIgnoreCase("T") || scanType.equalsIgnoreCase("H")))) {
                            stopProgress();
                            showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), WelcomeActivity.this.getString(R.string.ANDROID_ONLINE_SHARE_NOT_SUPPORTED_CODE), WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    WelcomeActivity.this.finish();
                                }
                            });
                            return;
                        }

                        // Only actions M and S, ignoring case, go further.
                        if (!action.equalsIgnoreCase("M") && !action.equalsIgnoreCase("S")) {
                            stopProgress();
                            showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), WelcomeActivity.this.getString(R.string.ANDROID_ONLINE_SHARE_NOT_SUPPORTED_CODE), WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    WelcomeActivity.this.finish();
                                }
                            });
                            return;
                        }

                        // For S, O sets one position, H sets front only, and T clears both flags.
                        // For M the flags keep their current values.
                        if (action.equalsIgnoreCase("S")) {
                            preferences.setIsOnePos(scanType.equalsIgnoreCase("O"));
                            preferences.setIsOnlyFront(scanType.equalsIgnoreCase("H"));
                        }
                        // getString throws JSONException when Email is missing, which falls into
                        // the generic invalid-token alert.
                        GetUserInfo(String.valueOf(userId), jsonObject.getString("Email"), password, businessName, action, scanType, expired, code, logoUrl, newScanRequest);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), "Security token is invalid,\nplease contact your Vendor", WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                            @Override
                            public void onCompleted() {
                                WelcomeActivity.this.finish();
                            }
                        });
                        stopProgress();
                    } catch (IOException e) {
                        e.printStackTrace();
                        showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), "Security token is invalid,\nplease contact your Vendor", WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                            @Override
                            public void onCompleted() {
                                WelcomeActivity.this.finish();
                            }
                        });
                        stopProgress();
                    }
                } else {
                    // A null body, for example from a non-success HTTP status, gets the same
                    // generic alert as a parse failure.
                    showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), "Security token is invalid,\nplease contact your Vendor", WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                        @Override
                        public void onCompleted() {
                            WelcomeActivity.this.finish();
                        }
                    });
                    stopProgress();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures also end in the generic alert, and the activity finishes when
                // it is dismissed.
                showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), "Security token is invalid,\nplease contact your Vendor", WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                    @Override
                    public void onCompleted() {
                        WelcomeActivity.this.finish();
                    }
                });
                stopProgress();
            }
        });
    }

    /**
     * Shows the vendor's invitation, fetches the account with an email:password credential, and
     * saves an NEUser that merges the reply with the token fields. It then reveals the link
     * onward, and any failure ends in an alert that finishes the activity.
     */
    private void GetUserInfo(final String userId, final String email, final String password, final String businessName, final String action, final String scanType, final String expired, final int code, final String logoUrl, final boolean newScanRequest) {

        SpannableStringBuilder str = new SpannableStringBuilder();
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        str.append(businessName + " ");
        int pos = str.length();
        str.append(" invites you to\nThe virtual body measurement");
        // pos is measured after the trailing space, so the bold span covers the name and that
        // space. Example: "Shop" gives pos 5 and bold covers characters 0 to 5.
        str.setSpan(bss, 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.welcomeVendorTextView)).setText(SpannableString.valueOf(str));

        ZenvadorAPI zenvadorAPI;
        try {
            zenvadorAPI = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception ex) {
            // Unlike getTokenInfo, progress may already be showing here, so it is stopped before
            // returning.
            stopProgress();
            return;
        }

        Call<User> call = zenvadorAPI.getUserInfo(userId, email + ":" + password);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                stopProgress();
                if (response.body() == null) {
                    showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), businessName + "\u2019s security token is invalid,\nplease contact your Vendor", WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                        @Override
                        public void onCompleted() {
                            WelcomeActivity.this.finish();
                        }
                    });
                    return;
                }
                preferences.getYKeys();
                // The password and userId are written onto the reply before NEUser copies it, so
                // the stored user carries both.
                response.body().Password = password;
                response.body().userId = userId;
                NEUser user = new NEUser(response.body());
                user.businessName = businessName;
                // These always receive non-null values from optString. That is what makes onCreate
                // discard this user on the next normal launch instead of resuming it.
                user.Action = action;
                user.ScanType = scanType;
                user.Code = code;
                user.LogoUrl = logoUrl;
                user.NewScanRequest = newScanRequest;
                preferences.setUser(user);
                // Saving the user comes first, because the container is opened only after the user
                // taps the next link.
                showManikinContainer();
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                stopProgress();
                showAlert(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.TXT_OUPS), businessName + "\u2019s security token is invalid,\nplease contact your Vendor", WelcomeActivity.this.getString(R.string.OK), new BaseActivity.AlertCallback() {
                    @Override
                    public void onCompleted() {
                        WelcomeActivity.this.finish();
                    }
                });
            }
        });
    }

    /**
     * Does not navigate by itself. It shows the next link and arms it to prepare the manikin
     * resources, open the container and finish this screen.
     */
    private void showManikinContainer() {
        textViewNext.setVisibility(View.VISIBLE);
        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called before the container starts, so the resources are prepared by the time it
                // opens.
                FileUtils.initResManikin(WelcomeActivity.this);
                Intent nextIntent = new Intent(WelcomeActivity.this, NEManikinContainerActivity.class);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(nextIntent);
                finish();
            }
        });
    }
}
