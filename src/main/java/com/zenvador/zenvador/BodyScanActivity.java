/*
 * Runs the body-scan screen, where the user starts a camera scan or improves an earlier one; it
 * then uploads the captured archive to create a manikin on the server and downloads the body and
 * hair files for it. Setup happens in onCreate and onResume. Button clicks lead to CameraActivity
 * (request 111) or PhotoSequenceActivity (222), and onActivityResult sends the results on to
 * createManikin. createManikin either asks ConfirmBodyActivity (request 100) for a mode, which
 * createManikinAfterConfirm then sends, or starts polling in getManikinWithPath. When the body
 * file is ready, getManikinWithPath hands off to getHairWithPath, which stores the manikin as
 * current and closes the screen. State shared between the steps lives in preferences (user,
 * sharing params, BS value), in the static NEManikinContainerActivity.user, in the static retry
 * counter and in confirmManikin.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import okhttp3.ResponseBody;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BodyScanActivity extends BaseActivity {

    /**
     * Counts HCDNotComputed retries in getManikinWithPath. It is reset to zero before each first
     * poll. Being static, it is shared by every instance of this activity.
     */
    private static int cntOperations = 0;

    /**
     * Request code for ConfirmBodyActivity, handled in onActivityResult; the camera and
     * photo-sequence flows use the literal codes 111 and 222 instead.
     */
    private static final int REQUEST_CONFIRM_BODY = 100;
    /**
     * Set on the UI thread right after ConfirmBodyActivity is started; createManikinAfterConfirm
     * reads its userId and humId when that activity returns RESULT_OK.
     */
    private NEManikin confirmManikin; // store temporarily before connfirm body
    /**
     * Enabled in onResume only when enough earlier photo files exist, and hidden in onCreate while
     * the user has a pending Action.
     */
    private TextView btn_improve;

    /**
     * Taken from the third field of the scan sharing params in onCreate; while it is true,
     * onResume keeps the improve button disabled.
     */
    boolean newScanRequest = false;

    @Override
    public void onBackPressed() {
        // While the stored user has a non-empty Action, Back is swallowed, so the user stays on
        // this screen.
        if(TextUtils.isEmpty(preferences.getUser().Action)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static user must already be loaded; without it the screen closes before the layout
        // is inflated, and onResume makes the same check.
        if (NEManikinContainerActivity.user == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_scan);

        btn_improve = findViewById(R.id.btn_improve);

        // Only users with no pending Action get the menu link. It clears both sharing params and
        // resets the one-position flag to true and the only-front flag to false before closing,
        // the same reset done for a RESULT_FIRST_USER camera result.
        if(TextUtils.isEmpty(preferences.getUser().Action)) {
            findViewById(R.id.textViewMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preferences.setOnlineSharingParams(null);
                    preferences.setScanSharingParams(null);
                    preferences.setIsOnePos(true);
                    preferences.setIsOnlyFront(false);
                    finish();
                }
            });
        } else {
            // With an Action pending, the menu, the improve button and tv1 are hidden, leaving the
            // new-scan button as the way forward.
            findViewById(R.id.textViewMenu).setVisibility(View.INVISIBLE);
            btn_improve.setVisibility(View.INVISIBLE);
            findViewById(R.id.tv1).setVisibility(View.INVISIBLE);
        }

        ((TextView)findViewById(R.id.textViewTitle)).setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        findViewById(R.id.tv_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing until Preferences.yKeys is set; once it is set, the list
                // must hold at least six entries because index 5 is read.
                if(Preferences.yKeys == null) return;

                String video_key = Preferences.yKeys.get(5);

                Intent intent = new Intent(BodyScanActivity.this, VideoActivity.class);
                startActivity(intent);
            }
        });

        // startNewScan may first check the manikin count on the server before opening the camera.
        findViewById(R.id.btn_new_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewScan();
            }
        });

        // Opens the photo sequence directly; its result arrives as request 222 and feeds
        // createManikin.
        btn_improve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BodyScanActivity.this, PhotoSequenceActivity.class);
                startActivityForResult(intent, 222);
            }
        });

        // show notification message
        if (preferences.getScanSharingParams() != null) {
            // The params string is split on "|" into code, business name and an optional
            // force-new-scan flag; for example "C1|Shop|true" sets newScanRequest to true.
            String sharingParams = preferences.getScanSharingParams();
            StringTokenizer st = new StringTokenizer(sharingParams, "|");
            // skip code and business name
            st.nextToken();
            // The first two tokens must exist, because these calls sit outside the try. A missing
            // third token throws inside the try and leaves newScanRequest false.
            st.nextToken();
            try {
                newScanRequest = Boolean.parseBoolean(st.nextToken());
            }
            catch(Exception e){

            }
            if (newScanRequest) {
                showStartMessage(getString(R.string.ANDROID_BODY_SCAN_FORCE_START_MESSAGE_SHARING));
            } else {
                showStartMessage(getString(R.string.ANDROID_BODY_SCAN_START_MESSAGE_SHARING));
            }

        } else if (preferences.getOnlineSharingParams() != null) {

            // For online sharing the message depends on the photo directory (dev or normal path):
            // more than two entries, for example three files, selects the EXIST_FILES text.
            File photoDir = null;
            if (preferences.devMode()) {
                photoDir = new File(preferences.getPhotoDevPath());
            } else {
                photoDir = new File(preferences.getPhotoPath());
            }

            if (photoDir.exists() && photoDir.listFiles() != null && photoDir.listFiles().length > 2) {
                showStartMessage(getString(R.string.ANDROID_BODY_SCAN_START_MESSAGE_EXIST_FILES));
            } else {
                showStartMessage(getString(R.string.ANDROID_BODY_SCAN_START_MESSAGE_NOT_EXIST_FILES));
            }
        }
    }

    /**
     * Users without a business name, on any base URL other than the fixed one below, must have
     * fewer than ten manikins before the camera opens; for example, a list of 10 shows
     * MAX_MANIKIN_COUNT_ERROR. Everyone else goes straight to the camera with request 111.
     */
    private void startNewScan() {
        if(!Preferences.getBaseUrl().equals("https://api.scan-service.example/api/v1/") && TextUtils.isEmpty(preferences.getUser().businessName)) {

            ZenvadorAPI zenvadorAPI = null;
            try {
                zenvadorAPI = Preferences.getClient().create(ZenvadorAPI.class);
            } catch (Exception e) {
                // If the client cannot be built, the click ends silently, before any progress is
                // shown.
                return;
            }

            startProgress("");

            Call<ResponseBody> call = zenvadorAPI.getManikinList(String.valueOf(Preferences.getInstance(BodyScanActivity.this).getUser().userId), getAuthHeader());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // A response with no body, as Retrofit gives for non-2xx codes, only stops the
                    // progress and shows no alert.
                    if (response.body() != null) {
                        try {
                            String manikinList = response.body().string();

                            // The body must be a JSON array; a parse or read failure shows the
                            // count-check error instead of opening the camera.
                            if(new JSONArray(manikinList).length() < 10) {
                                Intent intent = new Intent(BodyScanActivity.this, CameraActivity.class);
                                startActivityForResult(intent, 111);
                            } else {
                                showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.MAX_MANIKIN_COUNT_ERROR), getString(R.string.OK));
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.CHECK_USER_MANIKINS_LIST_COUNT_ERROR), getString(R.string.OK));
                        }
                    }
                    stopProgress();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.CHECK_USER_MANIKINS_LIST_COUNT_ERROR), getString(R.string.OK));
                    stopProgress();
                }
            });

        } else {
            Intent intent = new Intent(BodyScanActivity.this, CameraActivity.class);
            startActivityForResult(intent, 111);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // BS is reset to 0 on every camera result, so a later createManikin sends bs=0 with
        // predict=1 unless BS is set again before it runs.
        if (requestCode == 111) {
            preferences.setBS(0);

            if (resultCode == Activity.RESULT_OK) {
                // A shared scan passes its code and business name to BodyInformationActivity. The
                // params are cleared so they are used only once; without shared params, the flow
                // continues to the photo sequence.
                if (preferences.getScanSharingParams() != null) {
                    Intent intent = new Intent(BodyScanActivity.this, BodyInformationActivity.class);

                    String sharingParams = preferences.getScanSharingParams();
                    StringTokenizer st = new StringTokenizer(sharingParams, "|");
                    String code = st.nextToken();
                    String businessName = st.nextToken();
                    intent.putExtra(BodyInformationActivity.CODE, code);
                    intent.putExtra(BodyInformationActivity.BUSINESS_NAME, businessName);
                    preferences.setScanSharingParams(null);

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(BodyScanActivity.this, PhotoSequenceActivity.class);
                    startActivityForResult(intent, 222);
                }
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                // RESULT_FIRST_USER from the camera resets the same state as the menu link and
                // closes this screen.
                preferences.setScanSharingParams(null);
                preferences.setOnlineSharingParams(null);
                preferences.setIsOnePos(true);
                preferences.setIsOnlyFront(false);
                finish();
            }
        } else if (requestCode == 222) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK from the photo sequence needs non-null data. Missing extras default
                // to height 0, weight 0 and breast 1, and these are sent as given.
                String name = data.getStringExtra("name");
                float height = data.getFloatExtra("height", 0.f);
                float weight = data.getFloatExtra("weight", 0.f);
                int breast = data.getIntExtra("breast", 1);

                createManikin(name, height, weight, breast);
            }
        } else if (requestCode == REQUEST_CONFIRM_BODY) {
            if (resultCode == Activity.RESULT_OK) {
                // Mode defaults to 2 when ConfirmBodyActivity returns no MODE extra.
                int mode = data.getIntExtra(ConfirmBodyActivity.MODE, 2);
                createManikinAfterConfirm(mode);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (NEManikinContainerActivity.user == null) {
            finish();
            return;
        }

        // set body improved mode status(enabled/disabled)
        boolean enabled = false;
        File photoDir = null;
        if (preferences.devMode()) {
            photoDir = new File(preferences.getPhotoDevPath());
        } else {
            photoDir = new File(preferences.getPhotoPath());
        }
        // The button stays disabled for a forced new scan or a photo directory with two entries or
        // fewer. Otherwise each of the four known file names present takes one off a needed count
        // of 3 (one position) or 4.
        if (newScanRequest || !photoDir.exists() || photoDir.listFiles() == null || photoDir.listFiles().length <= 2) {
            enabled = false;
        } else {
            // Example: in one-position mode, userPic_0.png, background.png and
            // photoSequenceData.json give 3 - 3 = 0, which enables the button. In two-position
            // mode without userPic_1.png, the count is 4 - 3 = 1, which disables it.
            int photoCount = 3;
            if (!preferences.isOnePos()) {
                photoCount = 4;
            }

            File[] files = photoDir.listFiles();
            for(File f : files) {
                String name = f.getName();
                // Names are matched case-insensitively, and any other file in the directory does
                // not lower the count.
                if (name.equalsIgnoreCase("userPic_0.png") || name.equalsIgnoreCase("userPic_1.png") || name.equalsIgnoreCase("background.png") || name.equalsIgnoreCase("photoSequenceData.json")) {
                    photoCount--;
                }
            }

            if (photoCount <= 0) {
                enabled = true;
            } else {
                enabled = false;
            }
        }

        if (enabled) {
            btn_improve.setTextColor(Color.WHITE);
            btn_improve.setEnabled(true);
        } else {
            btn_improve.setTextColor(Color.GRAY);
            btn_improve.setEnabled(false);
        }
    }

    /**
     * Fetches the body (.hcd) file for a manikin. A 401 ends with an alert. On 2xx, the file is
     * saved and the hair fetch follows. On other codes, the Manikin-Status header selects the
     * alert, and HCDNotComputed triggers the retry loop.
     */
    public void getManikinWithPath(final NEManikin manikin) {
        ZenvadorAPI zenvadorAPI = null;
        try {
            zenvadorAPI = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        final String HEADER_NTWS_HUM_ID = "NTWS-HumId";
        final String HEADER_MANIKIN_QUALITY = "manikin-quality";
        final String HEADER_MANIKIN_STATUS = "Manikin-Status";

        Call<ResponseBody> call = zenvadorAPI.getManikinWithPath(String.valueOf(manikin.userId), String.valueOf(manikin.humId), getAuthHeader());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {

                if(response.code() == 401) {
                    stopProgress();
                    showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                    return;
                }

                if (response.code() >= 200 && response.code() <= 299) {

                    // lowQuality becomes true whenever the quality header is present, whatever its
                    // value.
                    NEManikinContainerActivity.lowQuality = response.headers().get(HEADER_MANIKIN_QUALITY) != null;

                    // Without a humId header there is no body file to save, so the flow moves
                    // straight to the hair fetch.
                    String humId = response.headers().get(HEADER_NTWS_HUM_ID);
                    if (humId == null) {
                        getHairWithPath(manikin);
                        return;
                    }

                    // mkdir creates a single level, so the data, user and hum directories are made
                    // in that order.
                    File dirData = new File(getFilesDir().getAbsolutePath() + "/data");
                    if (!dirData.isDirectory()) dirData.mkdir();

                    File dirUser = new File(dirData.getAbsolutePath() + "/user_" + manikin.userId);
                    if (!dirUser.isDirectory()) dirUser.mkdir();

                    File dirHum = new File(dirUser.getAbsolutePath() + "/hum_" + humId);
                    File tempHcdFile = new File(dirHum.getAbsolutePath() + "/manikin_" + humId + ".hcd");
                    // humId comes from a server header, so canonical paths must place the hum
                    // directory inside the user directory and the file inside the hum directory.
                    // For example, a header of "/../../x" resolves outside, so no body file is
                    // written and the hair fetch still runs.
                    if (!isInsideDirectory(dirUser, dirHum) || !isInsideDirectory(dirHum, tempHcdFile)) {
                        getHairWithPath(manikin);
                        return;
                    }

                    // The hum directory is created only after the path checks pass.
                    if (!dirHum.isDirectory()) dirHum.mkdir();

                    // A body file that could not be written ends the flow with an alert; the
                    // current manikin stays as it was.
                    if (!writeResponseBodyToDisk(response.body(), tempHcdFile)) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                        return;
                    }

                    // hcdFilePath is set only after a complete write, so a failed download never
                    // leaves a path to a partial file on the manikin.
                    manikin.hcdFilePath = tempHcdFile.getAbsolutePath();
                    getHairWithPath(manikin);
                } else {
                    // A missing status header is treated as an empty status and so falls through
                    // to the generic GET_HCD_OTHER alert.
                    String status = response.headers().get(HEADER_MANIKIN_STATUS);
                    if (status == null) {
                        status = "";
                    }
                    if(status.equalsIgnoreCase("ZScoreError")) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_ZSCOREERROR), getString(R.string.OK));
                    } else if(status.equalsIgnoreCase("HcdbDownloadError")) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                    } else if(status.equalsIgnoreCase("HcdbUnzipError")) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                    } else if(status.equalsIgnoreCase("HcdUploadError")) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                    } else if(status.equalsIgnoreCase("HcfUploadError")) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                    } else if(status.equalsIgnoreCase("DoesNotExist")) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                    } else if(status.equalsIgnoreCase("HcdComputeError")) {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.WS_HCD_GENERATION_FAILED_ERROR), getString(R.string.OK));
                    } else if(status.equalsIgnoreCase("HCDNotComputed")) {
                        // Each retry waits 3 s off the UI thread, bumps the counter, then calls
                        // again on the UI thread. Starting from 0, counts 0 to 19 retry, giving at
                        // most 20 retries and about 60 s of waiting before GET_HCD_TIMEOUT_ERROR.
                        if(cntOperations < 20) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(3000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    cntOperations++;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getManikinWithPath(manikin); // retry if fail
                                        }
                                    });
                                }
                            });
                            thread.start();
                        } else {
                            stopProgress();
                            showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_TIMEOUT_ERROR), getString(R.string.OK));
                        }
                    } else {
                        stopProgress();
                        showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_HCD_OTHER), getString(R.string.OK));
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the hair fetch still runs, so the manikin becomes current
                // without a body file path, and an alert is shown as well.
                getHairWithPath(manikin);
                showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_MANIKIN_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Fetches the hair (.hcf) file and then makes the manikin current. Every response or failure
     * ends in setCurrentManikin, which finishes with RESULT_OK; only a client that cannot be built
     * just stops the progress and keeps the screen open.
     */
    private void getHairWithPath(final NEManikin manikin) {

        ZenvadorAPI zenvadorAPI = null;
        try {
            zenvadorAPI = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            stopProgress();
            return;
        }

        Call<ResponseBody> call = zenvadorAPI.getHairWithPath(String.valueOf(manikin.userId), String.valueOf(manikin.humId), getAuthHeader());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                stopProgress();

                String humId = response.headers().get("NTWS-HumId");
                // With no humId header the manikin becomes current without a hair file.
                if (humId == null) {
                    setCurrentManikin(manikin);
                    stopProgress();
                    return;
                }

                File dirData = new File(getFilesDir().getAbsolutePath() + "/data");
                if (!dirData.isDirectory()) dirData.mkdir();

                File dirUser = new File(dirData.getAbsolutePath() + "/user_" + manikin.userId);
                if (!dirUser.isDirectory()) dirUser.mkdir();

                // Unlike the body path, the directory uses manikin.humId, set by createManikin,
                // rather than the header value.
                File dirHum = new File(dirUser.getAbsolutePath() + "/hum_" + manikin.humId);
                if (!dirHum.isDirectory()) dirHum.mkdir();

                File tempHcfFile = new File(dirHum.getAbsolutePath() + "/hair_" + manikin.humId + ".hcf");
                // A hair file that could not be written is left out, as when none is sent.
                if (writeResponseBodyToDisk(response.body(), tempHcfFile))
                    manikin.hcfFilePath = tempHcfFile.getAbsolutePath();
                setCurrentManikin(manikin);
                stopProgress();

                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();

                setCurrentManikin(manikin);
                showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_MANIKIN_ERROR), getString(R.string.OK));
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Saves the manikin as current in the stored user. The static user is then swapped for that
     * user object, keeping the previous compareLastSecondManikin so the comparison choice
     * survives.
     */
    private void setCurrentManikin(final NEManikin manikin) {
        NEUser user = preferences.getUser();
        user.currentManikin = manikin;
        preferences.setUser(user);

        // If the static user was cleared meanwhile, it is reloaded first so that reading
        // compareLastSecondManikin below has an object to read from.
        if (NEManikinContainerActivity.user == null) {
            NEManikinContainerActivity.user = preferences.getUser();
        }

        NEManikin temp = NEManikinContainerActivity.user.compareLastSecondManikin;
        NEManikinContainerActivity.user = user;
        NEManikinContainerActivity.user.compareLastSecondManikin = temp;

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator stops
     * "/a/user_1" from accepting "/a/user_10/f", and it also means a directory is never counted as
     * inside itself. A canonicalization error counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the body to the file in 4096-byte chunks. It returns true once every chunk is
     * written and flushed, and false on any read, write or close error, which may leave a partly
     * written file behind. Both streams are closed in finally.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File tempFile) {
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // contentLength is -1 when the server sends no length; it is used only in the
                // progress log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(tempFile);

                boolean isCheckedZipFile = false;
                byte[] buff = new byte[2];

                while (true) {
                    int read = inputStream.read(fileReader);

                    if(!isCheckedZipFile) {
                        System.arraycopy( fileReader, 0, buff, 0, 2 );
                        isCheckedZipFile = true;
                    }

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("ZenvadorAPI", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                String stringBuff = new String( buff, StandardCharsets.US_ASCII);
                if(!stringBuff.equalsIgnoreCase("PK")) {
                    // no zip signature; the file is kept as downloaded
                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on a worker thread because the upload is blocking. It POSTs hcdb.zip from the photo
     * path to users/<userId>/manikins, with the scan metadata in a header. A 2xx reply gives the
     * new humId and leads either to body confirmation or to polling; any other status or an
     * exception ends with an alert on the UI thread.
     */
    private void createManikin(final String name, final float height, final float weight, final int breast) {
        startProgress("");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // image file

                File imageFile = new File(preferences.getPhotoPath() + "/hcdb.zip");

                try {
                    NEUser user = preferences.getUser();

                    HttpClient client = new DefaultHttpClient();
                    String url = Preferences.getBaseUrl() + "users/" + user.userId + "/manikins";
                    final HttpPost post = new HttpPost(url);
                    post.setHeader("Authorization", getAuthHeader());
                    // set metadata in the request header
                    String orgName = user.businessName;
                    String manikinName = name;
                    if (!TextUtils.isEmpty(orgName)) {
                        // Users with a business name always get the fixed name "3D body" instead
                        // of the name typed in.
                        manikinName = "3D body";
                    }
                    int bs = preferences.getBS();
                    String hdr_meta_manikin = "";

                    // A positive BS is sent as given and then reset to 0, so it is used for one
                    // upload only. Otherwise bs=0 is sent together with predict=1.
                    if (bs > 0) {
                        // Height and weight are multiplied by 1000 and truncated to int; for
                        // example, 1.75 becomes 1750 and 68.5 becomes 68500.
                        hdr_meta_manikin = "name=" + manikinName + ";height=" + (int) (height * 1000) + ";weight=" + (int) (weight * 1000) + ";bs=" + bs + ";bust=" + breast;
                        preferences.setBS(0);
                    } else {
                        hdr_meta_manikin = "name=" + manikinName + ";height=" + (int) (height * 1000) + ";weight=" + (int) (weight * 1000) + ";bs=0;bust=" + breast + ";predict=1;";
                    }

                    post.setHeader("NTWS-meta-manikin", hdr_meta_manikin);

                    // A length of -1 marks the length as unknown, so the client streams the file
                    // without a fixed Content-Length.
                    InputStreamEntity reqEntity = new InputStreamEntity(
                            new FileInputStream(imageFile), -1);
                    reqEntity.setContentType("binary/octet-stream");
                    post.setEntity(reqEntity);

                    // send the request

                    final HttpResponse response = client.execute(post);

                    if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299) {

                        // read the location header

                        Header[] headers = response.getHeaders("Location");

                        // The new humId is the last path segment of the Location header; for
                        // example, ".../manikins/42" gives 42. A missing header or a non-numeric
                        // segment throws and shows the sending-data alert.
                        String[] locationArray = headers[0].getValue().split("/");
                        int humId = Integer.valueOf(locationArray[locationArray.length - 1]);

                        final NEManikin manikin = new NEManikin();
                        manikin.userId = user.userId;
                        manikin.humId = humId;

                        Header[] predictionHeaders = response.getHeaders("Prediction");

                        // A Prediction header means the server wants the body type confirmed. Its
                        // value is passed to ConfirmBodyActivity as an int mode, and polling waits
                        // until the confirm POST succeeds.
                        if (predictionHeaders.length > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopProgress();

                                    Intent intent = new Intent(BodyScanActivity.this, ConfirmBodyActivity.class);
                                    intent.putExtra(ConfirmBodyActivity.MODE, Integer.parseInt(predictionHeaders[0].getValue()));
                                    startActivityForResult(intent, REQUEST_CONFIRM_BODY);

                                    confirmManikin = manikin;
                                }
                            });
                        } else {
                            // The pause gives the server time before the first poll, and resetting
                            // the counter gives this poll run the full 20 retries.
                            Thread.sleep(3000L);
                            cntOperations = 0;
                            getManikinWithPath(manikin);
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopProgress();

                                // For a non-2xx status the HTTP reason phrase is shown as the
                                // alert text.
                                showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), response.getStatusLine().getReasonPhrase(), getString(R.string.OK));
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                        }
                    });
                }
            }
        });

        thread.start();

    }

    /**
     * Sends the confirmed mode as "bs=<mode>;" to users/<userId>/manikins/<humId> for
     * confirmManikin, then waits and polls as createManikin does. confirmManikin must have been
     * set by createManikin before this runs.
     */
    private void createManikinAfterConfirm(final int mode) {
        startProgress("");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpClient client = new DefaultHttpClient();
                    String url = Preferences.getBaseUrl() + "users/" + confirmManikin.userId + "/manikins/" + confirmManikin.humId;
                    final HttpPost post = new HttpPost(url);
                    post.setHeader("Authorization", getAuthHeader());

                    String hdr_meta_manikin = "bs=" + mode + ";";
                    post.setHeader("NTWS-meta-manikin", hdr_meta_manikin);

                    // send the request

                    final HttpResponse response = client.execute(post);

                    if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299) {
                        Thread.sleep(3000L);
                        cntOperations = 0;
                        getManikinWithPath(confirmManikin);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopProgress();

                                showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), response.getStatusLine().getReasonPhrase(), getString(R.string.OK));
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            showAlert(BodyScanActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA), getString(R.string.OK));
                        }
                    });
                }
            }
        });

        thread.start();

    }

    /**
     * Fills the banner label, wires the close icon to hide the banner, and shows it; onCreate
     * calls this at most once.
     */
    private void showStartMessage(String message) {
        // show notification message
        final View ll_alert = findViewById(R.id.ll_alert);
        TextView tv_label = (TextView) ll_alert.findViewById(R.id.tv_label);
        tv_label.setText(message);
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_alert.setVisibility(View.GONE);
            }
        });
        ll_alert.setVisibility(View.VISIBLE);
    }
}
