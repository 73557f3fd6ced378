/*
 * Lets the user pick one of three body modes and then share a scan with the business named in the
 * launch extras. share asks the API for an upload address, which comes back in the Location
 * header. sendScan then works on a worker thread: it rewrites the saved photo sequence JSON with
 * temporary counts, zips it with the photos, restores the JSON and PUTs the zip to that address.
 * After a 2xx upload, confirmPhotoSequenceSend notifies the API, stores the chosen mode and shows
 * a success alert. The progress indicator started in share stays up until a success or error alert
 * path stops it.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvador.camera.camera2.PhotoSequence;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.FileUtils;
import com.zenvador.zenvador.utils.Preferences;
import com.zenvador.photosequence.FontManager;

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

public class BodyInformation2Activity extends BaseActivity {

    /**
     * Keys for the launch Intent extras read in onCreate; WEIGHT and HEIGHT are floats, BREAST an
     * int.
     */
    public static final String
            BUSINESS_NAME = "business_name",
            CODE = "code",
            WEIGHT = "weight",
            HEIGHT = "height",
            BREAST = "breast";

    /**
     * businessName stays "Unknown" only when the Intent has no extras bundle; with a bundle it
     * takes whatever BUSINESS_NAME holds.
     */
    private String businessName = "Unknown", code;
    private Button btn_share, btn_agree;
    private float weight, height;
    /**
     * selectedMode is 1, 2 or 3 and is sent as the "bs" value in share; it starts at 2.
     */
    private int breast, selectedMode = 2;
    private TextView tv_label;
    private ImageView
            mode_1,
            mode_2,
            mode_3;

    private TextView
            mode_1_label,
            mode_2_label,
            mode_3_label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_information2);

        setupViews();

        // Missing numeric extras default to 0 and are then sent as 0 in the scan parameters.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            businessName = b.getString(BUSINESS_NAME);
            code = b.getString(CODE);

            weight = b.getFloat(WEIGHT, 0);
            height = b.getFloat(HEIGHT, 0);
            breast = b.getInt(BREAST, 0);
        }

        tv_label = (TextView) findViewById(R.id.tv_label);
        // Puts the business name in place of the "XXXX" token in the label's layout text.
        tv_label.setText(tv_label.getText().toString().replace("XXXX", businessName));

        // Highlights the default mode, 2, before any tap; setupViews must run first because
        // colorizeMode uses the mode views it fills in.
        colorizeMode(selectedMode);

        // Back just closes the screen without setting a result.
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_share = (Button) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        btn_agree = (Button) findViewById(R.id.btn_agree);
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing enables the share button and gives it the button color; share can only
                // be started from that button.
                btn_share.setEnabled(true);
                btn_share.setBackgroundColor(getResources().getColor(R.color.colorButtonBG));
            }
        });
    }

    /**
     * Sets the title font, wires the mode images and labels, and swaps in the male mode pictures
     * when the stored user is male.
     */
    private void setupViews() {
        TextView tv = findViewById(R.id.textViewTitle);
        Typeface face = FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont();
        tv.setTypeface(face);

        mode_1 = findViewById(R.id.mode_1);
        mode_2 = findViewById(R.id.mode_2);
        mode_3 = findViewById(R.id.mode_3);

        // Each image and its label select the same mode, so a tap on either highlights the same
        // choice.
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

        mode_1_label = findViewById(R.id.mode_1_label);
        mode_2_label = findViewById(R.id.mode_2_label);
        mode_3_label = findViewById(R.id.mode_3_label);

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

        // Set mode pictures
        NEManikin.Gender gender = preferences.getUser().gender;
        // Only a male user changes the pictures and the third label; any other gender keeps the
        // layout's defaults.
        if (gender == NEManikin.Gender.GenderMale){
            mode_1.setImageResource(R.drawable.flatter_m);
            mode_2.setImageResource(R.drawable.average_m);
            mode_3.setImageResource(R.drawable.rounder_m);
            mode_3_label.setText(R.string.ANDROID_ROUNDER);
        }
    }

    /**
     * Records the mode and redraws the selection: all three are first reset to no background and
     * grey text, so exactly one stays highlighted afterwards.
     */
    private void colorizeMode(int mode) {
        selectedMode = mode;

        mode_1.setBackground(null);
        mode_2.setBackground(null);
        mode_3.setBackground(null);

        mode_1_label.setTextColor(Color.parseColor("#888888"));
        mode_2_label.setTextColor(Color.parseColor("#888888"));
        mode_3_label.setTextColor(Color.parseColor("#888888"));

        // Any value other than 1 or 2 falls into the last branch and highlights mode 3.
        if (mode == 1){
            mode_1.setBackground(getDrawable(R.drawable.button_toggle_oval));
            mode_1_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
        } else if (mode == 2) {
            mode_2_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
            mode_2.setBackground(getDrawable(R.drawable.button_toggle_oval));
        } else {
            mode_3_label.setTextColor(getResources().getColor(R.color.colorButtonBG));
            mode_3.setBackground(getDrawable(R.drawable.button_toggle_oval));
        }
    }

    private void share() {
        // Height and weight are multiplied by 1000 and truncated to int. For example, mode 2,
        // breast 3, height 1.755 and weight 70.5 give "bs=2;bust=3;height=1755;weight=70500".
        final String scanParams = "bs=" + selectedMode + ";bust=" + breast + ";height=" + (int) (height * 1000) + ";weight=" + (int) (weight * 1000);

        ZenvadorAPI api;
        // If the client cannot be built, share returns before any progress is shown and without an
        // alert.
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        startProgress("");

        // photoMode is "2" when only a front picture was taken, otherwise "1".
        String photoMode = "1";
        if(preferences.isOnlyFront())
            photoMode = "2";

        // Requests the share upload target for this user and code; the photo mode and scan
        // parameters go with it.
        api.getURLShareScan(String.valueOf(preferences.getUser().userId), code, photoMode, scanParams, getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit gives a null body for non-2xx responses, so this branch is reached only
                // on success; the upload still needs the Location header to know where to PUT.
                if(response.body() != null) {
                    String postURL = response.headers().get("Location");
                    if (postURL != null) {
                        sendScan(postURL);
                    } else {
                        stopProgress();
                        showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                    }
                } else {
                    stopProgress();
                    showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();
                showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
            }
        });
    }

    /**
     * Builds and uploads the export archive. All file work runs on a new thread, and every UI
     * change goes back through runOnUiThread.
     */
    private void sendScan(final String postURL){
        // A one-element array lets the anonymous runnables replace the File they share.
        final File fic[] = new File[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The folder comes from the dev path in dev mode, otherwise from the normal photo
                // path.
                if(preferences.devMode())
                    fic[0] = new File(preferences.getPhotoDevPath());
                else
                    fic[0] = new File(preferences.getPhotoPath());

                final String path = fic[0].getAbsolutePath();
                final String name = path + "/export.csf";
                fic[0] = new File(name);
                // Removes any archive left from an earlier attempt so zipping starts from scratch.
                if(fic[0].exists()) fic[0].delete();

                // readFromFile always reads from the normal photo path, even when path above came
                // from the dev path.
                String ficTemp = readFromFile();

                final Gson gson = new Gson();
                final PhotoSequence tempPhotoSequence = gson.fromJson(ficTemp, PhotoSequence.class);
                // A missing or unreadable file gives "", which parses to null: the share ends with
                // the sending error.
                if (tempPhotoSequence == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                        }
                    });
                    return;
                }
                // Keeps the original count so the JSON can be restored after zipping.
                final int userPicCount = tempPhotoSequence.userPicCount;
                // The archived copy claims one user picture and an imageCount of 0 for front-only
                // or 1 otherwise, matching the files zipped below.
                tempPhotoSequence.userPicCount = 1;

                if(preferences.isOnlyFront())
                    tempPhotoSequence.imageCount = 0;
                else
                    tempPhotoSequence.imageCount = 1;

                try {
                    // Overwrites the JSON in place with the temporary counts; an IOException is
                    // only logged, and zipping goes ahead with whatever file exists.
                    FileWriter writer = new FileWriter(path+"/photoSequenceData.json");
                    writer.write(gson.toJson(tempPhotoSequence));

                    writer.flush();
                    writer.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Everything after this runs in the completion callback of FileUtils.anonimizer,
                // which is given the first user picture and the JSON.
                FileUtils.anonimizer(path+"/userPic_0.png", path + "/photoSequenceData.json", new FileUtils.OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        boolean isZipped = false;
                        if(preferences.isOnlyFront()) {
                            // Front-only archives hold the picture and JSON; otherwise
                            // background.png is added. Both are written to export.csf.
                            isZipped = FileUtils.zipFiles(new String[]{path + "/userPic_0.png", path + "/photoSequenceData.json"}, name);
                        } else {
                            isZipped = FileUtils.zipFiles(new String[]{path + "/userPic_0.png", path + "/background.png", path + "/photoSequenceData.json"}, name);
                        }

                        // The front-only flag is cleared here, whether or not the zip succeeded,
                        // so the next scan starts as a full one.
                        preferences.setIsOnlyFront(false);

                        try {
                            FileWriter writer = new FileWriter(path+"/photoSequenceData.json");
                            // Restores the original count into both fields. For example, an
                            // original userPicCount of 3 gives userPicCount 3 and imageCount 3,
                            // not the imageCount first read from the file.
                            tempPhotoSequence.userPicCount = userPicCount;
                            tempPhotoSequence.imageCount = userPicCount;
                            writer.write(gson.toJson(tempPhotoSequence));

                            writer.flush();
                            writer.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // A failed zip shows the sending error and removes any partial archive.
                        if(!isZipped){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopProgress();
                                    showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                                }
                            });
                            if(fic[0].exists()) fic[0].delete();
                        } else {

                            fic[0] = new File(name);
                            // The whole archive file is the raw PUT body, with the media type
                            // given here.
                            RequestBody photoSequence = RequestBody.create(MediaType.parse("image/jpeg"), fic[0]);

                            // Retrofit requires a base URL to build, but the @Url parameter
                            // replaces it with postURL for this call.
                            Call<Void> call = new Retrofit.Builder()
                                    .baseUrl("http://www.dummy.com/")
                                    .build()
                                    .create(UpdateImageInterface.class)
                                    .updateImage(postURL, photoSequence);

                            final File finalFic = fic[0];
                            call.enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {

                                    // Only a 2xx upload moves on to the confirm call; progress
                                    // stays up until that call finishes.
                                    if (response.code() >= 200 && response.code() <= 299) {
                                        confirmPhotoSequenceSend();
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopProgress();
                                                showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                                            }
                                        });
                                    }

                                    // The archive is deleted after any response, success or not,
                                    // and also on failure below.
                                    if (finalFic.exists()) finalFic.delete();
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopProgress();
                                            showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                                        }
                                    });

                                    if (finalFic.exists()) finalFic.delete();
                                }
                            });
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * A PUT to a full URL supplied per call, with the request body sent as given.
     */
    public interface UpdateImageInterface {
        @PUT
        Call<Void> updateImage(@Url String postURL, @Body RequestBody file);
    }

    /**
     * Tells the API the upload finished. On 2xx it ends the flow with the success alert; any other
     * outcome ends it with the sending error.
     */
    private void confirmPhotoSequenceSend(){
        ZenvadorAPI api;
        try {
            // A client build failure here happens after progress started, so it must stop progress
            // and alert on the UI thread.
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgress();
                    showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                }
            });
            return;
        }
        api.confirmShareScan(String.valueOf(preferences.getUser().userId), code, getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() >= 200 && response.code() <= 299) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            // RESULT_OK is set only after the confirm call succeeds; other ways of
                            // leaving this screen do not set it.
                            setResult(Activity.RESULT_OK);
                            // The mode confirmed as shared is saved in preferences.
                            preferences.setBS(selectedMode);

                            SpannableStringBuilder info = new SpannableStringBuilder();
                            StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
                            // The bold span starts right after the title and its trailing space.
                            // If that prefix has 12 characters, the business name is bold from
                            // index 12 to 12 plus its length.
                            String first = getString(R.string.ANDROID_ALERT_TITLE_SCAN_SHARING) + " ";

                            info.append(first);
                            int start = info.length();

                            info.append(businessName);
                            info.setSpan(bold, start, info.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            showAlert(BodyInformation2Activity.this,
                                      getString(R.string.SHARE_SUCCESS),
                                      SpannableString.valueOf(info),
                                      getString(R.string.OK), new AlertCallback() {
                                        @Override
                                        public void onCompleted() {
                                            // With no Action on the user, the screen just closes.
                                            // Otherwise the stored user, both sharing parameter
                                            // sets and NEManikinContainerActivity.user are cleared
                                            // first, and the one-pos flag is set to true.
                                            if (TextUtils.isEmpty(preferences.getUser().Action)) {
                                                finish();
                                            } else {
                                                // An action is set: clear the current user and sharing state.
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
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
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
                        showAlert(BodyInformation2Activity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                    }
                });
            }
        });
    }

    /**
     * Returns the JSON text from photoSequenceData.json in the normal photo folder.
     */
    private String readFromFile() {
        String ret = "";
        try {
            File file = new File(preferences.getPhotoPath());
            InputStream inputStream = new FileInputStream(file.getAbsolutePath() + "/photoSequenceData.json");

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            // Lines are joined without line breaks.
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        }
        catch (IOException e) {
        }
        // Any IOException, including a missing file, returns "".
        return ret;
    }
}
