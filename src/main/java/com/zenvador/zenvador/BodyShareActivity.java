/*
 * Hosts the share screen for a manikin passed in the intent, sending it by email, Facebook,
 * Twitter, SMS, a wall screen, a contacts screen, or a four-digit store code. Channel buttons
 * first open an expiration screen; its OK result calls share(), which asks the server for a share
 * link and routes it to a channel method chosen by the static shareType. The store-code path runs
 * showDialogStore, then getSharingInfo, and then either getManikinList or shareScan, based on the
 * server's JSON. Results of the screens this one launches come back through onActivityResult,
 * keyed by the request-code fields. A single progress HUD is shared by all network calls.
 */
package com.zenvador.zenvador;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.AnyRes;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zenvador.zenvador.integrationCPP.CPPHuman;
import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.ShareRequest;
import com.zenvador.zenvador.utils.Preferences;
import com.zenvador.zenvador.utils.ProgressHUD;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the share options for one manikin. Most outcomes end by finishing this activity, either
 * directly or from an alert's completion callback.
 */
public class BodyShareActivity extends Activity {
    /**
     * The only progress HUD reference. startProgress replaces it and stopProgress dismisses it, so
     * the latest HUD shown is the one that gets hidden.
     */
    private ProgressHUD pg;
    /**
     * Intent extra key under which the manikin is passed in and handed on to the contacts and wall
     * screens.
     */
    public static String MANIKIN = "MANIKIN";
    /**
     * Request codes kept distinct so onActivityResult and onRequestPermissionsResult can tell
     * which launched screen or permission prompt is answering.
     */
    public static int SHAREWW_REQUEST = 200;
    private static int PERMISSIONS_REQUEST = 300;
    private static int EXPIRATION_REQUEST = 500;
    public static int STORE_REQUEST = 700;
    public static int SHARE_SCAN_REQUEST = 900;
    /**
     * Expiration value copied into the share request by share(). It is static, so whatever value
     * it holds when share() runs is the one sent.
     */
    public static int Expiration;
    /**
     * Channel chosen by the last button tapped. It is set before the expiration screen opens and
     * read again when the link response arrives, so it must survive that round trip.
     */
    public static String shareType = "";
    private NEManikin manikin;
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Static content flags read by share() and presentMailForManikinGLUrlPath. When both are
     * false, email sharing is refused with a warning.
     */
    public static boolean is3DBody = true, isMeasurement = true;
    private AlertDialog storeCodeDialog;
    /**
     * Set from the share-info JSON in getSharingInfo. It is later read by getManikinList when
     * building extras and by onActivityResult for the scan-success alert.
     */
    private String businessName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_share);
        // The Facebook SDK is initialised here, before any ShareDialog is built in shareFBook.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Every share button below reads manikin.weight. If the extra is missing, the cast yields
        // null.
        manikin = (NEManikin) getIntent().getSerializableExtra(MANIKIN);
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.imgShare3d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A weight of 0 blocks every share option except the close and store-code buttons,
                // and shows the sharing-impossible alert instead.
                if (manikin.weight == 0) {
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARING_IMPOSSIBLE_TITLE), getString(R.string.SHARING_IMPOSSIBLE_BODY), getString(R.string.OK));
                } else {
                    // The 3D share hands the manikin to the contacts search screen and closes this
                    // one, so no result comes back here.
                    Intent intent = new Intent(BodyShareActivity.this, BodyShareSearchContactsActivity.class);
                    intent.putExtra(MANIKIN, manikin);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // The store-code entry skips the weight check because it works from a server-side code
        // rather than the current manikin.
        findViewById(R.id.imgShareStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogStore();
            }
        });
        findViewById(R.id.share_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manikin.weight == 0) {
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARING_IMPOSSIBLE_TITLE), getString(R.string.SHARING_IMPOSSIBLE_BODY), getString(R.string.OK));
                } else {
                    // Each of the four link channels records its shareType and opens the
                    // expiration screen. Only a RESULT_OK from that screen continues into share().
                    Intent intent = new Intent(BodyShareActivity.this, BodyShareExpirationActivity.class);
                    shareType = "email";
                    startActivityForResult(intent, EXPIRATION_REQUEST);
                }
            }
        });
        findViewById(R.id.share_fbook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manikin.weight == 0) {
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARING_IMPOSSIBLE_TITLE), getString(R.string.SHARING_IMPOSSIBLE_BODY), getString(R.string.OK));
                } else {
                    Intent intent = new Intent(BodyShareActivity.this, BodyShareExpirationActivity.class);
                    shareType = "facebook";
                    startActivityForResult(intent, EXPIRATION_REQUEST);
                }
            }
        });
        findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manikin.weight == 0) {
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARING_IMPOSSIBLE_TITLE), getString(R.string.SHARING_IMPOSSIBLE_BODY), getString(R.string.OK));
                } else {
                    Intent intent = new Intent(BodyShareActivity.this, BodyShareExpirationActivity.class);
                    shareType = "twitter";
                    startActivityForResult(intent, EXPIRATION_REQUEST);
                }
            }
        });
        findViewById(R.id.share_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manikin.weight == 0) {
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARING_IMPOSSIBLE_TITLE), getString(R.string.SHARING_IMPOSSIBLE_BODY), getString(R.string.OK));
                } else {
                    Intent intent = new Intent(BodyShareActivity.this, BodyShareExpirationActivity.class);
                    shareType = "message";
                    startActivityForResult(intent, EXPIRATION_REQUEST);
                }
            }
        });
        findViewById(R.id.share_printer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manikin.weight == 0) {
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARING_IMPOSSIBLE_TITLE), getString(R.string.SHARING_IMPOSSIBLE_BODY), getString(R.string.OK));
                } else {
                    // The printer button calls sharePrinter when the weight is non-zero.
                    sharePrinter();
                }
            }
        });
        findViewById(R.id.share_terre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manikin.weight == 0) {
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARING_IMPOSSIBLE_TITLE), getString(R.string.SHARING_IMPOSSIBLE_BODY), getString(R.string.OK));
                } else {
                    // The wall share opens BodyWallActivity for SHAREWW_REQUEST, and a RESULT_OK
                    // from it shows the wall-success alert.
                    shareTerra();
                }
            }
        });
    }

    /**
     * Requests a share link for the manikin and dispatches it to the channel named by shareType.
     * It may be entered twice: once from the expiration result, and again from
     * onRequestPermissionsResult after storage permission is granted.
     */
    private void share() {

        // Email with neither 3D body nor measurements would carry no content, so a warning is
        // shown and nothing is requested.
        if (shareType.equalsIgnoreCase("email") && !isMeasurement && !is3DBody) {
            BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.MAIL_NO_CONTENT_WARNING), null, getString(R.string.OK));
            return;
        }

        // Without write-storage permission the method only prompts and returns. The share resumes
        // in onRequestPermissionsResult, and only if the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST);

        } else {

            ZenvadorAPI service;
            try {
                // If the API client cannot be created, the method returns silently, before any HUD
                // is shown.
                service = Preferences.getClient().create(ZenvadorAPI.class);
            } catch (Exception e) {
                return;
            }

            // start loading
            startProgress("Loading...");
            // The request body is the same for every channel: the manikin id, resource type
            // "manikin", grant "email", and the current Expiration. Only the handling of the
            // response differs per channel.
            ShareRequest requestData = new ShareRequest();
            requestData.ManikinId = manikin.humId;
            requestData.ResourceType = "manikin";
            requestData.GrantBy = "email";
            requestData.Expiration = Expiration;
            Call<ResponseBody> shareLinkCall = service.getURLOfWebGLManikin(String.valueOf(NEManikinContainerActivity.user.userId), requestData, BaseActivity.getAuthHeader());

            shareLinkCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    stopProgress();
                    if (response.body() != null) {
                        // The link is taken from the NTWS-Openshare response header, not from the
                        // body. When the header is absent, nothing further happens and no alert is
                        // shown.
                        String shareUrl = response.headers().get("NTWS-Openshare");
                        if (shareUrl != null) {
                            // Comparisons ignore case, and a shareType matching none of the four
                            // names drops the link.
                            if (shareType.equalsIgnoreCase("email")) {
                                presentMailForManikinGLUrlPath(shareUrl);
                            } else if (shareType.equalsIgnoreCase("facebook")) {
                                shareFBook(shareUrl);
                            } else if (shareType.equalsIgnoreCase("twitter")) {
                                shareTwitter(shareUrl);
                            } else if (shareType.equalsIgnoreCase("message")) {
                                shareMessage(shareUrl);
                            }
                        }
                    } else {
                        // A null body, which Retrofit gives for non-2xx responses, and a transport
                        // failure both end in the same weblink-error alert.
                        BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.MAIL_WEBLINK_REQUEST_ERROR), getString(R.string.OK));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    stopProgress();
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.MAIL_WEBLINK_REQUEST_ERROR), getString(R.string.OK));
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result re-enters share(). A denial or an empty result array leaves
        // the screen open with nothing sent.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            share();
        }
    }

    private void sharePrinter() {
    }


    /**
     * Passes the manikin on to the wall screen. The outcome is handled under SHAREWW_REQUEST in
     * onActivityResult.
     */
    private void shareTerra() {
        Intent intent = new Intent(this, BodyWallActivity.class);
        intent.putExtra(BodyShareActivity.MANIKIN, manikin);
        startActivityForResult(intent, SHAREWW_REQUEST);

    }

    /**
     * Builds a plain-text email body from optional sections and opens a chooser limited to mail
     * apps, then finishes this activity.
     */
    private void presentMailForManikinGLUrlPath(String shareUrl) {

        String text = "";

        text += this.getString(R.string.MAIL_INTRO) + "\n";
        text += "\n";

        if (is3DBody) {
            // Weblink of the user
            String emailText = this.getString(R.string.MAIL_WEBLINK_OF_USER);

            // The weblink string must split on %@ into at least three pieces. The first
            // placeholder becomes the user's first name, and the second is dropped so the URL can
            // follow on its own line. For example, "Hi %@ link %@:" becomes "Hi Ann link :".
            String[] tabText = emailText.split("%@");

            text += tabText[0] + NEManikinContainerActivity.user.firstName + tabText[1] + tabText[2] + "\n" + shareUrl + "\n\n";

        }

        if (isMeasurement) {
            // Collects the application's default dimensions, other than "lfoot", read from the
            // container user's current manikin rather than from the intent manikin.
            ArrayList<NEDimension> dims = new ArrayList<NEDimension>();
            Map<String, String> codeToKeyMap = NEDimension.codeToKeyMap();
            Map<String, String> keyToNameMap = NEDimension.keyToNameMap(BodyShareActivity.this);
            ArrayList<NEDimension> appDimensions = BodyMetricsActivity.applicationDefaultDimensions();
            CPPHuman human = NEManikinContainerActivity.user.currentManikin.human;
            int i = 0;
            for (NEDimension appDim : appDimensions) {
                if (!appDim.code.equalsIgnoreCase("lfoot")) {
                    NEDimension dim = human.getDimensionByCode(appDim.code);
                    // The display name is resolved in two steps, from code to key and from key to
                    // localised name. Positions are taken from i, which advances only for included
                    // dimensions, so they run 0..n-1 with no gaps.
                    dim.name = keyToNameMap.get(codeToKeyMap.get(appDim.code));
                    dim.isFavourite = NEDimension.defaultFavouriteCodesList().contains(appDim.code);
                    dim.applicationDimension = true;
                    dim.position = i++;
                    dim.defaultViewAngle = appDim.defaultViewAngle;
                    dims.add(dim);
                }
            }

            // User dimensions
            text += this.getString(R.string.MAIL_USER_DIMENSIONS).replace("%@", NEManikinContainerActivity.user.firstName) + "\n" + "\n";

            for (NEDimension dim : dims) {
                // This is a substring test against one fixed list, so a name such as "Calf" or
                // "Knee" is left out. An empty name is also left out, because every string
                // contains "".
                if (!"Ankle, Calf, Knee, Elbow, Wrist, Front Rise".toLowerCase().contains(dim.name.toLowerCase())) {
                    text += dim.name + " = " + dim.dimensionValueDescription(BaseActivity.preferences) + "\n";
                }
            }
            text += "\n";
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("*/*");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.MAIL_SUBJECT_SHARE3D));
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(createEmailOnlyChooserIntent(emailIntent, "Send via email", BodyShareActivity.this, ""));
        finish();

    }

    /**
     * Makes a chooser that offers only apps able to handle a mailto: URI, each receiving a
     * package-targeted copy of source. For example, with three mail apps A, B and C, the chooser's
     * main intent targets A and EXTRA_INITIAL_INTENTS holds B and C.
     */
    public static Intent createEmailOnlyChooserIntent(Intent source,
                                                      CharSequence chooserTitle, Context context, String sendTo) {
        Stack<Intent> intents = new Stack<Intent>();
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", sendTo, null));
        List<ResolveInfo> activities = context.getPackageManager()
                .queryIntentActivities(i, 0);

        // One copy of the source intent is made per resolved activity. Two activities from the
        // same package therefore give two identical targets.
        for (ResolveInfo ri : activities) {
            Intent target = new Intent(source);
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }

        if (!intents.isEmpty()) {
            // Stack extends Vector, so remove(0) takes the first-added entry, not the top of the
            // stack.
            Intent chooserIntent = Intent.createChooser(intents.remove(0),
                    chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intents.toArray(new Parcelable[intents.size()]));

            return chooserIntent;
        } else {
            // When no mail app resolves, the chooser falls back to the unrestricted source intent.
            return Intent.createChooser(source, chooserTitle);
        }
    }

    public Locale getCurrentLocale() {
        // From Android N the configuration holds a locale list and the first entry is used. Older
        // versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return getResources().getConfiguration().locale;
        }
    }

    private void shareFBook(String shareUrl) {
        // When the share dialog cannot show link content, nothing happens and no fallback is
        // offered.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(this);
            // A new CallbackManager is created here, and all three callbacks are empty, so the
            // share outcome is not acted on.
            shareDialog.registerCallback(
                    CallbackManager.Factory.create(),
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException error) {
                        }
                    }
            );
            String shareText = getString(R.string.FACEBOOK_SHARING);
            // %@ is removed from the quote because the link goes in the content URL.
            shareText = shareText.replace("%@", "");
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setQuote(shareText)
                    .setContentUrl(Uri.parse(shareUrl))
                    .build();
            // FEED mode asks the Facebook dialog to use its feed form.
            shareDialog.show(linkContent, ShareDialog.Mode.FEED);
        }
    }

    /**
     * Opens the Twitter composer with the Twitter text, with its %@ removed, plus the share URL
     * and the launcher icon as the image.
     */
    private void shareTwitter(String shareUrl) {

        String shareText = getString(R.string.TWITTER_SHARING);
        shareText = shareText.replace("%@", "");
        TweetComposer.Builder builder = null;
        try {
            builder = new TweetComposer.Builder(this)
                    .text(shareText)
                    .url(new URL(shareUrl))
                .image(getUriToResource(this, R.mipmap.ic_launcher));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // builder stays null when the URL is malformed.
        builder.show();
    }

    public static final Uri getUriToResource(@NonNull Context context,
                                             @AnyRes int resId)
            throws Resources.NotFoundException {
        /** Return a Resources instance for your application's package. */
        Resources res = context.getResources();
        Uri resUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + res.getResourcePackageName(resId)
                + '/' + res.getResourceTypeName(resId)
                + '/' + res.getResourceEntryName(resId));
        return resUri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The wall and scan results show success alerts only on RESULT_OK. The expiration result
        // either continues the share or closes the screen, and any store result just closes it.
        if (requestCode == SHAREWW_REQUEST) {
            if (resultCode == RESULT_OK) {
                BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARE_SUCCESS), getString(R.string.SHARE_TOWALL_SUCCESS), getString(R.string.OK));
            }
        } else if (requestCode == EXPIRATION_REQUEST) {
            if (resultCode == RESULT_OK) {
                share();
            } else {
                finish();
            }
        } else if (requestCode == STORE_REQUEST) {
            finish();
        } else if (requestCode == SHARE_SCAN_REQUEST) {
            if (resultCode == RESULT_OK) {
                // businessName here is the value stored by the getSharingInfo call that led to the
                // scan screen.
                BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.SHARE_SUCCESS), getString(R.string.ANDROID_ALERT_TITLE_LINKED_USER) + businessName, getString(R.string.OK));
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * The strMessage argument is not passed to the HUD. Any existing HUD is dismissed first, so
     * only one is referenced at a time.
     */
    public void startProgress(String strMessage) {
        try {
            stopProgress();
            // The HUD's cancel listener is empty, so cancelling only hides the HUD and does not
            // stop the running request.
            pg = ProgressHUD.show(this, null, true, false, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface a) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call repeatedly, and several paths do so. Exceptions from dismiss are swallowed, and
     * pg is not cleared afterwards.
     */
    public void stopProgress() {
        try {
            if (pg != null)
                pg.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the Twitter text by SMS, with %@ replaced by the URL, through an smsto: intent
     * carrying the sms_body extra.
     */
    private void shareMessage(String shareUrl) {
        Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        String shareText = getString(R.string.TWITTER_SHARING);
        shareText = shareText.replace("%@", shareUrl);
        intent.putExtra("sms_body", shareText);
        startActivity(intent);
    }


    /**
     * Shows a non-cancelable dialog of four PIN fields that auto-advance as they are filled and
     * step back on delete. The submit button is enabled only when the combined text is four
     * characters, and submitting dismisses the dialog and starts getSharingInfo.
     */
    private void showDialogStore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_pin, null);
        builder.setView(dialogLayout);
        final Button buttonSubmit = (Button) dialogLayout.findViewById(R.id.button_share);
        final EditText editTextPin1 = (EditText) dialogLayout.findViewById(R.id.pin_value_1);
        final EditText editTextPin2 = (EditText) dialogLayout.findViewById(R.id.pin_value_2);
        final EditText editTextPin3 = (EditText) dialogLayout.findViewById(R.id.pin_value_3);
        final EditText editTextPin4 = (EditText) dialogLayout.findViewById(R.id.pin_value_4);
        final View tvClose = dialogLayout.findViewById(R.id.textViewClose);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeCodeDialog.dismiss();
            }
        });
        editTextPin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The error on a field is cleared just before its text changes, so a retyped digit
                // removes the previous error.
                editTextPin1.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A filled field moves focus forward. An emptied field clears every later field.
                // Clearing pin2 also fires pin2's own watcher, so the reset cascades.
                if (editable.length() > 0) {
                    editTextPin2.requestFocus();
                } else {
                    if (editTextPin2.getText().length() > 0) {
                        editTextPin2.setText("");
                    }
                    if (editTextPin3.getText().length() > 0) {
                        editTextPin3.setText("");
                    }
                    if (editTextPin4.getText().length() > 0) {
                        editTextPin4.setText("");
                    }
                }
                updateSubmitButton(editTextPin1, editTextPin2, editTextPin3, editTextPin4, buttonSubmit);
            }
        });
        editTextPin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                editTextPin2.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    editTextPin3.requestFocus();
                } else {
                    if (editTextPin3.getText().length() > 0) {
                        editTextPin3.setText("");
                    }
                    if (editTextPin4.getText().length() > 0) {
                        editTextPin4.setText("");
                    }
                }
                updateSubmitButton(editTextPin1, editTextPin2, editTextPin3, editTextPin4, buttonSubmit);
            }
        });
        editTextPin3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                editTextPin3.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    editTextPin4.requestFocus();
                } else {
                    if (editTextPin4.getText().length() > 0) {
                        editTextPin4.setText("");
                    }
                }
                updateSubmitButton(editTextPin1, editTextPin2, editTextPin3, editTextPin4, buttonSubmit);
            }
        });
        editTextPin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                editTextPin4.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitButton(editTextPin1, editTextPin2, editTextPin3, editTextPin4, buttonSubmit);
            }
        });
        updateSubmitButton(editTextPin1, editTextPin2, editTextPin3, editTextPin4, buttonSubmit);
        // Delete on an already empty field moves back: the previous field is cleared and takes
        // focus. Returning false lets the key event continue to the default handling.
        editTextPin4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int i, KeyEvent key) {
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (editTextPin4.length() == 0) {
                            editTextPin3.setText("");
                            editTextPin3.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        editTextPin3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int i, KeyEvent key) {
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (editTextPin3.length() == 0) {
                            editTextPin2.setText("");
                            editTextPin2.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        editTextPin2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int i, KeyEvent key) {
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    if (i == KeyEvent.KEYCODE_DEL) {
                        if (editTextPin2.length() == 0) {
                            // In this branch focus is moved before clearing, the reverse of the
                            // other two listeners. Either way, clearing pin1 cascades through its
                            // watcher to clear pin2 to pin4.
                            editTextPin1.requestFocus();
                            editTextPin1.setText("");
                        }
                    }
                }
                return false;
            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = editTextPin1.getText().toString() + editTextPin2.getText().toString() +
                        editTextPin3.getText().toString() + editTextPin4.getText().toString();
                // Only a total length of exactly 4 proceeds. Otherwise the error goes on the first
                // empty field: the empty-code message when nothing is entered, and the wrong-code
                // message when something is.
                if (code.length() == 4) {
                    storeCodeDialog.dismiss();
                    getSharingInfo(code);
                } else {
                    String errorText = getString(R.string.ANDROID_ONLINE_SHARE_EMPTY_CODE);
                    if (code.length() > 0) {
                        errorText = getString(R.string.ANDROID_ONLINE_SHARE_WRONG_CODE);
                    }
                    if (editTextPin1.getText().toString().length() == 0) {
                        editTextPin1.setError(errorText);
                    } else if (editTextPin2.getText().toString().length() == 0) {
                        editTextPin2.setError(errorText);
                    } else if (editTextPin3.getText().toString().length() == 0) {
                        editTextPin3.setError(errorText);
                    } else if (editTextPin4.getText().toString().length() == 0) {
                        editTextPin4.setError(errorText);
                    }
                }
            }
        });
        // The listeners above read storeCodeDialog when clicked, so it must be assigned before
        // show(). The dialog is not cancelable, so only the close view or a valid submit dismisses
        // it.
        storeCodeDialog = builder.create();
        storeCodeDialog.setCancelable(false);
        storeCodeDialog.show();
    }

    /**
     * Joins the four fields and enables the button, with the theme colour, only at length 4. For
     * example, "1"+"2"+"3"+"" gives length 3, so the button is disabled and grey.
     */
    private void updateSubmitButton(EditText editTextPin1, EditText editTextPin2, EditText editTextPin3, EditText editTextPin4, Button buttonSubmit) {
        String code = editTextPin1.getText().toString() + editTextPin2.getText().toString() + editTextPin3.getText().toString() + editTextPin4.getText().toString();

        if (code.length() == 4) {
            buttonSubmit.setEnabled(true);
            buttonSubmit.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
        } else {
            buttonSubmit.setEnabled(false);
            buttonSubmit.setBackgroundColor(Color.parseColor("#888888"));
        }
    }

    /**
     * Resolves a four-character store code through the server and branches on the reply. A 409
     * response, a literal "null" body, the special UserId values and unsupported scan types or
     * actions each end in an alert that finishes this activity. Action "M" continues to
     * getManikinList, and "S" continues to shareScan.
     */
    private void getSharingInfo(final String code) {
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        startProgress("");
        Call<ResponseBody> shareInfoCall = service.getShareInfo(String.valueOf(NEManikinContainerActivity.user.userId), code, BaseActivity.getAuthHeader());
        shareInfoCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Status 409 shows the wrong-gender message with XXXX replaced by the opposite of
                // the user's gender. For example, a male user sees "female".
                if (response.code() == 409) {
                    stopProgress();
                    String gender = (NEManikinContainerActivity.user.gender == NEManikin.Gender.GenderMale) ? "female" : "male";
                    BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS),
                            getString(R.string.ANDROID_ONLINE_SHARE_WRONG_GENDER).replace("XXXX", gender),
                            getString(R.string.OK), new BaseActivity.AlertCallback() {
                                @Override
                                public void onCompleted() {
                                    finish();
                                }
                            });
                    return;
                } else if (response.body() != null) {
                    try {
                        String jsonResult = response.body().string();
                        // A body whose text is exactly "null", in any letter case, is reported as
                        // an invalid code before any JSON parsing happens.
                        if (jsonResult.equalsIgnoreCase("null")) {
                            stopProgress();
                            BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.ANDROID_ONLINE_SHARE_INVALID_CODE),
                                    getString(R.string.OK), new BaseActivity.AlertCallback() {
                                        @Override
                                        public void onCompleted() {
                                            finish();
                                        }
                                    });
                            return;
                        }
                        JSONObject object = new JSONObject(jsonResult);
                        // getInt throws when UserId is missing, which sends the flow to the
                        // connection-error alert in the catch below.
                        int userId = object.getInt("UserId");
                        businessName = object.optString("BusinessName", null);
                        // A missing ScanType or Action is read as empty, which is not supported.
                        String scanType = object.optString("ScanType", "");
                        String action = object.optString("Action", "");
                        boolean newScanRequest = object.optBoolean("NewScanRequest", false);
                        // The special values are checked in this order: -2 gives the unknown-code
                        // alert, 0 the expired-code alert, and -1 the used-code alert. The last
                        // two append businessName.
                        if (userId == -2) {
                            stopProgress();
                            BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.ANDROID_ONLINE_SHARE_UNKNOWN_CODE),
                                    getString(R.string.OK), new BaseActivity.AlertCallback() {
                                        @Override
                                        public void onCompleted() {
                                            finish();
                                        }
                                    });
                        } else if (userId == 0) {
                            stopProgress();
                            BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.ANDROID_ONLINE_SHARE_EXPIRED_CODE) + " " + businessName,
                                    getString(R.string.OK), new BaseActivity.AlertCallback() {
                                        @Override
                                        public void onCompleted() {
                                            finish();
                                        }
                                    });
                        } else if (userId == -1) {
                            stopProgress();
                            BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.ANDROID_ONLINE_SHARE_USED_CODE) + " " + businessName,
                                    getString(R.string.OK), new BaseActivity.AlertCallback() {
                                        @Override
                                        public void onCompleted() {
                                            finish();
                                        }
                                    });
                        } else if (!scanType.equalsIgnoreCase("O") && !scanType.equalsIgnoreCase("T") && !scanType.equalsIgnoreCase("H")) {
                            stopProgress();
                            BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.ANDROID_ONLINE_SHARE_NOT_SUPPORTED_CODE),
                                    getString(R.string.OK), new BaseActivity.AlertCallback() {
                                        @Override
                                        public void onCompleted() {
                                            finish();
                                        }
                                    });
                        } else if (action.equalsIgnoreCase("M") && (scanType.equalsIgnoreCase("T") || scanType.equalsIgnoreCase("H"))) {
                            stopProgress();
                            BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.ANDROID_ONLINE_SHARE_NOT_SUPPORTED_CODE),
                                    getString(R.string.OK), new BaseActivity.AlertCallback() {
                                        @Override
                                        public void onCompleted() {
                                            finish();
                                        }
                                    });
                        } else {
                            if (action.equalsIgnoreCase("M")) {
                                // progress stays visible until the manikin list request completes
                                getManikinList(userId);
                                return;
                            } else if (action.equalsIgnoreCase("S")) {
                                // Before shareScan reads them, the scan type is stored in
                                // preferences: O sets the one-position flag and H sets the
                                // front-only flag.
                                BaseActivity.preferences.setIsOnePos(scanType.equalsIgnoreCase("O"));
                                BaseActivity.preferences.setIsOnlyFront(scanType.equalsIgnoreCase("H"));
                                stopProgress();
                                shareScan(code, businessName, newScanRequest);
                                return;
                            } else {
                                stopProgress();
                                BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.ANDROID_ONLINE_SHARE_NOT_SUPPORTED_CODE),
                                        getString(R.string.OK), new BaseActivity.AlertCallback() {
                                            @Override
                                            public void onCompleted() {
                                                finish();
                                            }
                                        });
                            }
                        }
                    } catch (JSONException | IOException e) {
                        BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS),
                                getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK), new BaseActivity.AlertCallback() {
                                    @Override
                                    public void onCompleted() {
                                        finish();
                                    }
                                });
                    }
                } else {
                    try {
                        BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS),
                                getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK), new BaseActivity.AlertCallback() {
                                    @Override
                                    public void onCompleted() {
                                        finish();
                                    }
                                });
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                // Every path that did not return above ends here. Branches that already stopped
                // the HUD call it again, which only dismisses pg a second time.
                stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.TXT_OUPS), getString(R.string.WS_CHECK_CONNECTION), getString(R.string.OK));
                stopProgress();
            }
        });
    }

    /**
     * Either opens the information screen, when the scan files from an earlier capture are all
     * present, or stores the scan-sharing parameters and sends the user back to the main pager's
     * menu.
     */
    private void shareScan(String code, String businessName, boolean newScanRequest) {
        File mydir;
        // Dev mode reads photos from a separate path, so the file check looks in whichever folder
        // is active.
        if (BaseActivity.preferences.devMode())
            mydir = new File(BaseActivity.preferences.getPhotoDevPath());
        else
            mydir = new File(BaseActivity.preferences.getPhotoPath());
        // Show the information screen only when all expected scan files are already present
        boolean showInfo = false;
        // Files are counted only when no new scan was requested and the folder holds more than two
        // entries. The starting count is 3 for one-position, 4 otherwise, and 2 for front-only.
        if (!newScanRequest && mydir.exists() && mydir.listFiles() != null && mydir.listFiles().length > 2) {
            int missingFiles = BaseActivity.preferences.isOnePos() ? 3 : 4;
            if (BaseActivity.preferences.isOnlyFront()) {
                missingFiles = 2;
            }
            // Each of the four known names present lowers the count by one, whatever the mode. For
            // example, one-position with userPic_0.png, background.png and photoSequenceData.json
            // gives 3-3=0, so the info screen is shown.
            for (File f : mydir.listFiles()) {
                String name = f.getName();
                if (name.equalsIgnoreCase("userPic_0.png") || name.equalsIgnoreCase("userPic_1.png")
                        || name.equalsIgnoreCase("background.png")
                        || name.equalsIgnoreCase("photoSequenceData.json")) {
                    missingFiles--;
                }
            }
            showInfo = missingFiles <= 0;
        }
        if (showInfo) {
            Intent intent = new Intent(this, BodyInformationActivity.class);
            intent.putExtra("code", code);
            intent.putExtra("business_name", businessName);
            startActivityForResult(intent, SHARE_SCAN_REQUEST);
        } else {
            try {
                // The parameters are stored as "code|businessName|newScanRequest", and any
                // online-sharing parameters are cleared, so only one pending share type remains.
                BaseActivity.preferences.setScanSharingParams(code + "|" + businessName + "|" + newScanRequest);
                BaseActivity.preferences.setOnlineSharingParams(null);
                // Re-setting the same adapter rebuilds the pager pages. The first page's menu view
                // is then clicked programmatically. Any exception, such as a missing pager or
                // child, skips the finish() call.
                NEManikinContainerActivity.pager.setAdapter(NEManikinContainerActivity.pager.getAdapter());
                NEManikinContainerActivity.pager.getChildAt(0).findViewById(R.id.textViewMenu).callOnClick();
                finish();
            } catch (Exception exc) {

            }
        }
    }

    /**
     * Loads the logged-in user's manikins and either opens the online store screen with them or,
     * when there are none, stores the online-sharing parameters and returns to the main menu. The
     * userId argument is the code owner from the share info, not the id used in the request.
     */
    private void getManikinList(final int userId) {
        final List<NEManikin> manikins = new ArrayList<>();
        ZenvadorAPI service;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        Call<ResponseBody> getManikinsTask = service.getManikinList(String.valueOf(NEManikinContainerActivity.user.userId), BaseActivity.getAuthHeader());
        getManikinsTask.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);
                            NEManikin manikin = new NEManikin();
                            // The id comes from "Id" when that key is present, otherwise from
                            // "HumId". Missing optional fields keep the NEManikin defaults.
                            if (json_data.has("Id")) {
                                manikin.humId = json_data.getInt("Id");
                            } else if (json_data.has("HumId")) {
                                manikin.humId = json_data.getInt("HumId");
                            }
                            if (json_data.has("Name")) {
                                manikin.name = json_data.getString("Name");
                            }
                            if (json_data.has("Created")) {
                                manikin.creationDate = json_data.getString("Created");
                            }
                            if (json_data.has("Height")) {
                                // Height and weight are divided by 1000. For example, a Height of
                                // 1750 gives 1.75.
                                manikin.height = (float) (json_data.getDouble("Height") / 1000d);
                            }
                            if (json_data.has("Weight")) {
                                manikin.weight = (float) (json_data.getDouble("Weight") / 1000d);
                            }
                            manikin.userId = NEManikinContainerActivity.user.userId;
                            manikins.add(manikin);
                        }
                        // The parsed list is reversed, so the last JSON entry comes first in what
                        // the store screen receives.
                        Collections.reverse(manikins);
                        if (manikins.size() == 0){
                            stopProgress();
                            // With no manikins, the parameters are stored as
                            // "userId|businessName", scan parameters are cleared, and one-position
                            // capture is forced. The pager is then refreshed as in shareScan.
                            BaseActivity.preferences.setOnlineSharingParams(userId + "|" + businessName);
                            BaseActivity.preferences.setScanSharingParams(null);
                            BaseActivity.preferences.setIsOnePos(true);
                            BaseActivity.preferences.setIsOnlyFront(false);
                            finish();
                            try {
                                NEManikinContainerActivity.pager.setAdapter(NEManikinContainerActivity.pager.getAdapter());
                                NEManikinContainerActivity.pager.getChildAt(0).findViewById(R.id.textViewMenu).callOnClick();
                            } catch (Exception exc) {

                            }
                            return;
                        }
                        // The store screen receives the list, the code owner's id and
                        // businessName. Any result under STORE_REQUEST finishes this activity.
                        Intent intent = new Intent(BodyShareActivity.this, OnlineStoreActivity.class);
                        intent.putExtra("manikin_list", (Serializable) manikins);
                        intent.putExtra("user_id", userId);
                        intent.putExtra("business_name", businessName);
                        startActivityForResult(intent, STORE_REQUEST);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_MANIKINS_LIST_ERROR), getString(R.string.OK));
                    } catch (IOException e) {
                        e.printStackTrace();
                        BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_MANIKINS_LIST_ERROR), getString(R.string.OK));
                    }
                }
                // Reached after the store launch, after a parse error alert, and when the body is
                // null. In the null-body case, only the HUD is hidden and no alert is shown.
                stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                BaseActivity.showAlert(BodyShareActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_MANIKINS_LIST_ERROR), getString(R.string.OK));
                stopProgress();
            }
        });
    }
}
